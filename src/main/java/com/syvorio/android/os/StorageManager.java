/*
 * Reports external storage volumes, their device type, path and mount state, and names the
 * matching media broadcast actions. Everything hinges on the ro.config.multisd property. When it
 * is true, per-device values are read from system properties keyed by a device name. Otherwise the
 * primary external storage from Environment answers every query. The mount point alias "sdcard" is
 * mapped to device "C" before any key is built.
 */
package com.syvorio.android.os;

import android.os.Environment;
import android.text.TextUtils;

public class StorageManager {
    public static final String TAG = "StorageManager";
    /**
     * Prefixes to which a device name is appended to form a property key; for mount point "sdcard"
     * the type is read from "sys.ext.stor.type.C".
     */
    public static final String DEVPREFIX = "sys.ext.stor.type.";
    public static final String DEVPATHPREFIX = "sys.ext.stor.path.";
    public static final String DEVSTATEPREFIX = "sys.ext.stor.state.";
    /**
     * Colon-separated list of device names, for example "C:D", that getList walks.
     */
    public static final String DEVSET = "sys.ext.stor.set";
    public static final String DEVBIND = "EXTERNAL_STORAGE_BIND";

    /**
     * Each action is chosen once at class initialization, so a later change to the property does
     * not switch them. With multisd off, REMOVED and BAD_REMOVAL both name MEDIA_REMOVED.
     */
    public static final String ACTION_MEDIA_EXT_REMOVED = isMultisdSupport() ? "android.intent.action.MEDIA_EXT_REMOVED" : "android.intent.action.MEDIA_REMOVED";
    public static final String ACTION_MEDIA_EXT_UNMOUNTED = isMultisdSupport() ? "android.intent.action.MEDIA_EXT_UNMOUNTED" : "android.intent.action.MEDIA_UNMOUNTED";
    public static final String ACTION_MEDIA_EXT_CHECKING = isMultisdSupport() ? "android.intent.action.MEDIA_EXT_CHECKING" : "android.intent.action.MEDIA_CHECKING";
    public static final String ACTION_MEDIA_EXT_NOFS = isMultisdSupport() ? "android.intent.action.MEDIA_EXT_NOFS" : "android.intent.action.MEDIA_NOFS";
    public static final String ACTION_MEDIA_EXT_MOUNTED = isMultisdSupport() ? "android.intent.action.MEDIA_EXT_MOUNTED" : "android.intent.action.MEDIA_MOUNTED";
    public static final String ACTION_MEDIA_EXT_SHARED = isMultisdSupport() ? "android.intent.action.MEDIA_EXT_SHARED" : "android.intent.action.MEDIA_SHARED";
    public static final String ACTION_MEDIA_EXT_BAD_REMOVAL = isMultisdSupport() ? "android.intent.action.MEDIA_EXT_BAD_REMOVAL" : "android.intent.action.MEDIA_REMOVED";
    public static final String ACTION_MEDIA_EXT_UNMOUNTABLE = isMultisdSupport() ? "android.intent.action.MEDIA_EXT_UNMOUNTABLE" : "android.intent.action.MEDIA_UNMOUNTABLE";
    public static final String ACTION_MEDIA_EXT_EJECT = isMultisdSupport() ? "android.intent.action.MEDIA_EXT_EJECT" : "android.intent.action.MEDIA_EJECT";

    public static final String MEDIA_MOUNTED = Environment.MEDIA_MOUNTED;
    public static final String MEDIA_MOUNTED_READ_ONLY = Environment.MEDIA_MOUNTED_READ_ONLY;
    public static final String MEDIA_UNMOUNTED = Environment.MEDIA_UNMOUNTED;
    public static final String MEDIA_CHECKING = Environment.MEDIA_CHECKING;
    public static final String MEDIA_NOFS = Environment.MEDIA_NOFS;
    public static final String MEDIA_REMOVED = Environment.MEDIA_REMOVED;
    public static final String MEDIA_SHARED = Environment.MEDIA_SHARED;
    public static final String MEDIA_BAD_REMOVAL = Environment.MEDIA_BAD_REMOVAL;
    public static final String MEDIA_UNMOUNTABLE = Environment.MEDIA_UNMOUNTABLE;

    private static final String MULTISD = "ro.config.multisd";

    /**
     * @return external volume list.
     */
    public static String getVolumeList() {
        // With multisd on, returns the mounted devices joined by ':', or "" when none is mounted.
        // Otherwise returns the primary storage path whatever its state.
        return isMultisdSupport() ? getList(MEDIA_MOUNTED) : Environment.getExternalStorageDirectory().toString();
    }

    public static String getTypeOf(String mountpoint) {
        String dev = fromSdcardToC(mountpoint);
        String devtype;
        if (isMultisdSupport()) {
            devtype = SystemProperties.get(DEVPREFIX + dev, "");
            // A type beginning "mmc" or "udisk" is cut to that prefix, so "mmcblk1" gives "mmc".
            // Any other non-empty type is returned as is, and a missing one as "".
            devtype = TextUtils.isEmpty(devtype) ? "" : devtype.startsWith("mmc") ? "mmc"
                    : devtype.startsWith("udisk") ? "udisk" : devtype;
        } else {
            devtype = "mmc";
        }
        return devtype;
    }

    public static String getPathOf(String mountpoint) {
        String dev = fromSdcardToC(mountpoint);
        return isMultisdSupport() ? SystemProperties.get(DEVPATHPREFIX + dev, "")
                : Environment.getExternalStorageDirectory().toString();
    }

    public static String getStateOf(String mountpoint) {
        String dev = fromSdcardToC(mountpoint);
        return isMultisdSupport() ? SystemProperties.get(DEVSTATEPREFIX + dev, "") : Environment.getExternalStorageState();
    }

    private static String fromSdcardToC(String mp) {
        // Every per-device lookup passes through here, so a null mount point throws
        // NullPointerException before any property is read.
        return mp.equals("sdcard") ? "C" : mp;
    }

    private static boolean isMultisdSupport() {
        return SystemProperties.getBoolean(MULTISD, false);
    }

    private static String getList(String state) {
        String result = "";
        if (isMultisdSupport()) {
            StringBuilder sb = new StringBuilder();
            String res = SystemProperties.get(DEVSET, "");
            if (res.length() > 0) {
                String[] dev = res.split(":");
                for (String str : dev) {
                    if (getStateOf(str).equals(state)) {
                        sb.append(str + ":");
                    }
                }
                // sb is never null; an empty builder means no device was in the wanted state.
                if (sb == null || sb.length() <= 0)
                    return result;
                // Drops the ':' appended after the last match: with "C:D" and only D mounted, sb
                // is "D:" and the result is "D".
                res = sb.substring(0, sb.length() - 1);
                result = res;
            }
        } else {
            result = Environment.getExternalStorageState().equals(state) ? Environment.getExternalStorageDirectory().toString() : "";
        }
        return result;
    }
}
