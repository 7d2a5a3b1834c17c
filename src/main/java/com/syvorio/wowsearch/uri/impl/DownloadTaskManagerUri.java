/*
 * Manager uri for the list of running downloads, named by a fixed key and holding the task list.
 * Both constructors record the creation time as the last refresh time, and setLastRefreshTime
 * ignores its argument, so getLastRefreshTime returns that creation time.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.download.DownloadTaskInfo;
import com.syvorio.wowsearch.uri.IUri;

import java.util.ArrayList;
import java.util.List;

public class DownloadTaskManagerUri extends ManagerUri {
	private final String mUniquelyIdentify = "MGR_DOWNLOAD_TASK";
	private final String mCurrentPageName = "download_task_manage";
	/**
	 * Refresh interval in milliseconds: 2*1000 = 2000, i.e. two seconds.
	 */
	public static final int REFRESH_TIME = 2*1000;
	@Override
	public int compareUri(IUri topUri) {
		if(topUri!=null&&topUri instanceof DownloadTaskManagerUri)return 1;
		return 0;
	}
	private List<DownloadTaskInfo> mDownloadTaskList = new ArrayList<DownloadTaskInfo>();
	/** 记录上次刷新的时间,用于确定刷新间隔 */
	private long mLastRefrehshTime = 0L;
	public DownloadTaskManagerUri(){
		mLastRefrehshTime = System.currentTimeMillis();
	}
	/**
	 * Sets the classification after super(), replacing ManagerUri's default of MGR_LOCAL_RESOURCE;
	 * the no-argument constructor keeps that default.
	 */
	public DownloadTaskManagerUri(int classification) {
		super();
		mLastRefrehshTime = System.currentTimeMillis();
		mCurrentMgrClassification = classification;
	}
	public List<DownloadTaskInfo> getDownloadTaskList() {
		return mDownloadTaskList;
	}
	public void setDownloadTaskList(List<DownloadTaskInfo> taskList) {
		mDownloadTaskList = taskList;
	}
	@Override
	public String getUniquelyIdentify() {
		return mUniquelyIdentify;
	}
	public void setLastRefreshTime(long lastRefreshTime){
		//刷新时间保持为创建时的时间
	}
	/**
	 * 获取上次刷新的时间
	 */
	public long getLastRefreshTime(){
		return mLastRefrehshTime;
	}
	@Override
	public void release() {
		// Clears the list in place, so a list handed out by getDownloadTaskList becomes empty as
		// well.
		if(mDownloadTaskList!=null)mDownloadTaskList.clear();
	}
}
