/*
 * Receives one package name per start request and removes it on a new UninstallThread, leaving
 * result reporting to that thread and UninstallManager's handler. The binder it returns has no
 * methods.
 */
package com.syvorio.wowsearch.service.uninstall;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class UninstallService extends Service {
    private final IBinder mBinder = new UnnstallServiceBinder();
    private static final String TAG = "wowSearch:UninstallService";

    public class UnnstallServiceBinder extends Binder {
    }

    /**
     * Uses the older onStart callback; a missing extras bundle is ignored, and a null intent ends
     * in the catch block.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "Uninstall Service ================ onStart");
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String packageName = bundle
                        .getString(UninstallManager.BUNDLE_PACKAGE_KEY);
                unInstall(packageName);
            }
        } catch (Exception e) {
            Log.d(TAG, " on start exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * synchronized only serialises thread creation; the deletions themselves run outside the lock.
     */
    private synchronized void unInstall(String packageName) {
        Log.d(TAG, "begin uninstall ================ " + packageName);
        try {
            // Each request gets its own thread, so the main thread returns at once while the
            // package manager works.
            new UninstallThread(this, packageName).start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, " uninstall exception  " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "UnInstall Service ================ onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "UnInstall Service ================ onDestroy");
    }

}
