/*
 * Carries out install requests from InstallManager. onStart checks that the request's path is
 * still the head of the manager's queue. It then installs directly or, when the bundle says
 * signatures differ, opens the system uninstall screen for the installed package and records the
 * path. The receiver registered in onCreate waits for that package's removal and then runs the
 * recorded install. A direct install either starts InstallThread or opens the system installer and
 * posts a negative result to the manager's handler so its queue moves on.
 */
package com.syvorio.wowsearch.service.install;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;

public class InstallService extends Service {

	private static final String TAG = "wowSearch:InstallService";
	private final IBinder mBinder = new InstallServiceBinder();

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Log.d(TAG, "Install Service ================ onStart");

		try {
			Bundle b = intent.getExtras();
			if (b != null) {
				String path = b.getString(InstallManager.BUNDLE_PATH_KEY);
				InstallManager manager = InstallManager.getInstance();
				// Stale or repeated start intents whose path is no longer the queue head are
				// dropped, so nothing is installed that the handler will not account for.
				if (manager == null || path == null
						|| !path.equals(manager.getPendingInstallPath())) {
					Log.d(TAG, "Install Service ================ path not pending: " + path);
					return;
				}
				// The style is recomputed from the manager's cached check rather than read from
				// BUNDLE_STYLE_KEY; both values come from checkSignature.
				boolean style = manager.checkSignature();
				boolean sign = b.getBoolean(InstallManager.BUNDLE_SIGNATURES_KEY);

				if (sign) {
					install(path, style);
				} else {
					String uninstallPkgName = b.getString(InstallManager.BUNDLE_UNINSTALL_PACKAGE_NAME);
					uninstallOriginal(path, style, uninstallPkgName);
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					" on start exception in InstallService "
							+ e.getMessage());
			e.printStackTrace();
		}
	}

	private synchronized void install(String path, boolean style) {
		try {
			Log.d(TAG, "InstallService begin install ================ " + path);
			// A null or empty path does nothing and posts no result.
			if (path != null && !"".equals(path)) {
				if (style) {
					InstallThread installThread = new InstallThread(this, path);
					installThread.start();
				} else {
					Uri packageUri = Uri.fromFile(new File(path));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(packageUri,
							"application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					Handler h = InstallManager.getInstance()
							.getInstallHandler();
					Message msg = h
							.obtainMessage(InstallManager.INSTALL_MSG_WHAT);
					// The negative arg1 makes the handler keep the apk, set status 3 and move to
					// the next item without waiting for the system installer.
					msg.arg1 = InstallManager.MSG_ACTION_CALL_SYSTEM_INSTALLER;
					msg.obj = path;
					h.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					" install exception in InstallService "
							+ Log.getStackTraceString(e));
			e.printStackTrace();
		}
	}

	/**
	 * Install saved while the uninstall screen is open. Only one is held, so a second
	 * uninstallOriginal before the removal broadcast overwrites it.
	 */
	private String mRecordPath = null;
	private boolean mRecordStyle;
	private String mRecordUninstallPkgName = null;

	private synchronized void uninstallOriginal(String packagePath, boolean style, String packageName) {

		Log.d(TAG, "Uninstall original packagePath ===== " + packagePath);	
		Log.d(TAG, "Uninstall original PackageName ===== " + packageName);

		// When the path or package name is missing, nothing is uninstalled and the manager is told
		// the package went to the system installer, so the queue still advances.
		if (packagePath != null && packageName != null && !"".equals(packagePath) && !"".equals(packageName)) {

			mRecordPath = packagePath;
			mRecordStyle = style;
			mRecordUninstallPkgName = packageName;

			Uri packageURI = Uri.parse("package:" + packageName);
			
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(uninstallIntent);
		} else {
			Handler h = InstallManager.getInstance().getInstallHandler();
			
			Message msg = h.obtainMessage(InstallManager.INSTALL_MSG_WHAT);
			msg.arg1 = InstallManager.MSG_ACTION_CALL_SYSTEM_INSTALLER;
			msg.obj = packagePath;
			h.sendMessage(msg);
		}
	}
	
    BroadcastReceiver pkgChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "pkgChangeReceiver: >>>>>" + action);
			
			if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				
				Uri data = intent.getData();
				String removedPkgName = data != null ? data.getSchemeSpecificPart() : null;
				// Only removal of the recorded package resumes the install. The fields are cleared
				// first, so a repeated broadcast cannot install twice.
				if (mRecordUninstallPkgName != null && mRecordPath != null
						&& !"".equals(mRecordUninstallPkgName) && !"".equals(mRecordPath)
						&& mRecordUninstallPkgName.equals(removedPkgName)) {
					String recordPath = mRecordPath;
					mRecordPath = null;
					mRecordUninstallPkgName = null;
					install(recordPath, mRecordStyle);
				}
			}
		}
    	
    };
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Install Service ================ onBind");
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "Install Service ================ onCreate");
		super.onCreate();
		
		IntentFilter filter = new IntentFilter();
		// ADDED and REPLACED are registered, but onReceive acts only on REMOVED.
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		
		registerReceiver(pkgChangeReceiver, filter);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Install Service ================ onDestroy");
		super.onDestroy();
		
		// Pairs with the registration in onCreate; the receiver lives exactly as long as the
		// service.
		unregisterReceiver(pkgChangeReceiver);
	}

	/**
	 * Has no methods; onBind simply returns an instance.
	 */
	public class InstallServiceBinder extends Binder {
	}
}
