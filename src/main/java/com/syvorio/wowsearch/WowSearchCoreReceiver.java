/*
 * Runs the app's startup sequence on a background thread whenever a broadcast arrives. It
 * initialises the databases, checks language, builds the screen resolution string, initialises
 * config and reloads the API config. It then initialises the local, install and uninstall
 * managers, checks the storage root, and finally starts three services. mIsLoading keeps a second
 * task from starting on the same receiver instance while one is still running.
 */
package com.syvorio.wowsearch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.syvorio.android.os.StorageManager;
import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.network.ApiConfig;
import com.syvorio.wowsearch.service.download.DownloadService;
import com.syvorio.wowsearch.service.install.InstallManager;
import com.syvorio.wowsearch.service.subscribe.SubscribeService;
import com.syvorio.wowsearch.service.system.SystemService;
import com.syvorio.wowsearch.service.uninstall.UninstallManager;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;

public class WowSearchCoreReceiver extends BroadcastReceiver {
    static final String TAG = "WowSearchCoreReceiver";
    /**
     * Set in onReceive before the task starts and cleared on the main thread in onPostExecute.
     */
    private boolean mIsLoading;

    public WowSearchCoreReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        if (!mIsLoading) {
            mIsLoading = true;
            new CoreAsyncTask(context).execute();
        }
    }

    private class CoreAsyncTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;

        private CoreAsyncTask(Context context) {
            // The application context is stored so the task does not hold the receiver's context
            // after onReceive returns.
            mContext = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "wowSearchCoreReceiver CoreAsyncTask start doInBackground");
            // All steps run one after another on the task's thread, and the services are started
            // only after every step has returned.
            checkDatabase(mContext);
            Helper.checkLanguage();
            initResolutionStr(mContext);
            Config.initConfig(mContext);
            ApiConfig.getInstance().reload(true);
            LocalDataManager.init(mContext);
            InstallManager.init(mContext);
            UninstallManager.init(mContext);
            checkStorage();

            mContext.startService(new Intent(mContext, SystemService.class));
            mContext.startService(new Intent(mContext, DownloadService.class));
            mContext.startService(new Intent(mContext, SubscribeService.class));

            Log.d(TAG, "wowSearchCoreReceiver CoreAsyncTask end of doInBackground");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mIsLoading = false;
        }
    }

    /**
     * Puts the longer side first whatever the orientation. A display 1080 wide by 1920 high and
     * one 1920 wide by 1080 high both give 1920x1080.
     */
    private void initResolutionStr(Context context) {
        WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();

        String resolutionStr;
        if (height > width) {
            resolutionStr = height + "x" + width;
        } else {
            resolutionStr = width + "x" + height;
        }

        ApiConfig.setResolutionStr(resolutionStr);
    }

    /**
     * An empty root is filled from Helper.getMediaRoot. Otherwise the colon-separated volume list
     * is searched for a volume whose path equals the root. An empty first entry clears the root,
     * and if no volume matches, the root becomes the path of the first volume.
     */
    private void checkStorage() {
        if ("".equals(Config.getRootPath())) {
            Config.setRootPath(Helper.getMediaRoot());
        } else {
            String volumeList = StorageManager.getVolumeList();
            String[] volumes = volumeList.split(":");
            if ("".equals(volumes[0])) {
                Config.setRootPath("");
            } else {
                boolean isExist = false;
                for (String volume : volumes) {
                    String path = StorageManager.getPathOf(volume);
                    if (Config.getRootPath().equals(path)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    Config.setRootPath(StorageManager.getPathOf(volumes[0]));
                }
            }
        }
    }

    /**
     * Calls appInit on the attention, subscribe and app database helpers, in that order.
     */
    private void checkDatabase(Context context) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getAttentionDBHelper().appInit();
        dbHelper.getSubscribeDBHelper().appInit();
        dbHelper.getAppDBHelper().appInit();
    }
}
