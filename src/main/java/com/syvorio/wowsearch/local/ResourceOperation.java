package com.syvorio.wowsearch.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.observer.LocalAppChangeObservable;
import com.syvorio.wowsearch.service.packsync.InstalledApplicationInfo;
import com.syvorio.wowsearch.utils.AppInfoUtil;
import com.syvorio.wowsearch.utils.Helper;

import java.util.Arrays;

/**
 * What the install button of an app item and the move button of the app manager do: download the
 * app to install or upgrade it, open it once it is installed and current, and move an installed app
 * between internal storage and the SD card through the system.
 */
public class ResourceOperation {
    private static final String TAG = "wowSearch:ResourceOperation";

    // Download flags as AppInfoUtil.checkPackageInSystem and Helper.checkResourceStatus set them:
    // 3 not installed, 4 installed and current, 5 an older version installed, 6 downloading or
    // installing.
    private static final int FLAG_INSTALLED = 4;
    private static final int FLAG_INSTALLING = 6;

    private Context mContext;
    private WowSearchMainProxy mProxy;

    /**
     * Callers may run off the main thread (AlbumView looks the plugin up in an AsyncTask), so the
     * toast and the status change, which redraws lists, are posted to it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ResourceOperation(Context context, WowSearchMainProxy proxy) {
        mContext = context;
        mProxy = proxy;
    }

    /**
     * Flag 4 opens the app and 6 does nothing. Any other flag (3, 5, or -1 for an item never
     * checked, such as a plugin) saves the item and queues its download, as the app manager's
     * upgrade does; its lists then show it as installing.
     */
    public void resourceDownload(ThumbAdapterListItem item, final Context context) {
        final ListItem listItem = item.getItem();
        switch (item.getDownloadFlag()) {
        case FLAG_INSTALLED:
            // Assumes an installed item wraps an LtGameOrSoftItem; any other ListItem type throws
            // ClassCastException here.
            AppInfoUtil.runApp(((LtGameOrSoftItem) listItem).getPackage(), context);
            break;
        case FLAG_INSTALLING:
            Log.d(TAG, "already downloading: " + listItem.getName());
            break;
        default:
            Log.d(TAG, "download " + listItem.getType() + " " + listItem.getId());
            LocalDataManager.getInstance().saveLocalItem(listItem.getType(), listItem);
            mProxy.getDownloadService().addDownloadTask(listItem.getType(), listItem);

            // The download is already queued. The status change and the toast then run on the main
            // thread, whichever thread called.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Observers redraw their lists with flag 6, so a further tap on the item lands
                    // in the installing case and does nothing.
                    DownloadStatusObservable.getInstance().updateDownloadStatus(listItem.getType(),
                            listItem.getId(), FLAG_INSTALLING);
                    String message = String.format(context.getString(R.string.res_start_download_toast),
                            listItem.getName());
                    Helper.toastMessage(context, message);
                }
            });
            break;
        }
    }

    /**
     * Opens the system's details screen of the app, whose button moves it to the other storage.
     * The system makes the moved app available again with a broadcast naming it; its location is
     * then checked again and the app manager is told the app changed.
     */
    public void moveAppLocation(final InstalledApplicationInfo appInfo) {
        // The application context outlives the calling activity, so the receiver stays registered
        // while the system settings screen is in front.
        final Context appContext = mContext.getApplicationContext();
        // Registered before the settings screen opens, so a move made there is not missed.
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String[] packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                // The broadcast can name other packages. Only this app's arrival ends the wait, so
                // unrelated moves leave the receiver registered.
                if (packages != null && Arrays.asList(packages).contains(appInfo.packageName)) {
                    // Unregistered on the first match, so each call handles exactly one move.
                    appContext.unregisterReceiver(this);
                    Log.d(TAG, "moved " + appInfo.packageName);
                    new InstalledAppDetailOperation(appContext).checkAppLocation(appInfo);
                    LocalAppChangeObservable.getInstance().addOrUpdateAppItem(appInfo);
                }
            }
        }, new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + appInfo.packageName));
        // Needed because mContext may not be an activity, and starting an activity from one that
        // isn't requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
