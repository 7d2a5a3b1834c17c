/*
 * Serializable bean holding an application's name, package name, icon and media paths, exposed
 * through plain getters and setters. Several fields carry defaults: an empty package name, version
 * code 0 and move-disabled true. The APP_INSTALL_* codes 0 to 3 use the same numbers as the
 * location and moving codes in InstalledApplicationInfo.
 */
package com.syvorio.wowsearch.service.packsync;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;

import java.io.Serializable;

public class NativeAppInfo implements Serializable {
	private String mAppName;
	/**
	 * Starts as an empty string rather than null, so getPackageName returns a non-null value until
	 * setPackageName is given null.
	 */
	private String mPackageName = "";
	private Drawable mAppIcon;
	private String mThumbPath;
	private String mNativePath;
	private String mVideoData;
	private Uri mVideoUri;

	private String mVersionName = "";
	private int mVersionCode = 0;
	private int mAppLocation = 0;
	private ThumbAdapterListItem mUpdateData = null;
	private ThumbAdapterListItem mPkgName2Item = null;
	private boolean mIsMoveAppDisable = true;
	private String mType = null;
	private String mId = null;

	/**
	 * The state codes and install codes overlap (APP_STATE_UNDEFINE and APP_INSTALL_AUTO are both
	 * 0), so a bare int cannot tell which group it belongs to.
	 */
	public static final int APP_STATE_UNDEFINE = 0;
	public static final int APP_STATE_UPDATE = 1;
	public static final int APP_INSTALL_AUTO = 0;
	public static final int APP_INSTALL_DEVICE = 1;
	public static final int APP_INSTALL_SDCARD = 2;
	public static final int APP_INSTALL_MOVING = 3;

	public String getAppName() {
		return mAppName;
	}

	public void setAppName(String appName) {
		mAppName = appName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public Drawable getAppIcon() {
		return mAppIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		mAppIcon = appIcon;
	}

	public ThumbAdapterListItem getPkgName2Item() {
		return mPkgName2Item;
	}

	public void setVideoData(String videoData) {
		mVideoData = videoData;
	}

	public String getVideoData() {
		return mVideoData;
	}

	public void setNativePath(String mNativePath) {
		// The parameter has the same name as the field, so the this. qualifier is what makes the
		// assignment reach the field.
		this.mNativePath = mNativePath;
	}

	public String getNativePath() {
		return mNativePath;
	}
}
