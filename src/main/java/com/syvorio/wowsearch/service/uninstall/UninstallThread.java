/*
 * Deletes one package through PackageManager2 on its own thread. When the delete observer fires,
 * it posts the outcome to UninstallManager's handler, with arg1 set to UNINSTALL_SUCCESS or
 * UNINSTALL_FAIL and obj set to the package name.
 */
package com.syvorio.wowsearch.service.uninstall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.android.content.pm.PackageManager2;

public class UninstallThread extends Thread {
    private int mUninstallResult = UNINSTALL_SUCCESS;
    private String mPackageName = null;
    private Context mContext = null;
    private Handler mHandler = null;
    private int mMsgWhat = 0;
    private static final String TAG = "wowSearch:UninstallThread";
    public static final int UNINSTALL_SUCCESS = 1;
    public static final int UNINSTALL_FAIL = 0;

    public UninstallThread(Context context, String packageName) {
        mContext = context;
        mPackageName = packageName;
        // Fetches the handler from the manager singleton, so UninstallManager.init must have run
        // before any thread is built.
        mHandler = UninstallManager.getInstance(mContext)
                .getUninstallHandler();
        mMsgWhat = 1;
        setName(TAG);
    }

    @Override
    public void run() {
        try {
            PackageManager2 pm=PackageManager2.getInstance();
            PackageDeleteObserver observer = new PackageDeleteObserver();
            // Flag value 0 is passed as is; the result arrives later through the observer, not as
            // a return value.
            pm.deletePackage(mPackageName, observer, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "uninstall thread run error!");
        }
    }

    class PackageDeleteObserver implements PackageManager2.PackageDeleteObserver {
        @Override
        public void onPackageDeleted(String packageName, boolean succeeded) {
            if (succeeded) {
                mUninstallResult = UNINSTALL_SUCCESS;
            } else {
                mUninstallResult = UNINSTALL_FAIL;
            }

            if (mHandler != null) {
                // obtainMessage takes a pooled Message already aimed at mHandler; sendMessage
                // queues it for the main looper, where the manager handles it.
                Message msg = mHandler.obtainMessage(mMsgWhat);
                msg.arg1 = mUninstallResult;
                msg.obj = mPackageName;
                mHandler.sendMessage(msg);
            }
        }
    }
}
