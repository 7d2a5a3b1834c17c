package com.syvorio.wowsearch.local;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.syvorio.wowsearch.android.content.pm.PackageInfoHelper;
import com.syvorio.wowsearch.service.packsync.InstalledApplicationInfo;

/**
 * Works out where an installed app lives and whether it can be moved; acts only below Honeycomb.
 */
public class InstalledAppDetailOperation
{
    private static final String TAG = "wowSearch:InstalledAppDetailOperation";
    private PackageManager mPm;
    private ApplicationInfo mAppInfo;

    public InstalledAppDetailOperation(Context context)
    {
        super();
        mPm = context.getPackageManager();
    }

    /**
     * Loads flags with 8192 so records of uninstalled packages that kept their data are still
     * returned; false when the package is unknown.
     */
    private boolean initAppInfo(String pkgName) {

        boolean init;

        try
        {
            mAppInfo = mPm.getApplicationInfo(pkgName, 8192);
            init = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Exception when retrieving package: " + pkgName, e);
            init = false;
        }
        return init;
    }

    public synchronized void checkAppLocation(InstalledApplicationInfo appInfo) {

        // Does nothing from Honeycomb on, leaving location and isDisableMove as they were.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            String mPackageName = appInfo.packageName;

            initAppInfo(mPackageName);
            try
            {
                // refresh app and pkg informations
                ApplicationInfo newAppInfo = mPm.getApplicationInfo(mPackageName, 0);
                PackageInfo pkgInfo = mPm.getPackageInfo(
                        mPackageName, PackageManager.GET_UNINSTALLED_PACKAGES);

                // getApplicationInfo throws rather than returning null for a missing package, so
                // that path ends in the catch below and never reaches location 0.
                boolean onlyDataInstalled = ((newAppInfo == null) && (mAppInfo != null));
                if (onlyDataInstalled) {
                    // Only the data directory of the app remains
                    appInfo.location = 0;
                } else {
                    // App is still installed (but may unavailable)

                    int location = mAppInfo.flags;
                    if ((location & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                        // Application installed on external media
                        appInfo.location = 2;
                        // isDisableMove is only ever cleared here, never set; a true value from
                        // before survives when the app cannot move.
                        appInfo.isDisableMove = false;

                    } else {
                        // App is installed on internal storage. Perform some checks to see if we can move it
                        appInfo.location = 1;
                        // 0x100000: forward locked apps can't be moved
                        boolean cantmove = ((location & ApplicationInfo.FLAG_SYSTEM) != 0)
                                || ((location & 0x100000) != 0);

                        if (!cantmove && pkgInfo != null) {
                            // Apps that may be installed on external storage can be moved
                            int installOption = PackageInfoHelper.getInstallLocation(pkgInfo);
                            if ((installOption == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL) || (installOption == PackageInfo.INSTALL_LOCATION_AUTO)) {
                                appInfo.isDisableMove = false;
                            }
                            else if (installOption == -1) {
                                // No location requested by the app: fall back to the system-wide install location
                                installOption = PackageInfoHelper.getInstallLocationInService();
                                if (installOption == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL) {
                                    appInfo.isDisableMove = false;
                                }
                            }
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(TAG, "Is Pakage Manager running?");
            }
        }
    }
}
