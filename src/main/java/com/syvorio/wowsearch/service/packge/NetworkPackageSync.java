/*
 * Asks the server which installed packages have updates, saves the answer in each package's stored
 * extras and shows the number found in the management tips. doInBackground sends the name and
 * version code of every package, clears old update flags, marks and commits the matches, and
 * publishes the count. onProgressUpdate then hands that count to ManagementTipsObservable on the
 * UI thread.
 */
package com.syvorio.wowsearch.service.packge;

import android.os.AsyncTask;
import android.util.Log;

import com.syvorio.wowsearch.data.AppUpdateData;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.observer.ManagementTipsObservable;
import com.syvorio.wowsearch.utils.n.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkPackageSync extends AsyncTask<Void, Integer, Void> {

	private static final String TAG = NetworkPackageSync.class.getName();
	private List<PackageManager.PackageInfo> mPackageInfos;

	public NetworkPackageSync(List<PackageManager.PackageInfo> packageInfos) {
		mPackageInfos = packageInfos;
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		// A null or empty list returns before any request, so no count is published and the tips
		// keep their old value.
		if (mPackageInfos == null || mPackageInfos.size() < 1) {
			Log.d(TAG, "Sync List Is Null !!!");
			return null;
		}
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		try {
			List<Map<String, String>> packageInfoList = new ArrayList<Map<String, String>>();

			for (PackageManager.PackageInfo packageInfo : mPackageInfos) {
				Map<String, String> info = new HashMap<String, String>();
				info.put("PackageName", packageInfo.getPackageName());
				// The version code is sent as a decimal string, e.g. 42 becomes "42".
				info.put("PackageVersion","" + packageInfo.getVersionCode());
				packageInfoList.add(info);
			}
			List<AppUpdateData> appUpdateList = DataManager.getInstance().getAppUpdateList(packageInfoList);

			// Old flags are cleared only when the server answered, so a null result leaves every
			// saved update flag as it was.
			if (appUpdateList != null) {
				for (PackageManager.PackageInfo packageInfo : mPackageInfos) {
					if (packageInfo.hasUpdate()) {
						packageInfo.setUpdate(false);
						packageInfo.commitExtraInfo();
					}
				}
			}

			int appSize = 0;
			if (appUpdateList != null && appUpdateList.size() > 0) {
				for (AppUpdateData appUpdateData : appUpdateList) {
					for (PackageManager.PackageInfo packageInfo : mPackageInfos) {
						if (packageInfo.getPackageName().equals(appUpdateData.getPackage())) {
							String appType = appUpdateData.getType();
							packageInfo.setType(appType);
							String resourceId = appUpdateData.getId();
							packageInfo.setResourceId(resourceId);
							packageInfo.setUpdate(true);
							packageInfo.commitExtraInfo();
							// Counts matches, not distinct packages: two update entries for one
							// package add 2.
							appSize++;
						}
					}
				}
			}

			Log.d(TAG, "appUpdateList new need update package size = "+ appSize);
			// Reaches onProgressUpdate on the UI thread. A null result still publishes 0, but an
			// exception skips this step.
			publishProgress(appSize);
		} catch (Exception e) {
			LogUtils.e(TAG, "", e);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		int appSize = values[0];

		ManagementTipsObservable.getInstance().setManagementTips("" + appSize);
	}

}
