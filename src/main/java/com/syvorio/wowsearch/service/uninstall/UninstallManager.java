/*
 * Queues package names for removal and feeds them one at a time to a separate uninstall service,
 * showing a toast with each result. unInstall appends to mUninstallList and, if no run is active,
 * calls dispatchUninstall. That method resolves a display name for the head of the list and starts
 * the service with that package in its extras. The worker thread reports back by posting to
 * mUninstallHandler on the main looper. The handler toasts the outcome, drops the head and
 * dispatches again, so the head is the package being removed. An empty list stops the service and
 * ends the run.
 */
package com.syvorio.wowsearch.service.uninstall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.utils.AppInfoUtil;
import com.syvorio.wowsearch.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class UninstallManager {
    private static final String TAG = "wowSearch:UninstallManager";
    /**
     * Process-wide singleton created by init; getInstance returns null until one of the init
     * methods has run, and its context argument is not used.
     */
    private static UninstallManager mInstance = null;
    private Context mContext = null;
    private String mCurrentUninstallName;
    /**
     * Set when a run starts in unInstall and cleared only by stopUninstallService, so packages
     * added mid-run simply join the queue.
     */
    private boolean mIsUninstalling = false;
    private List<String> mUninstallList = new ArrayList<String>();
    public static final String BUNDLE_PACKAGE_KEY = "package";
    private static final String UNINSTALL_SERVICE = "com.syvorio.wowsearch.service.uninstallservice";

    public static final int UNINSTALL_MSG_WHAT = 2;

    private UninstallManager(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new UninstallManager(context);
        }
    }
    
    /**
     * With foreground true, the existing instance switches to the given context even if it was
     * created with another one; later toasts and service starts use it.
     */
    public static void init(Context context, boolean foreground) {
        if (mInstance == null) {
            mInstance = new UninstallManager(context);
        }
        if (foreground) {
            mInstance.mContext = context;
        }
    }
    
    public static synchronized UninstallManager getInstance(Context context) {
        return mInstance;
    }

    private Handler mUninstallHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            try {
                // arg1 carries the worker's result code: 1 toasts success, 0 toasts failure, and
                // any other value skips the toast but still advances the queue.
                int result = msg.arg1;
                String packageName = null;
                packageName = (String) msg.obj;
                if (result == 1) {
                    Log.d(TAG, packageName + " ================ uninstall success!");
                    Helper.toastMessage(mContext, mCurrentUninstallName
                            + mContext.getString(R.string.uninstall_success));
                } else if (result == 0) {
                    Log.d(TAG, packageName + " ================ uninstall failed!");
                    Helper.toastMessage(mContext, mCurrentUninstallName
                            + mContext.getString(R.string.uninstall_failed));
                }

                synchronized (mUninstallList) {
                    // Index 0 is the package just handled, because dispatchUninstall always works
                    // on the head and leaves it in the list until its result arrives.
                    mUninstallList.remove(0);
                }
                dispatchUninstall();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, " on receive exception " + e.getMessage());
            }
        }
    };

    public Handler getUninstallHandler() {
        return mUninstallHandler;
    }

    public synchronized void unInstall(String packageName) {
        try {
            synchronized (mUninstallList) {
                mUninstallList.add(packageName);
                if (!mIsUninstalling) {
                    mIsUninstalling = true;
                    dispatchUninstall();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, " uninstall exception " + e.getMessage());
        }
    }

    private void dispatchUninstall() {
        try {
            synchronized (mUninstallList) {
                Log.d(TAG, "list remain size ================== "
                        + mUninstallList.size());
                if (mUninstallList.size() == 0) {
                    Log.d(TAG, "uninstall ================== finish");
                    stopUninstallService();
                } else {
                    String pkgName = mUninstallList.get(0);
                    mCurrentUninstallName = AppInfoUtil.getInstalledAppName(
                            mContext, pkgName);
                    // Falls back to the raw package name when the label lookup gives null or an
                    // empty string, so the result toast always names something.
                    if (mCurrentUninstallName == null
                            || "".equals(mCurrentUninstallName)) {
                        mCurrentUninstallName = pkgName;
                    }
                    Log.d(TAG, "uninstall name ========================== "
                            + mCurrentUninstallName);
                    startUninstallService(pkgName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "dispatch uninstall exception  " + e.getMessage());
        }
    }

    private void startUninstallService(String packageName) {
        try {
            // The service is addressed by this action string and receives the package under
            // BUNDLE_PACKAGE_KEY, the same key UninstallService reads.
            Intent intent = new Intent(UNINSTALL_SERVICE);
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_PACKAGE_KEY, packageName);
            intent.putExtras(bundle);
            if (mContext != null) {
                mContext.startService(intent);
            }
        } catch (Exception e) {
            Log.d(TAG, " start service exception  " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void stopUninstallService() {
        try {
            Intent intent = new Intent(UNINSTALL_SERVICE);
            if (mContext != null) {
                mContext.stopService(intent);
            }
            mIsUninstalling = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, " stop service exception " + e.getMessage());
        }
    }

}
