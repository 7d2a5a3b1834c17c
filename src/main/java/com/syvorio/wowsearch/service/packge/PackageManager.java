/*
 * Keeps a list of the device's installed packages other than the host app, each wrapped in
 * PackageInfo, which adds four per-package extras saved in a private SharedPreferences file.
 * Constructing it loads the list, starts NetworkPackageSync on that same list to refresh update
 * flags, asks LocalAppChangeObservable to refresh, and registers a receiver for package and
 * external-storage broadcasts. Those broadcasts go to onPackagesChanged, which updates the
 * SyncPackageManager database and LocalAppChangeObservable rather than mPackageInfoList. The list
 * changes only through sync, deletePackageInfo and addOrUpdatePackageInfo.
 */
package com.syvorio.wowsearch.service.packge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.syvorio.wowsearch.observer.LocalAppChangeObservable;
import com.syvorio.wowsearch.service.packsync.InstalledApplicationInfo;
import com.syvorio.wowsearch.service.packsync.SyncPackageManager;
import com.syvorio.wowsearch.utils.n.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PackageManager {
	private static final String TAG = PackageManager.class.getName();
	private static final String SHARED_PREF_NAME = PackageManager.class.getName();

	/**
	 * Wraps a framework PackageInfo and caches the extras read from preferences. Setters change
	 * only memory until commitExtraInfo writes them back.
	 */
	public static class PackageInfo {
		private static final String _UPDATE = "_update";
		private static final String _COMMENT = "_comment";
		private static final String _RESOURCE_ID = "_resource_id";
		private static final String _TYPE = "_type";
		private android.content.pm.PackageInfo mBase;
		private android.content.pm.PackageManager mPkgMgr;
		private SharedPreferences mSharedPref;
		private boolean mUpdate, mComment;
		private String mType;
		private String mResourceId;
		
		public PackageInfo(android.content.pm.PackageInfo base, android.content.pm.PackageManager pkgMgr, SharedPreferences sharedPref) {
			mBase = base;
			mPkgMgr = pkgMgr;
			mSharedPref = sharedPref;
			
			// Keys are the package name plus a suffix, e.g. a.b_update for package a.b. A package
			// never saved reads false, false, "" and "".
			mUpdate = mSharedPref.getBoolean(mBase.packageName + _UPDATE, false);
			mComment = mSharedPref.getBoolean(mBase.packageName + _COMMENT, false);
			mType = mSharedPref.getString(mBase.packageName + _TYPE, "");
			mResourceId = mSharedPref.getString(mBase.packageName + _RESOURCE_ID, "");
		}
		
		public void commitExtraInfo() {
			SharedPreferences.Editor prefEditor = mSharedPref.edit(); 
			prefEditor.putBoolean(mBase.packageName + _UPDATE, mUpdate);
			prefEditor.putBoolean(mBase.packageName + _COMMENT, mComment);
			prefEditor.putString(mBase.packageName + _TYPE, mType);
			prefEditor.putString(mBase.packageName + _RESOURCE_ID, mResourceId);
			// Writes all four cached values in one synchronous commit, so it also stores fields
			// the caller did not change.
			prefEditor.commit();
		}
		
		public String getPackageName() {
			return mBase.packageName;
		}

		public int getVersionCode() {
			return mBase.versionCode;
		}

		public boolean hasUpdate() {
			return mUpdate;
		}

		public void setUpdate(boolean bUpdate) {
			mUpdate = bUpdate;
		}

		public boolean hasComment() {
			return mComment;
		}

		public void setComment(boolean bComment) {
			mComment = bComment;
		}
		
		public String getType() {
			return mType;
		}
		
		public void setType(String type) {
			mType = type;
		}
		
		public String getResourceId() {
			return mResourceId;
		}
		
		public void setResourceId(String resourceId) {
			mResourceId = resourceId;
		}
		
		public Drawable loadIcon() {
        	ApplicationInfo applicationInfo = mBase.applicationInfo;
        	return applicationInfo == null ? null :  applicationInfo.loadIcon(mPkgMgr);
		}
		
		public String getSourceDir() {
        	ApplicationInfo applicationInfo = mBase.applicationInfo;
        	return applicationInfo == null ? null : applicationInfo.sourceDir;
		}
		
		public String getName() {
        	ApplicationInfo applicationInfo = mBase.applicationInfo;
        	return applicationInfo == null ? null : applicationInfo.name;
		}
		
		public String getTitle() {
			// The label is a CharSequence, and appending "" turns it into a String.
			return mBase.applicationInfo.loadLabel(mPkgMgr) + "";
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hashes only the package name (31 plus the name's hash, or 31 when the name is null).
			// This matches equals, so list removal and hashed collections treat two wrappers of
			// one package as the same.
			result = prime * result + (getPackageName() == null ? 0 : getPackageName().hashCode());
			
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			// Two wrappers are equal when they are the same class and have equal package names,
			// with two null names also counting as equal. The extras and the framework object are
			// not compared.
			boolean result  = true;
			if (this == obj) {
				result =  true;
			} else {
				if (obj == null) {
					result = false;
				} else {
					if (getClass() != obj.getClass()) {
						result = false;
					} else {
						PackageInfo other = (PackageInfo) obj;
						if (getPackageName() == null) {
							if (other.getPackageName() != null) {
								result = false;
							}
						} else if (!getPackageName().equals(other.getPackageName())) {
							result = false;
						} else {
							result = true;
						}
					}
				}
			}
			
			return result;
		}

	}

	private Context mContext;
	/**
	 * Replaced by a new list on each sync. NetworkPackageSync and callers of getPackageInfos hold
	 * references to the same object.
	 */
	private List<PackageInfo> mPackageInfoList;
	private SharedPreferences mSharedPref;
	private PackagesBroadcastReceiver mPackagesBroadcastReceiver;

	public PackageManager(Context context) {
		mContext = context;
		mSharedPref = mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		
		// The list is loaded and the network sync started before any broadcast can arrive, since
		// the receiver is registered only afterwards.
		sync();

		mPackagesBroadcastReceiver = new PackagesBroadcastReceiver();
		registerPackagesBroadcast();
	}

	public void sync() {
		// Starts a fresh list on each call instead of clearing the old one, so a list handed out
		// earlier keeps its old contents.
		mPackageInfoList = new ArrayList<PackageInfo>();
		
    	android.content.pm.PackageManager pkgMgr = mContext.getPackageManager();
		List<android.content.pm.PackageInfo> pkgInfoList = pkgMgr.getInstalledPackages(0);
		int pkgCount = pkgInfoList == null ? 0 : pkgInfoList.size();
		if (pkgCount > 0) {
			// The host app is left out, so the logged pkgCount can exceed the list size by one.
			String hostAppPackageName = mContext.getApplicationInfo().packageName;
			
			for (android.content.pm.PackageInfo pkgInfo : pkgInfoList) {
        		if (!hostAppPackageName.equals(pkgInfo.packageName)) {
    				PackageInfo packageInfo = new PackageInfo(pkgInfo, pkgMgr, mSharedPref);
        			mPackageInfoList.add(packageInfo);
        		}
			}
		}
		
		LogUtils.d(TAG, "found " + pkgCount + " packages");
		
		// The task runs in the background and edits the extras of these same PackageInfo objects.
		// An empty list makes it return at once.
		NetworkPackageSync networkPackageSync = new NetworkPackageSync(mPackageInfoList);
		networkPackageSync.execute();
		
		LocalAppChangeObservable.getInstance().refreshAllAppsData();
	}

	public void registerPackagesBroadcast() {
		IntentFilter finter = new IntentFilter();
		finter.addAction(Intent.ACTION_PACKAGE_ADDED);
		finter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		finter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI, so this filter needs the scheme. The
		// external-storage broadcasts carry no data, so they need a second filter without a
		// scheme, because a filter with a scheme does not match intents without data.
		finter.addDataScheme("package");
		
		IntentFilter externalAppsFilter = new IntentFilter();
		externalAppsFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		externalAppsFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);

        mContext.registerReceiver(mPackagesBroadcastReceiver, finter);
        mContext.registerReceiver(mPackagesBroadcastReceiver, externalAppsFilter);
	}
	
	public class PackagesBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.d(TAG, "action = " + action);
			PackageManager.this.onPackagesChanged(context, intent);
		}
	}

	public List<PackageInfo> getPackageInfos() {
		return mPackageInfoList;
	}

	/**
	 * Removes the first entry with this name after saving its update and comment flags as false;
	 * type and resource id stay saved. A null list or an unknown name does nothing.
	 */
	public void deletePackageInfo(String packageName) {
		PackageInfo packageInfo = null;
		
		if(mPackageInfoList != null){
			for (PackageInfo info : mPackageInfoList) {
				if (info.getPackageName().equals(packageName)) {
					packageInfo = info;
					break;
				}
			}
		}
		
		if (packageInfo != null) {
			packageInfo.setUpdate(false);
			packageInfo.setComment(false);
			packageInfo.commitExtraInfo();
			mPackageInfoList.remove(packageInfo);
		}
	}

	public void addOrUpdatePackageInfo(String packageName) {
		// Deleting first keeps one entry per name and resets the saved flags, so the new wrapper
		// starts with update and comment false. If the package is no longer installed,
		// getPackageInfo throws, the error is logged and the entry stays removed.
		deletePackageInfo(packageName);
		
    	android.content.pm.PackageManager pkgMgr = mContext.getPackageManager();
    	try {
			android.content.pm.PackageInfo pkgInfo = pkgMgr.getPackageInfo(packageName, 0);
			PackageInfo packageInfo = new PackageInfo(pkgInfo, pkgMgr, mSharedPref);
			mPackageInfoList.add(packageInfo);
		} catch (Exception e) {
			LogUtils.e(TAG, "", e);
		}
	}
	
	/**
	 * Extra that holds the package names affected by the external-storage broadcasts.
	 */
	private static final String EXTRA_CHANGED_PACKAGE_LIST = "android.intent.extra.changed_package_list";
	
	public void onPackagesChanged(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)
				|| action.equals(Intent.ACTION_PACKAGE_REMOVED)
				|| action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
			// The data URI's scheme-specific part is the bare package name, e.g. package:a.b gives
			// a.b.
			String packageName = intent.getData().getSchemeSpecificPart();
			final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			
			Log.d(TAG, "packageName = " + packageName);

			// Broadcasts about the host app's own package name are ignored.
			if (!"com.syvorio.wowsearch".equals(packageName)) {
				// Initializes SyncPackageManager if no instance exists yet, so the calls below
				// have one.
				if (SyncPackageManager.getInstance() == null) {
					SyncPackageManager.init(context);
				}
				InstalledApplicationInfo installedApplicationInfo;
				if(Intent.ACTION_PACKAGE_CHANGED.equals(action)){
					SyncPackageManager.getInstance().addOrUpdateData(packageName);
					installedApplicationInfo = SyncPackageManager.getInstance().queryDataForPkg(packageName);
					LogUtils.td(TAG, "!changed item pkgName:" + installedApplicationInfo.packageName + ",versionCode:" + installedApplicationInfo.versionCode);
					LocalAppChangeObservable.getInstance().addOrUpdateAppItem(installedApplicationInfo);
				}else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
					// A removal with EXTRA_REPLACING set is part of an update and is skipped. The
					// added broadcast that follows refreshes the entry.
					if (!replacing) {
						// The stored entry is read before its database row is deleted, so
						// observers receive the info of the app being removed.
						installedApplicationInfo = SyncPackageManager.getInstance().queryDataForPkg(packageName);
						LocalAppChangeObservable.getInstance().deleteAppItem(installedApplicationInfo);
						SyncPackageManager.getInstance().deleteAtDatabase(packageName);
					}
				}else if(!replacing){
					SyncPackageManager.getInstance().addOrUpdateData(packageName);
					installedApplicationInfo = SyncPackageManager.getInstance().queryDataForPkg(packageName);
					LogUtils.td(TAG, "replacing item pkgName:" + installedApplicationInfo.packageName + ",versionCode:" + installedApplicationInfo.versionCode);
					LocalAppChangeObservable.getInstance().addOrUpdateAppItem(installedApplicationInfo);
				}else{
					SyncPackageManager.getInstance().addOrUpdateData(packageName);
					installedApplicationInfo = SyncPackageManager.getInstance().queryDataForPkg(packageName);
					LogUtils.td(TAG, "!replacing item pkgName:" + installedApplicationInfo.packageName + ",versionCode:" + installedApplicationInfo.versionCode);
					LocalAppChangeObservable.getInstance().addOrUpdateAppItem(installedApplicationInfo);
				}
			}
		} else if(action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)){
		    final String[] packageNames = intent.getStringArrayExtra(EXTRA_CHANGED_PACKAGE_LIST);
	        // An absent or empty list ends the handling with nothing changed.
	        if (packageNames == null || packageNames.length == 0) {
	            return;
	        }
	        if (SyncPackageManager.getInstance() == null) {
				SyncPackageManager.init(context);
			}
			Log.d(TAG, "packageName = " + packageNames.toString());
			SyncPackageManager.getInstance().addOrUpdateData(packageNames);
			List<InstalledApplicationInfo> installedApplicationInfoList = SyncPackageManager.getInstance().queryDataForPkgs(packageNames);
			LocalAppChangeObservable.getInstance().addOrUpdateAppItems(installedApplicationInfoList);
		} else if(action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)){
		    final String[] packageNames = intent.getStringArrayExtra(EXTRA_CHANGED_PACKAGE_LIST);
	        if (packageNames == null || packageNames.length == 0) {
	            return;
	        }
	        if (SyncPackageManager.getInstance() == null) {
				SyncPackageManager.init(context);
			}
			Log.d(TAG, "packageName = " + packageNames.toString());
			// As with a single removal, entries are queried before their rows are deleted.
			List<InstalledApplicationInfo> deleteApplicationInfoList = SyncPackageManager.getInstance().queryDataForPkgs(packageNames);
			LocalAppChangeObservable.getInstance().deleteAppItems(deleteApplicationInfoList);
			
			SyncPackageManager.getInstance().deleteAtDatabase(packageNames);
		}
		
	}
}
