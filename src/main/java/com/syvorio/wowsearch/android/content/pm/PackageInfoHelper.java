package com.syvorio.wowsearch.android.content.pm;

import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

/**
 * Install locations of a package and of the system, read for the move-app check.
 */
public class PackageInfoHelper {
    private static final String TAG = "wowSearch:PackageInfoHelper";

    /**
     * The location the package asks for in its manifest; -1 when it asks for none.
     */
    public static int getInstallLocation(PackageInfo pkgInfo) {
        return pkgInfo.installLocation;
    }

    /**
     * The system-wide default install location, on the same scale as PackageInfo's
     * INSTALL_LOCATION_* values; INSTALL_LOCATION_AUTO, the system's own default, when the package
     * service can't be asked.
     */
    public static int getInstallLocationInService() {
        // ServiceManager and IPackageManager are hidden platform APIs, so this builds only against
        // the platform's internal classes.
        IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        try {
            // A RemoteException here means the package service could not be reached over binder.
            return pm.getInstallLocation();
        } catch (RemoteException e) {
            Log.e(TAG, "Package manager not reachable", e);
            return PackageInfo.INSTALL_LOCATION_AUTO;
        }
    }
}
