/*
 * Extends the shared item with fields for games, software and apps: package and version data,
 * author, screenshots, demo links and editor text. load runs the base parse first, then reads
 * these extra keys from the same JSON object. A "reviews" array becomes a list of VideoTutorial
 * entries through the inner class. Missing strings become empty strings and missing numbers 0 or
 * -1. The screenshot and tutorial lists stay null unless their arrays have entries.
 */
package com.syvorio.wowsearch.data.letou;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LtGameOrSoftItem extends LtDataItemBase{
	private static final String TAG = "wowSearch:LtGameOrSoftItem";
	
	private static final String TAG_SHARE_URL = "share_url";
	private static final String TAG_DATA_URL = "data_url";
	private static final String TAG_DATA_SIZE = "data_size";
	private static final String TAG_EDITOR_WORD = "editor_words";
	private static final String TAG_REVIEWS = "reviews";
	private static final String TAG_HD = "hd";
	private static final String TAG_DEMO_SCREENSHOT = "demo_screenshot";
	private static final String TAG_DEMO_LOCAL_PLAY = "demo_local_play";
	private static final String TAG_DEMO_URL = "demo_url";
	private static final String TAG_DEMO_WEBPLAY_URL = "demo_webplay_url";
	
	
	private int mStatus;
	private int mFee;
	private String mPackage;
	private String mVName;
	private int mVCode;
	private String mAuthor;
	/**
	 * This is null unless "screenshots" is a non-empty array, and entries keep their array order.
	 */
	private List<String> mScreenShots;
	private String mShareUrl = null;
	private String mDataUrl = null;
	private String mDataSize = null;
	private String mEditorWord = null;
	/**
	 * This is built from the "reviews" array and is null when that array is absent or empty.
	 */
	private List<VideoTutorial> mVideoTutorialsList = null;
	/**
	 * This keeps the raw integer from "hd", -1 when missing, and isShowHd returns it unchanged
	 * rather than as a boolean.
	 */
	private int mIsShowHd = -1;
	private String mDemoScreenshot = null;
	private boolean mDemoLocalPlay = false;
	private String mDemoUrl = null;
	private String mDemoWebplayUrl = null;

	public int getFee() {
		return mFee;
	}
	
	public String getPackage() {
		return mPackage;
	}
	
	public String getVName() {
		return mVName;
	}
	
	public int getVCode() {
		return mVCode;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public List<String> getScreenShots() {
		return mScreenShots;
	}
	
	public String getShareUr() {
		return mShareUrl;
	}
	
	public String getDataSize() {
		return mDataSize;
	}
	
	public String getEditorWord() {
		return mEditorWord;
	}
	
	public int isShowHd() {
		return mIsShowHd;
	}
	
	public String getDemoScreenshot() {
		return mDemoScreenshot;
	}
	
	public boolean getDemoLocalPlay() {
		return mDemoLocalPlay;
	}
	
	public String getDemoUrl() {
		return mDemoUrl;
	}
	
	public String getDemoWebplayUrl() {
		return mDemoWebplayUrl;
	}
	
	public List<VideoTutorial> getVideoTutorial(){
		return mVideoTutorialsList;
	}

	@Override
	public void load(JSONObject obj) {
		// Base fields come first; super.load catches its own failures, so parsing always continues
		// here.
		super.load(obj);
		
		mStatus = obj.optInt("status", 0);
		mFee = obj.optInt("fee", 0);
		
		mPackage = obj.optString("package", "");
		
		mVName = obj.optString("version_name", "");
		// A JSON null version name comes back as the text "null" and is stored as an empty string
		// instead.
		if (mVName == null || NULL.equals(mVName)) {
			mVName = "";
		}
		
		mVCode = obj.optInt("version_code", 0);
		
		mAuthor = obj.optString("author", "");
		
		mShareUrl = obj.optString(TAG_SHARE_URL, "");
		
		JSONArray shotsArr = obj.optJSONArray("screenshots");
		// An empty array is treated like a missing one, so mScreenShots stays null rather than
		// empty.
		if (shotsArr != null && shotsArr.length() > 0) {
			mScreenShots = new ArrayList<String>();
			for (int i = 0; i < shotsArr.length(); i++) {
				String url = shotsArr.optString(i);
				mScreenShots.add(url);
			}
		}
		
		mDataUrl = obj.optString(TAG_DATA_URL, "");
		mDataSize = obj.optString(TAG_DATA_SIZE, "");
		mEditorWord = obj.optString(TAG_EDITOR_WORD, "");
		
		//mVideoTutorialsList
		try {
			JSONArray reviewsArr = obj.optJSONArray(TAG_REVIEWS);
			if (reviewsArr != null && reviewsArr.length() > 0) {
				mVideoTutorialsList = new ArrayList<VideoTutorial>();
				for (int i = 0; i < reviewsArr.length(); i++) {
					// An entry that is not an object makes getJSONObject throw. The catch keeps
					// the tutorials parsed so far, and the fields below are still read.
					JSONObject reviewsObj = reviewsArr.getJSONObject(i);
					VideoTutorial vt = new VideoTutorial();
					vt.load(reviewsObj);
					mVideoTutorialsList.add(vt);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "TAG_REVIEWS Exception: "+Log.getStackTraceString(e));
		}
		
		mIsShowHd = obj.optInt(TAG_HD, -1);
		mDemoScreenshot = obj.optString(TAG_DEMO_SCREENSHOT, "");
		// optBoolean also accepts the strings "true" and "false"; any other value, or a missing
		// key, gives false.
		mDemoLocalPlay = obj.optBoolean(TAG_DEMO_LOCAL_PLAY, false);
		mDemoUrl = obj.optString(TAG_DEMO_URL, "");
		mDemoWebplayUrl = obj.optString(TAG_DEMO_WEBPLAY_URL, "");
	}
	
	/**
	 * This lists only this class's fields; the base fields from LtDataItemBase are not included.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(TAG+":::::");
		sb.append(",status: "+getStatus());
		sb.append(",fee: "+getFee());
		sb.append(",package: "+getPackage());
		sb.append(",vname: "+getVName());
		sb.append(",vcode: "+getVCode());
		sb.append(",author: "+getAuthor());
		sb.append(",screenshots: "+getScreenShots());
		sb.append(",mShareUrl: "+mShareUrl);
		sb.append(",mDataUrl: "+mDataUrl);
		sb.append(",mDataSize: "+mDataSize);
		sb.append(",mEditorWord: "+mEditorWord);
		sb.append(",mIsShowHd: "+mIsShowHd);
		sb.append(",mDemoScreenshot: "+mDemoScreenshot);
		sb.append(",mDemoLocalPlay:"+mDemoLocalPlay);
		sb.append(",mDemoUrl: "+mDemoUrl);
		sb.append(",mDemoWebplayUrl: "+mDemoWebplayUrl);
		return sb.toString();
	}
	
	/**
	 * This is an inner, non-static class, so each instance needs an enclosing item; load creates
	 * them while parsing reviews.
	 */
	public class VideoTutorial{
		
		private static final String TAG_REVIEWS_TITLE = "title";
		private static final String TAG_REVIEWS_SUMMARY = "summary";
		private static final String TAG_REVIEWS_URL = "url";

		private String mReviewsTitle = null;
		private String mReviewsSummary = null;
		private String mReviewsUrl = null;
		
		public String getReviewsTitle(){
			return mReviewsTitle;
		}
		
		public String getReviewsSummary(){
			return mReviewsSummary;
		}
		
		public String getReviewsUrl(){
			return mReviewsUrl;
		}
		
		/**
		 * Each key falls back to an empty string, and the TAG in the log call is the enclosing
		 * class's tag.
		 */
		void load(JSONObject reviewsObj){
			try {
				mReviewsTitle = reviewsObj.optString(TAG_REVIEWS_TITLE, "");
				mReviewsSummary = reviewsObj.optString(TAG_REVIEWS_SUMMARY, "");
				mReviewsUrl = reviewsObj.optString(TAG_REVIEWS_URL, "");
			} catch (Exception e) {
				Log.d(TAG, "VideoTutorial Exception: "+Log.getStackTraceString(e));
			}
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(",mReviewsTitle: "+mReviewsTitle);
			sb.append(",mReviewsSummary: "+mReviewsSummary);
			sb.append(",mReviewsUrl: "+mReviewsUrl);
			return sb.toString();
		}
	}
}
