/*
 * Names Android system property keys, such as model, manufacturer, build version, hardware, board
 * and heap size, and checks whether the device reports multi-touch support. The check asks the
 * application context's PackageManager for the multi-touch touchscreen feature and returns that
 * answer.
 */
package com.syvorio.wowsearch.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PlatformConstants {
    // model
    public static final String SYS_PROPERTY_TAG_MODEL = "ro.product.model";
    // manufacturer
    public static final String SYS_PROPERTY_TAG_MAN = "ro.product.manufacturer";
    // version
    public static final String SYS_PROPERTY_TAG_VERSION = "ro.build.version.incremental";
    // HW
    public static final String SYS_PROPERTY_TAG_HW = "ro.hardware";
    // HW version
    public static final String SYS_PROPERTY_TAG_HW_VERSION = "ro.revision";
    // board platform
    public static final String SYS_PROPERTY_TAG_BOARD = "ro.board.platform";
    // heap size
    public static final String SYS_PROPERTY_TAG_HEAPSIZE = "dalvik.vm.heapsize";
    // uuid
    public static final String SYS_PROPERTY_TAG_UUID = "sys.eee168.uid";

    private static int sHeapsize = -1;

    /**
     * True only when the package manager reports FEATURE_TOUCHSCREEN_MULTITOUCH; the passed
     * context must be non-null.
     */
    public static boolean isSupportMultiTouch(Context context) {
        context = context.getApplicationContext();
        PackageManager pm = context.getPackageManager();

        if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            return true;
        }

        return false;
    }
}
