/*
 * Holds one promotion entry parsed from a JSON object. load copies the img, type, name and new
 * fields, and builds a nested ClickAction when an action object is present. Before load runs, or
 * when it is given null, the strings stay null and the new mark stays -1. After a non-null load,
 * missing string keys read as empty strings.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import org.json.JSONObject;

public class PromotionInfoItem {
	
	private static final String TAG = "wowSearch:PromotionInfoItem";
	
	private static final String TAG_IMG = "img";
	private static final String TAG_TYPE = "type";
	private static final String TAG_NAME = "name";
	private static final String TAG_NEW = "new";
	private static final String TAG_ACTION = "action";
	
	/**
	 * Possible values of the "new" field. load falls back to -1 when the key is absent or not a
	 * number, which matches none of these.
	 */
	public static final int MARK_NEW_DEFAULT = 0;
	public static final int MARK_NEW_SELF_ADD = 1;
	public static final int MARK_NEW_CONTENT_ADD = 2;
	
	private String mImgUrl = null;
	private String mType = null;
	private String mName = null;
	private int mNewMark = -1;
	private ClickAction mClickAction = null;
	
	public String getImgUrl() {
		return mImgUrl;
	}
	
	public String getType() {
		return mType;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getNewMark() {
		return mNewMark;
	}
	
	public ClickAction getClickAction() {
		return mClickAction;
	}
	
	public void load(JSONObject item) {
		if (item == null) {
			Log.d(TAG, "JSONObject is null !!!");
		} else {
			mImgUrl = item.optString(TAG_IMG, "");
			mType = item.optString(TAG_TYPE, "");
			mName = item.optString(TAG_NAME, "");
			mNewMark = item.optInt(TAG_NEW, -1);
			
			// mClickAction stays null when the action key is missing or is not an object, so
			// callers of getClickAction must check for null.
			JSONObject itemAction = item.optJSONObject(TAG_ACTION);
			if (itemAction != null) {
				mClickAction = new ClickAction();
				mClickAction.load(itemAction);
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuffer logBuff = new StringBuffer();
		
		logBuff.append("mImgUrl: " + mImgUrl);
		logBuff.append("mType: " + mType);
		logBuff.append("mName: " + mName);
		logBuff.append("mNewMark: " + mNewMark);
		logBuff.append("mClickAction: " + mClickAction);
		
		return logBuff.toString();
	}
}
