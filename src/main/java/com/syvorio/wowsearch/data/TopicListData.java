/*
 * Parses a page of topics. Each object in the "data" array becomes a TopicItem, and the total
 * count comes from extra.total. The list stays null when the array is missing or empty. A null
 * response leaves both values untouched.
 */
package com.syvorio.wowsearch.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListData {

	private static final String TAG_DATA = "data";
	private static final String TAG_EXTRA = "extra";
	private static final String TAG_TOTAL = "total";
	
	private List<TopicItem> mTopicList = null;
	private int mTotalCount = 0;
	
	public List<TopicItem> getTopicList() {
		return mTopicList;
	}
	
	public int getTotalCount() {
		return mTotalCount;
	}
	
	void load(JSONObject response) {
		if (null != response) {
			try {
				JSONArray topicArr = response.optJSONArray(TAG_DATA);
				if (null != topicArr && topicArr.length() > 0) {
					mTopicList = new ArrayList<TopicItem>();
					for (int i = 0; i < topicArr.length(); i++) {
						TopicItem topic = new TopicItem();
						JSONObject topicObj = topicArr.getJSONObject(i);
						topic.load(topicObj);
						mTopicList.add(topic);
					}
				}
				
				JSONObject extra = response.optJSONObject(TAG_EXTRA);
				// The total is read separately from the array, so it can differ from the size of
				// getTopicList; it is 0 when extra or total is missing.
				mTotalCount = (null != extra) ? extra.optInt(TAG_TOTAL, 0) : 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
