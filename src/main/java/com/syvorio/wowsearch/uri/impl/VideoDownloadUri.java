/*
 * Carries a video item and the chosen resource position for the download page; compareUri returns
 * 0 for any argument and release does nothing.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.data.letou.LtVideoItem;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

/**
 * 视频下载的Uri
 */
public class VideoDownloadUri extends SimpleUri {
	static final String TAG = "VideoDownloadUri";
	
	/**
	 * Unlike the constants in the other Uri classes, this one is an instance field, not static.
	 */
	public final String VIDEO_DOWNLOAD = "video";
	private final String mCurrentPageName = "video_download";
	private LtVideoItem mLtVideoItem;
	private int mSelectResPosition;
	
	/**
	 * The no-argument form leaves the item null and the position 0.
	 */
	public VideoDownloadUri() {		
	}
			
	public VideoDownloadUri(LtVideoItem ltVideoItem, int position) {
		mLtVideoItem = ltVideoItem;
		mSelectResPosition = position;
	}
		
	public int compareUri(IUri nextUri) {
		if (nextUri != null && (nextUri instanceof VideoDownloadUri)) {
		}

		return 0;
	}
	
	public void release() {
	}
	
	public LtVideoItem getLtVideoItem() {
		return mLtVideoItem;
	}
	
	public int getCurrentSelectPosition() {
		return mSelectResPosition;
	}
}
