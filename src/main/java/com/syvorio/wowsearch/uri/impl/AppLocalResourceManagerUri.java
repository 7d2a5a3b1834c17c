/*
 * Manager uri for installed apps: holds the installed-app list, filters it for apps that can be
 * upgraded, and names itself with a fixed key. The one-argument constructor fixes the sort to the
 * application constant, so two uris built that way match whenever their classifications match.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.service.packsync.InstalledApplicationInfo;

import java.util.ArrayList;
import java.util.List;

//AppLocalResourceManagerUri与FileLocalResourceManagerUri有公共抽象类
public class AppLocalResourceManagerUri extends LocalResourceManagerUri {
	private final String mUniquelyIdentify = "MGR_LOCAL_APP";
	private final String mCurrentPageName = "app_local_resource_manage";
	private List<InstalledApplicationInfo> mAppLocalResource = new ArrayList<InstalledApplicationInfo>();
	public AppLocalResourceManagerUri(){super();}
	public AppLocalResourceManagerUri(int classification){super(classification,LocalResourceManagerUri.LOCAL_RESOURCE_MANAGER_SORT_APPLICATION);}
	public List<InstalledApplicationInfo> getAppLocalResource() {
		return mAppLocalResource;
	}
	public void setAppLocalResource(List<InstalledApplicationInfo> appLocalResource) {
		this.mAppLocalResource = appLocalResource;
	}
	@Override
	public String getUniquelyIdentify() {
		return mUniquelyIdentify;
	}
	/**
	 * Builds a new list on each call, keeping the stored order and taking only items whose status
	 * is 1; the stored list is left unchanged, and an empty stored list gives an empty result.
	 */
	public List<InstalledApplicationInfo> getUpgradeApps(){
		List<InstalledApplicationInfo> upgradeApp = new ArrayList<InstalledApplicationInfo>();
		for(InstalledApplicationInfo item : mAppLocalResource){
			//状态1表示有可用升级
			if(item.status == 1){
				upgradeApp.add(item);
			}
		}
		return upgradeApp;
	}
	@Override
	public void release() {
		// Empties the list in place, so a caller still holding it from getAppLocalResource sees it
		// empty.
		if(mAppLocalResource!=null)mAppLocalResource.clear();
	}
}
