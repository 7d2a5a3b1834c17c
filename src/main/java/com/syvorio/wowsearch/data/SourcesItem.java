/*
 * Parses one source entry: its id and name, then each object in the "parts" array into a
 * SourcesPartItem, kept in order. getJSONArray throws when parts is missing or is not an array. In
 * that case the exception is printed, mParts stays null, and the id and name already read remain
 * set.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourcesItem {

	private static final String TAG = "SourcesItem";

	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "name";

	private static final String TAG_PARTS = "parts";

	private String mId;
	private String mName;

	private List<SourcesPartItem> mParts;

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void load(JSONObject item) {
		if (item == null) {
			Log.d(TAG, "JSONObject is null !!!");
		} else {
			mId = item.optString(TAG_ID, "");
			mName = item.optString(TAG_NAME, "");
			try {
				JSONArray data = item.getJSONArray(TAG_PARTS);
				if (null != data && data.length() > 0) {
					mParts = new ArrayList<SourcesPartItem>();
					int length = data.length();
					for (int i = 0; i < length; i++) {
						// If element i is not an object, the loop stops there and mParts keeps
						// only the parts before i.
						JSONObject obj = data.getJSONObject(i);
						SourcesPartItem sourcesPartItem = new SourcesPartItem();
						sourcesPartItem.load(obj);
						mParts.add(sourcesPartItem);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs after every non-null load, whether or not the parts were read.
			Log.d(TAG,toString());
		}
	}

	@Override
	public String toString() {
		return "id:" + mId + ",name:" + mName + ",parts:" + mParts;
	}

}
