/*
 * Handles the scheduled download alarm: it logs the request code, makes sure the main app process
 * is up, then hands control to the download layer. If no running process carries the package name,
 * the main activity is started with the alarm's extras; then either the existing DownloadManager
 * singleton is told a clock task is due, or DownloadService is started when no instance exists.
 */
package com.syvorio.wowsearch.time;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.download.DownloadManager;
import com.syvorio.wowsearch.service.download.DownloadService;

import java.util.List;

public class TimeDownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "TimeDownloadReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	Bundle bundle = intent.getExtras();
    	Log.d(TAG, "requestCode = " + bundle.getInt("requestCode"));
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> pi = am.getRunningAppProcesses();
		for (RunningAppProcessInfo rapi : pi) {
			Log.e(TAG, rapi.processName);
		}
		boolean running = false;
		for (RunningAppProcessInfo rapi : pi) {
			if ("com.syvorio.wowsearch".equals(rapi.processName)) {
				running = true;
				break;
			}
		}
		if (!running) {
            Intent intentMain = new Intent(context, WowSearchMain.class);
            intentMain.putExtras(bundle);
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity;
            // the alarm extras, including requestCode, are forwarded unchanged.
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentMain);			
		}    	

    	DownloadManager downloadManager = DownloadManager.getInstance();
    	if (downloadManager != null) {
    		downloadManager.notifyClockDownLoadTask();
    	} else {
            Intent intentService = new Intent(context, DownloadService.class);
            context.startService(intentService); 
    	}
    }

}
