/*
 * Acts as the single entry point for local data. It maps category and album names to directories
 * and hands scanning and deletion to DirectoryScanner. It also builds the installed-app list from
 * SyncPackageManager and stores LocalItem records through DBHelper's app helper. getInstance
 * returns null until init has run, and init also sets up SyncPackageManager when that has no
 * instance yet. Public methods synchronize on the manager, and the two query methods also hold
 * mQueryLock.
 */
package com.syvorio.wowsearch.local;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.service.packsync.InstalledApplicationInfo;
import com.syvorio.wowsearch.service.packsync.SyncPackageManager;
import com.syvorio.wowsearch.utils.Config;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class LocalDataManager {
private static final String TAG = "wowSearch:LocalDataManager";
    private Context 			mContext 			= null;
    private static LocalDataManager mInstance = null;
    private Object mQueryLock = new Object();
    private ContentResolver 	mContentResolver 	= null;

    private static final String[] RESOURCE  = new String[] { "soft", "game", "music", "novel", "video", "wallpaper"};    //access the local resource

    private LocalDataManager(Context context) {
        super();

        mContext = context;
        mContentResolver = mContext.getContentResolver();

        if(SyncPackageManager.getInstance() == null){
            SyncPackageManager.init(context);
        }
    }

    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new LocalDataManager(context);
        }
    }

    public static synchronized LocalDataManager getInstance() {
        return mInstance;
    }

    /**
     * @param category  the type of the resource. Each category associate with a directory.
     * @param albumName the album name of the resources
     * @return the scanned contents of the directory
     */
    public synchronized DirectoryContents getDirectoryContents(String category, String albumName) {

        synchronized(mQueryLock){

            File currentDirectory;

            // A null or empty album scans the category directory itself; otherwise the album
            // subdirectory beneath it.
            if(albumName == null || "".equals(albumName)){
                currentDirectory = new File(Config.getCategoryDir(category));
            }else{
                currentDirectory = new File(Config.getCategoryDir(category) +
                        System.getProperty("file.separator") + albumName);
            }

            DirectoryScanner ds = new DirectoryScanner();
            // The root path is passed as the SD-card path, so a child whose absolute path equals
            // it lands in mListSdCard instead of mListDir.
            return ds.getDirectoryContents(currentDirectory, Config.getRootPath());
        }
    }

    public synchronized void removeDirectoryContents(String category, String albumName, String itemName){

        String path = "";

        // A null category or album deletes nothing. A null or empty itemName removes the whole
        // album, and otherwise only that item.
        if( category == null || albumName == null){
            Log.d(TAG, "NO This Resources !!!");
        }else{
            if(itemName == null || "".equals(itemName)){
                path = Config.getCategoryDir(category) + System.getProperty("file.separator") +
                        albumName;
            }else{
                path = Config.getCategoryDir(category) + System.getProperty("file.separator") +
                        albumName + System.getProperty("file.separator") + itemName;
            }

            DirectoryScanner.removeDirectoryContents(path);
        }
    }

    public synchronized List<InstalledApplicationInfo> getLocalAllAppList(){

        List<InstalledApplicationInfo> list = new LinkedList<InstalledApplicationInfo>();

        synchronized(mQueryLock){

            List<InstalledApplicationInfo> packageList = SyncPackageManager.getInstance().getAllInstalledPackages();

            // A null package list makes this method return null rather than an empty list.
            if(packageList == null){
                list = null;
            }else{
                for (InstalledApplicationInfo appInfo : packageList) {

                    // Each app gets its own InstalledAppDetailOperation. On SDKs below Honeycomb,
                    // checkAppLocation sets location and isDisableMove on appInfo in place.
                    InstalledAppDetailOperation helper =
                            new InstalledAppDetailOperation(mContext);

                    helper.checkAppLocation(appInfo);

                    // checkAppVersion returns true for every app as written, so each package is
                    // added.
                    if (checkAppVersion(mContext, appInfo)) {

                        list.add(appInfo);

                        //move items with status 1 to the front of the list
                        if (appInfo.status == 1) {

                            // Moves the item just appended to index 0. For example, [A, B, C] with
                            // C at status 1 becomes [C, A, B, C] after the insert, and removing
                            // index 3 leaves [C, A, B]. Status-1 apps therefore gather at the
                            // front in reverse encounter order, while the others keep their order.
                            int to = 0;
                            int from = list.size() - 1;

                            Log.i("TAG", String.format("itemMoved: %d -> %d", from, to));
                            InstalledApplicationInfo f = list.get(from);

                            if (to > from) {
                                list.add(to + 1, f);  // add *after* to
                                list.remove(from);
                            } else {
                                list.add(to, f);
                                list.remove(from + 1); // remove f from old position
                            }
                        }
                    }
                }
            }

            return list;
        }
    }

    public synchronized InstalledApplicationInfo getLocalAppItem(String pkgName){

        // Delegates to SyncPackageManager, whose instance init guarantees.
        return SyncPackageManager.getInstance().queryDataForPkg(pkgName);
    }

    private synchronized boolean checkAppVersion(Context context, InstalledApplicationInfo currentInstalledItem) {
        return true;
    }

    public synchronized LocalItem getLocalItem(String category, String id) {

        DBHelper helper = DBHelper.getInstance(mContext);

        // Looks the record up by id alone in the app helper.
        return helper.getAppDBHelper().queryLocalAppItembyId(id);
    }

    public synchronized void saveLocalItem(String category, ListItem item) {

        LocalItem localItem = listItem2LocalItem(item);

        // Conversion yields null for a null item or on failure, and then nothing is written.
        if (localItem != null) {

            DBHelper helper = DBHelper.getInstance(mContext);
            helper.getAppDBHelper().insertOrUpdateLocalApp(localItem);
        }
    }

    public synchronized void deleteLocalItem(String category, String id) {

        DBHelper helper = DBHelper.getInstance(mContext);
        helper.getAppDBHelper().deleteLocalAppItem(id);
    }

    public synchronized void updateLocalItem(String category, LocalItem item) {
        DBHelper helper = DBHelper.getInstance(mContext);
        helper.getAppDBHelper().insertOrUpdateLocalApp(item);
    }

    /**
     * Copies type, id, filename and JSON into a new LocalItem, stamps the app-wide UUID and keeps
     * the source item. Only an LtGameOrSoftItem at status 2 keeps that status; every other item
     * gets status 0. Any exception is printed and gives null.
     */
    public synchronized LocalItem listItem2LocalItem(ListItem item) {
        LocalItem localItem = null;
        if (item == null) {
            return localItem;
        }
        try {
            localItem = new LocalItem(item.getType());
            localItem.setId(item.getId());
            localItem.setFilename(item.getFilename());
            if (item instanceof LtGameOrSoftItem) {
                if (((LtGameOrSoftItem) item).getStatus() == 2) {
                    localItem.setStatus(2);
                } else {
                    localItem.setStatus(0);
                }
            } else {
                localItem.setStatus(0);
            }

            localItem.setJsonString(item.getJsonString());
            localItem.setUuid(Config.getUuid());
            localItem.setListItem(item);
            return localItem;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
