/*
 * A picture entry that adds a list of sources to the shared fields, each parsed by SourcesItem,
 * and logs its full state after every load.
 */
package com.syvorio.wowsearch.data.letou;

import android.util.Log;

import com.syvorio.wowsearch.data.SourcesItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LtPictureItem extends LtDataItemBase {
	private static final String TAG = "LtImageItem";
	private static final String TAG_SOURCES = "sources";
	private List<SourcesItem> mSources;
	
	public List<SourcesItem> getSources() {
		return mSources;
	}
	
	@Override
	public void load(JSONObject jsonObject) {
		super.load(jsonObject);
		SourcesItem item;
		try {
			// getJSONArray throws when "sources" is missing or is not an array, so that case goes
			// to the catch and mSources stays null.
			JSONArray data = jsonObject.getJSONArray(TAG_SOURCES);
			// Only a non-empty array creates the list; an empty one also leaves mSources null.
			if (data != null && data.length() > 0) {
				mSources = new ArrayList<SourcesItem>();
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					item = new SourcesItem();
					item.load(obj);
					mSources.add(item);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		
		Log.d(TAG, toString());
	}
	
	@Override
	public String toString() {
		// This starts from the base dump, so load must have run before it is called.
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(",sources:"+mSources);
		return sb.toString();
	}
}
