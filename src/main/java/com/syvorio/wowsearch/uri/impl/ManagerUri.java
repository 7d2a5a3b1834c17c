/*
 * Base for manager pages: keeps a page starting at 1 and a classification defaulting to local
 * resources, and makes subclasses supply a unique key and their own release.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.uri.SimpleUri;

public abstract class ManagerUri extends SimpleUri {
	public final static int MGR_DOWNLOAD_ING_RESOURCE = 0; //正在下载任务
	public final static int MGR_LOCAL_RESOURCE = 1; //下载完成资源
	protected int mCurrentPage = 1;
	/**
	 * 0 marks downloads in progress and 1 finished local resources; subclasses assign this field
	 * directly in their constructors.
	 */
	protected int mCurrentMgrClassification = ManagerUri.MGR_LOCAL_RESOURCE;
	public void setCurrentPage(int currentPage){
		mCurrentPage = currentPage;
	}
	public int getCurrentPage(){
		return mCurrentPage;
	}
	public abstract String getUniquelyIdentify();
	public int getCurrentMgrClassification() {
		return mCurrentMgrClassification;
	}
	@Override
	public abstract void release();
}
