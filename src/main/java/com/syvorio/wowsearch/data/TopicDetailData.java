/*
 * Parses a topic detail response. Under "data" it reads one topic object, a list of items and a
 * list of related topics. Items are built by LtItemFactory for the type given to the constructor,
 * and each one then loads its own JSON. Each part is optional, and its getter returns null when
 * the matching key is missing or empty. A JSONException from any element is printed and logged,
 * and loading ends with whatever was built up to that point.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import com.syvorio.wowsearch.data.letou.LtDataItemBase;
import com.syvorio.wowsearch.data.letou.LtItemFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetailData {

	private static final String TAG = "WowSearchTopicDetailData";

	private static final String TAG_DATA = "data";
	private static final String TAG_TOPIC = "topic";
	private static final String TAG_ITEMS = "items";
	private static final String TAG_RELATED_TOPICS = "related_topics";

	private TopicItem mTopic = null;
	private List<ListItem> mList = null;
	private List<TopicItem> mRelatedTopics = null;

	private String mType;
	
	public TopicDetailData(String type) {
		this.mType = type;
	}

	public TopicItem getTopic() {
		return mTopic;
	}

	public List<ListItem> getTopicDetail() {
		return mList;
	}

	public List<TopicItem> getRelativeTopics() {
		return mRelatedTopics;
	}

	public void load(JSONObject response) {
		try {
			JSONObject jsonObject = response.optJSONObject(TAG_DATA);
			// An empty data object is treated like a missing one and is only logged.
			if (null != jsonObject && 0 != jsonObject.length()) {
				JSONObject topicObj = jsonObject.optJSONObject(TAG_TOPIC);
				if (null != topicObj && topicObj.length() > 0) {
					mTopic = new TopicItem();
					mTopic.load(topicObj);
				}

				JSONArray dataArray = jsonObject.optJSONArray(TAG_ITEMS);
				if (null != dataArray && dataArray.length() > 0) {
					mList = new ArrayList<ListItem>();
					for (int i = 0; i < dataArray.length(); i++) {
						// A new item is requested for each element. If the factory returns null,
						// the whole load returns here: the item list keeps the elements added
						// before i, and related topics are never read.
						LtDataItemBase item = LtItemFactory.getInstance().getItem(mType);
						if (null == item) {
							Log.d(TAG, "get item ========= null" + i);
							return;
						}
						JSONObject obj = dataArray.getJSONObject(i);
						item.load(obj);
						mList.add(item);
					}
				}

				JSONArray topicArray = jsonObject.optJSONArray(TAG_RELATED_TOPICS);
				if (null != topicArray && topicArray.length() > 0) {
					mRelatedTopics = new ArrayList<TopicItem>();
					// Related topics are plain TopicItem objects, whatever the constructor type.
					for (int i = 0; i < topicArray.length(); i++) {
						JSONObject t = topicArray.getJSONObject(i);
						TopicItem topic = new TopicItem();
						topic.load(t);
						mRelatedTopics.add(topic);
					}
				}
			} else {
				Log.d(TAG, "get json obj data ========= null");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "load fail:" + e.getMessage());
		}
	}
	
	@Override
	public String toString() {
		StringBuffer logBuff = new StringBuffer();
		logBuff.append("WowSearchTopicDetailData:::::");
		logBuff.append(",mList: " + mList);
		logBuff.append(",mTopics: " + mRelatedTopics);
		return logBuff.toString();
	}
	
	

}
