/*
 * Mutable record for one installed application, carrying integer codes for update status, comment
 * state and install location. SyncPackageManager fills it from stored package data. Two instances
 * are equal exactly when their packageName values are equal.
 */
package com.syvorio.wowsearch.service.packsync;

import android.graphics.drawable.Drawable;

import com.syvorio.wowsearch.utils.WoLog;

public class InstalledApplicationInfo {
    public static final int STATUS_UNKNOW       = 0;
    public static final int STATUS_UPDATE       = 1;
    public static final int STATUS_NO_UPDATE    = 2;

    public static final int COMMENTS_UNINSTALLED= 99;
    public static final int COMMENTS_UNKOWN     = 100;
    public static final int COMMENTS_RATTING    = 101;
    public static final int COMMENTS_CONTENT    = 102;
    public static final int COMMENTS_RATTING_AND_CONTENT = 103;

    public static final int APP_LOCATION_AUTO = 0;
    public static final int APP_LOCATION_DEVICE = 1;
    public static final int APP_LOCATION_SDCARD = 2;
    /**
     * SyncPackageManager reuses these two codes (3 and 4) as download-status values. It sends 3
     * when a package is removed and 4 when one is added or updated.
     */
    public static final int APP_INSTALL_MOVING = 3;
    public static final int APP_INSTALL_MOVE_FINISH = 4;

    public Drawable icon;
    public String   resId;
    public String   packageName;
    /**
     * Objects built without a lookup report the unknown comment state (100) until a caller assigns
     * another code.
     */
    public int      commentStatus   = COMMENTS_UNKOWN;
    public String   title;
    public String   sourceDir;
    public int      status;
    public String   type;
    public int      versionCode;
    public boolean isDisableMove = true;
    public int location      = 0;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj instanceof InstalledApplicationInfo) {
            WoLog.d("ApplicationInfo", this.packageName + "==" + ((InstalledApplicationInfo) obj).packageName);
            // Only packageName takes part in equality, so this.packageName must already be set,
            // because it is dereferenced here.
            return this.packageName.equals(((InstalledApplicationInfo) obj).packageName);
        }

        return false;
    }
}
