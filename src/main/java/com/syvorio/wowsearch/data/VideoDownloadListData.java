/*
 * Plain holder for one downloadable video's link, name and size, plus two flags: whether it
 * supports download and whether it is checked. Values are set and read through setters and
 * getters, with no parsing or checks.
 */
package com.syvorio.wowsearch.data;

public class VideoDownloadListData {
	private static final String TAG = "wowSearch:VideoDownloadListData";

	/**
	 * False until setSupportDownload is called, and read back through getSupportDownload.
	 */
	private boolean mVideoUrlIsDownload;
	/**
	 * Selection flag; false until setChecked is called.
	 */
	private boolean mIsChecked;
	
	private String mVideoUrl;
	private String mVideoName;
	private long mVideoSize;
	
	public String getVideoName() {
		return mVideoName;
	}
	
	public void setVideoName(String videoName) {
		this.mVideoName = videoName;
	}
	
	public String getVideoUrl() {
		return mVideoUrl;
	}
	
	public void setVideoUrl(String videoUrl) {
		this.mVideoUrl = videoUrl;
	}
	
	public long getVideoSize() {
		return mVideoSize;
	}
	
	public void setVideoSize(long videoSize) {
		this.mVideoSize = videoSize;
	}
	
	public boolean getSupportDownload() {
		return mVideoUrlIsDownload;
	}
	
	public void setSupportDownload(boolean videoUrlIsDownload) {
		this.mVideoUrlIsDownload = videoUrlIsDownload;
	}
	
	public  boolean getIsChecked() {
		return mIsChecked;
	}
	
	public  void setChecked(boolean isChecked) {
		this.mIsChecked = isChecked;
	}
}
