/*
 * Holds one segment of a segmented video (its name, size, duration, sequence number and link),
 * parsed from a JSON object by load. Missing numeric keys give -1 and missing strings give empty
 * text. A null object only logs a message and leaves the defaults.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import org.json.JSONObject;

public class VideoVsegsPartItem {

	private static final String TAG = "wowsearch:VideoVsegsPartItem";

	private static final String TAG_NAME = "name";
	private static final String TAG_FILESIZE = "filesize";
	private static final String TAG_DURATION = "duration";
	private static final String TAG_NO = "no";
	private static final String TAG_URL = "url";

	/**
	 * Only the name and link have getters; the size, duration and number appear only in toString.
	 */
	private String mPartName = null;
	private long mPartFileSize = -1;
	private double mPartDuration = -1;
	private int mPartNo = -1;
	private String mPartUrl = null;

	public String getPartName() {
		return mPartName;
	}

	public String getPartUrl() {
		return mPartUrl;
	}

	void load(JSONObject obj) {
		if (null == obj) {
			Log.d(TAG, "obj is null!!!");
		} else {
			mPartName = obj.optString(TAG_NAME, "");
			mPartFileSize = obj.optLong(TAG_FILESIZE, -1);
			mPartDuration = obj.optDouble(TAG_DURATION, -1);
			// A missing or non-integer "no" leaves the part number at -1.
			mPartNo = obj.optInt(TAG_NO, -1);
			mPartUrl = obj.optString(TAG_URL, "");
		}
	}

	@Override
	public String toString() {
		StringBuffer logBuff = new StringBuffer();
		logBuff.append("PartName:" + mPartName);
		logBuff.append(",PartFileSize:" + mPartFileSize);
		logBuff.append(",PartDuration:" + mPartDuration);
		logBuff.append(",PartNo:" + mPartNo);
		logBuff.append(",PartUrl:" + mPartUrl);
		return logBuff.toString();
	}

}
