/*
 * Holds one part of a source (name, links, thumbnail, download and file details), parsed by load
 * from a JSON object. Every key is optional: strings default to empty, booleans to false and the
 * file size to 0. load also wraps the single download link in a list, so after a non-null load
 * getDownLoadUrlList has exactly one entry, even when that entry is empty.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SourcesPartItem {
	private static final String TAG = "wowsearch:SourcesPartItem";

	private static final String TAG_SEQ = "seq";
	private static final String TAG_NAME = "name";
	private static final String TAG_SRC_URL = "src_url";
	private static final String TAG_THUMB = "thumb";
	private static final String TAG_LOCAL_PLAY = "local_play";
	private static final String TAG_PLAY_URL = "play_url";
	private static final String TAG_M3U8_URL = "m3u8_url";
	private static final String TAG_DOWNLOADABLE = "downloadable";
	private static final String TAG_FRESH = "fresh";
	private static final String TAG_DOWNLOAD_URL = "download_url";
	private static final String TAG_FILESIZE = "filesize";
	private static final String TAG_FILENAME = "filename";
	private static final String TAG_FORMAT = "format";
	private static final String TAG_DESC = "desc";
	
	//定义排序
	public static final int DRAMA_SORT_DESCENDING=0;////从大到小排序
	public static final int DRAMA_SORT_ASCENDING=1; //从小到大排序
	public static final int DRAMA_SORT_UNDEFINED=-1;//无排序

	private String mId = null;
	private String mName = null;
	private String mSrcUrl = null;
	private String mThumb = null;
	private String mDesc = null;
	
	private boolean mLoalPlay = false;
	private String mPlayUrl = null;
	private String mM3u8Url = null;

	private boolean mDownloadable = false;
	private boolean mFresh = false;

	private long mFileSize = 0;
	private String mFileName = null;
	private String mFormat = null;

	private String mDownLoadUrl = null;
	private List<String> mDownLoadUrlList = null;

	public String getDesc() {
		return mDesc;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getSrcUrl() {
		return mSrcUrl;
	}

	public String getThumb() {
		return mThumb;
	}

	public String getPlayUrl() {
		return mPlayUrl;
	}

	public boolean getDownloadable() {
		return mDownloadable;
	}

	public boolean getFresh() {
		return mFresh;
	}

	public String getDownLoadUrl() {
		return mDownLoadUrl;
	}

	public List<String> getDownLoadUrlList() {
		return mDownLoadUrlList;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public String getFileName() {
		return mFileName;
	}

	void load(JSONObject item) {
		if (item == null) {
			Log.d(TAG, "JSONObject is null !!!");
		} else {
			// The "seq" value is stored as the id, so getId returns the part's sequence text.
			mId = item.optString(TAG_SEQ, "");
			mName = item.optString(TAG_NAME, "");
			mSrcUrl = item.optString(TAG_SRC_URL, "");
			mThumb = item.optString(TAG_THUMB, "");
			mLoalPlay = item.optBoolean(TAG_LOCAL_PLAY, false);
			mPlayUrl = item.optString(TAG_PLAY_URL, "");
			mM3u8Url = item.optString(TAG_M3U8_URL, "");
			mDownloadable = item.optBoolean(TAG_DOWNLOADABLE, false);
			mFresh = item.optBoolean(TAG_FRESH, false);
			// A new list is made on each load, so it replaces any earlier list instead of
			// appending to it.
			mDownLoadUrlList = new ArrayList<String>();
			mDownLoadUrl = item.optString(TAG_DOWNLOAD_URL, "");
			// The literal text "null" is treated as no link, so callers see an empty string
			// instead.
			if("null".equals(mDownLoadUrl)) {
				mDownLoadUrl = "";
			}
			// The list holds this one link even when it is empty; a part with no download_url key
			// yields a list containing just "".
			mDownLoadUrlList.add(mDownLoadUrl);
			// A missing or non-numeric size becomes 0.
			mFileSize = item.optLong(TAG_FILESIZE, 0);
			mFileName = item.optString(TAG_FILENAME, "");
			mFormat = item.optString(TAG_FORMAT, "");
			mDesc = item.optString(TAG_DESC, "");
		}
	}

	@Override
	public String toString() {
		StringBuffer logBuff = new StringBuffer();

		logBuff.append("mName: " + mName);
		logBuff.append(",mSrcUrl: " + mSrcUrl);
		logBuff.append(",mThumb: " + mThumb);
		logBuff.append(",mLoalPlay: " + mLoalPlay);
		logBuff.append(",mPlayUrl: " + mPlayUrl);
		logBuff.append(",mM3u8Url: " + mM3u8Url);
		logBuff.append(",mDownloadable: " + mDownloadable);

		logBuff.append(",mFresh: " + mFresh);

		logBuff.append(",mDownLoadUrl: " + mDownLoadUrl);
		logBuff.append(",mFileSize: " + mFileSize);
		logBuff.append(",mFileName: " + mFileName);
		logBuff.append(",mFormat: " + mFormat);

		logBuff.append(",mDesc: " + mDesc);

		return logBuff.toString();
	}

}
