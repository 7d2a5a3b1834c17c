/*
 * Process-wide wrapper around the app's own package store. init must run once with a Context
 * before getInstance returns a non-null object. The batch add and delete methods write each name
 * to the store, then push a status code to DownloadStatusObservable. The query methods read the
 * whole stored list on every call and convert each matching PackageInfo into a new
 * InstalledApplicationInfo.
 */
package com.syvorio.wowsearch.service.packsync;

import android.content.Context;

import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.service.packge.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * manager for sync pkg list.
 */
public class SyncPackageManager {
    private static final String TAG = "wowSearch.SyncPackageManager";
    /**
     * Stays null until init runs, and getInstance returns it as-is.
     */
    private static SyncPackageManager mInstance = null;
    private Context mContext = null;
    private PackageManager mPackageManager = null;

    /**
     * initialization for sync module.
     *
     * @param context the context of application.
     */
    public static void init(Context context) {
        // Only the first call creates the instance; later calls, even with another context, change
        // nothing.
        if (mInstance == null) {
            // The application context is kept so that this long-lived object does not hold on to a
            // caller's shorter-lived context.
            mInstance = new SyncPackageManager(context.getApplicationContext());
        }
    }

    /**
     * constructor.
     *
     * @param context the context of application.
     */
    private SyncPackageManager(Context context) {
        mContext = context;
        mPackageManager = new PackageManager(mContext);
    }

    /**
     * get sync package manager instance with method lock.
     */
    public static synchronized SyncPackageManager getInstance() {
        return mInstance;
    }

    /**
     * delete the pkg name from db and then notify the download status.
     */
    public void deleteAtDatabase(String... pkgNames) {
        // A null or empty argument does nothing. Otherwise names are handled in order, each
        // written to the store before its status is sent.
        if (pkgNames != null && pkgNames.length > 0) {
            for (String pkgName : pkgNames) {
                mPackageManager.deletePackageInfo(pkgName);

                // A removed package is announced with APP_INSTALL_MOVING (3).
                removeApp(pkgName);
            }
        }
    }

    /**
     * add the pkg name to db and then notify the download status.
     */
    public void addOrUpdateData(String... pkgNames) {
        if (pkgNames != null && pkgNames.length > 0) {
            for (String pkgName : pkgNames) {
                mPackageManager.addOrUpdatePackageInfo(pkgName);

                // An added or updated package is announced with APP_INSTALL_MOVE_FINISH (4).
                addOrUpdateApp(pkgName);
            }
        }
    }

    private void addOrUpdateApp(String packageName) {
        DownloadStatusObservable.getInstance().updateDownloadStatus(packageName, InstalledApplicationInfo.APP_INSTALL_MOVE_FINISH);
    }

    private void removeApp(String packageName) {
        DownloadStatusObservable.getInstance().updateDownloadStatus(packageName, InstalledApplicationInfo.APP_INSTALL_MOVING);
    }

    /**
     * query all installed macket application.
     *
     * @return the list of all installed application.
     */
    public List<InstalledApplicationInfo> getAllInstalledPackages() {
        // No caching: every call fetches the full list from the store again.
        List<PackageManager.PackageInfo> list = mPackageManager.getPackageInfos();

        List<InstalledApplicationInfo> retList = new ArrayList<InstalledApplicationInfo>();
        // A null or empty store yields an empty list, never null.
        if (list != null && list.size() > 0) {
            for (PackageManager.PackageInfo info : list) {
                InstalledApplicationInfo appInfo = new InstalledApplicationInfo();
                // The comment state becomes 102 when hasComment is true, else 100. The status
                // becomes STATUS_UPDATE (1) or STATUS_UNKNOW (0), never STATUS_NO_UPDATE. Location
                // and isDisableMove keep their defaults.
                appInfo.commentStatus = info.hasComment() ? InstalledApplicationInfo.COMMENTS_CONTENT : InstalledApplicationInfo.COMMENTS_UNKOWN;
                appInfo.icon = info.loadIcon();
                appInfo.packageName = info.getPackageName();
                appInfo.resId = info.getResourceId();
                appInfo.sourceDir = info.getSourceDir();
                appInfo.status = info.hasUpdate() ? InstalledApplicationInfo.STATUS_UPDATE : InstalledApplicationInfo.STATUS_UNKNOW;
                appInfo.title = info.getTitle();
                appInfo.type = info.getType();
                appInfo.versionCode = info.getVersionCode();

                retList.add(appInfo);
            }
        }

        return retList;
    }


    /**
     * 查询可更新的应用数量
     * @return 可更新的应用数量
     */
    public int queryUpdateableApkSize() {
        // Counts entries whose hasUpdate is true. For example, five stored packages with two
        // updatable give 2; a null or empty store gives 0.
        List<PackageManager.PackageInfo> list = mPackageManager.getPackageInfos();

        int retSize = 0;
        if (list != null && list.size() > 0) {
            for (PackageManager.PackageInfo info : list) {
                if (info.hasUpdate()) {
                    retSize++;
                }
            }
        }

        return retSize;
    }

    /**
     * 查询指定的packageName的数据
     * @param pkg 查询的packageName
     * @return 排查指定的PackageName的数据
     */
    public InstalledApplicationInfo queryDataForPkg(String pkg) {
        List<PackageManager.PackageInfo> list = mPackageManager.getPackageInfos();

        if (list != null && list.size() > 0) {
            for (PackageManager.PackageInfo info : list) {
                // Returns the first stored entry whose name matches. When nothing matches, or the
                // store is empty, the method falls through to null.
                if (info.getPackageName().equals(pkg)) {
                    InstalledApplicationInfo appInfo = new InstalledApplicationInfo();
                    appInfo.commentStatus = info.hasComment() ? InstalledApplicationInfo.COMMENTS_CONTENT : InstalledApplicationInfo.COMMENTS_UNKOWN;
                    appInfo.icon = info.loadIcon();
                    appInfo.packageName = info.getPackageName();
                    appInfo.resId = info.getResourceId();
                    appInfo.sourceDir = info.getSourceDir();
                    appInfo.status = info.hasUpdate() ? InstalledApplicationInfo.STATUS_UPDATE : InstalledApplicationInfo.STATUS_UNKNOW;
                    appInfo.title = info.getTitle();
                    appInfo.type = info.getType();
                    appInfo.versionCode = info.getVersionCode();

                    return appInfo;
                }
            }
        }

        return null;
    }

    /**
     * 批量查询指定的packageName的数据
     * @param pkgs 查询的packageName组
     * @return 排查指定的PackageName的数据
     */
    public List<InstalledApplicationInfo> queryDataForPkgs(String []pkgs) {
        List<InstalledApplicationInfo> retList = new ArrayList<InstalledApplicationInfo>();
        List<PackageManager.PackageInfo> list = mPackageManager.getPackageInfos();

        // Returns an empty list if either the store or pkgs is null or empty.
        if (list != null && list.size() > 0 && pkgs != null && pkgs.length > 0) {
            for (PackageManager.PackageInfo info : list) {
                // Results follow the store's order, not the order of pkgs. Names absent from the
                // store are skipped silently. A name repeated in pkgs adds one object per repeat:
                // {"a","a"} with "a" stored yields two entries.
                for (String pkg : pkgs) {
                    if (info.getPackageName().equals(pkg)) {
                        InstalledApplicationInfo appInfo = new InstalledApplicationInfo();
                        appInfo.commentStatus = info.hasComment() ? InstalledApplicationInfo.COMMENTS_CONTENT : InstalledApplicationInfo.COMMENTS_UNKOWN;
                        appInfo.icon = info.loadIcon();
                        appInfo.packageName = info.getPackageName();
                        appInfo.resId = info.getResourceId();
                        appInfo.sourceDir = info.getSourceDir();
                        appInfo.status = info.hasUpdate() ? InstalledApplicationInfo.STATUS_UPDATE : InstalledApplicationInfo.STATUS_UNKNOW;
                        appInfo.title = info.getTitle();
                        appInfo.type = info.getType();
                        appInfo.versionCode = info.getVersionCode();

                        retList.add(appInfo);
                    }
                }
            }
        }

        return retList;
    }
}
