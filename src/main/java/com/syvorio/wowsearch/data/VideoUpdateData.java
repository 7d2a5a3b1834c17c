/*
 * Holds a video update record (id, source id, last sequence and last name), copied as strings from
 * a JSON object by load. All four stay null until load gets a non-null object. After that, missing
 * keys read as empty strings; a null object only logs a message.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import org.json.JSONObject;

public class VideoUpdateData {

	private static final String TAG = "WowSearchVideoUpdateData";

	private static final String TAG_ID = "id";
	private static final String TAG_SOURCE_ID = "source_id";
	private static final String TAG_LAST_SEQ = "last_seq";
	private static final String TAG_LAST_NAME = "last_name";

	private String mId;
	private String mSourceId;
	private String mLastSeq;
	private String mLastName;

	public String getId() {
		return mId;
	}

	public String getSourceId() {
		return mSourceId;
	}

	public String getLastSeq() {
		return mLastSeq;
	}
	
	public String getLastName () {
		return mLastName;
	}

	void load(JSONObject videoUpdateJson) {
		if (null != videoUpdateJson) {
			mId = videoUpdateJson.optString(TAG_ID, "");
			mSourceId = videoUpdateJson.optString(TAG_SOURCE_ID, "");
			// Kept as text, so a numeric last_seq such as 5 comes back as "5".
			mLastSeq = videoUpdateJson.optString(TAG_LAST_SEQ, "");
			mLastName = videoUpdateJson.optString(TAG_LAST_NAME, "");
		} else {
			Log.d(TAG, "VideoUpdateData error, no video update JsonObject!");
		}
	}

}
