/*
 * Holds one topic's id, type, name, description, image link, publish time, count, share link and
 * new mark, all taken from a JSON object by load. Every value except the new mark is kept as a
 * string, so the count and publish time come back exactly as text. The fields stay null, and the
 * mark stays -1, until load receives a non-null object. After that, missing keys become empty
 * strings and the mark becomes -1.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import org.json.JSONObject;

public class TopicItem {

	private static final String TAG = "wowSearch:ItemTopic";

	private static final String TAG_ID = "id";
	private static final String TAG_TYPE = "type";
	private static final String TAG_NAME = "name";
	private static final String TAG_DESC = "desc";
	private static final String TAG_IMG = "img";
	private static final String TAG_PUBLISHED_AT = "published_at";
	private static final String TAG_COUNT = "count";
	private static final String TAG_SHARE_URL = "share_url";
	private static final String TAG_NEW = "new";

	/**
	 * Values the "new" field is compared against. -1 means the key was absent or not an int.
	 */
	public static final int MARK_NEW_DEFAULT = 0;
	public static final int MARK_NEW_SELF_ADD = 1;
	public static final int MARK_NEW_CONTENT_ADD = 2;

	private String mId = null;
	private String mType = null;
	private String mName = null;
	private String mDesc = null;
	private String mImgUrl = null;
	private String mPublishedAt = null;
	private String mCount = null;
	private String mShareUrl = null;
	private int mNewMark = -1;

	public String getId() {
		return mId;
	}

	public String getType() {
		return mType;
	}

	public String getName() {
		return mName;
	}

	public String getDesc() {
		return mDesc;
	}

	public String getImgUrl() {
		return mImgUrl;
	}

	public String getPublishedAt() {
		return mPublishedAt;
	}

	public String getCount() {
		return mCount;
	}

	public String getShareUrl() {
		return mShareUrl;
	}

	public int getNewMark() {
		return mNewMark;
	}

	void load(JSONObject topic) {
		try {
			if (null != topic) {
				mId = topic.optString(TAG_ID, "");
				mType = topic.optString(TAG_TYPE, "");
				mName = topic.optString(TAG_NAME, "");
				mDesc = topic.optString(TAG_DESC, "");
				mImgUrl = topic.optString(TAG_IMG, "");
				mPublishedAt = topic.optString(TAG_PUBLISHED_AT, "");
				// optString turns a numeric count such as 12 into the text "12".
				mCount = topic.optString(TAG_COUNT, "");
				mShareUrl = topic.optString(TAG_SHARE_URL, "");
				mNewMark = topic.optInt(TAG_NEW, -1);
			} else {
				Log.d(TAG, "ItemTopic error, no topic JsonObject!");
			}
		} catch (Exception e) {
			Log.d(TAG, Log.getStackTraceString(e));
		}
	}

	@Override
	public String toString() {
		StringBuffer logBuff = new StringBuffer();
		logBuff.append("wowSearch:ItemTopic:::::");
		logBuff.append("mId: " + mId);
		logBuff.append(",mType: " + mType);
		logBuff.append(",mName: " + mName);
		logBuff.append(",mDesc: " + mDesc);
		logBuff.append(",mImgUrl: " + mImgUrl);
		logBuff.append(",mPublishedAt: " + mPublishedAt);
		logBuff.append(",mCount: " + mCount);
		logBuff.append(",mShareUrl: " + mShareUrl);
		logBuff.append(",mNewMark:" + mNewMark);

		return logBuff.toString();
	}

}
