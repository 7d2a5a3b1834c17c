/*
 * Identifies one topic detail page by category and topic id and can hold its loaded detail data,
 * which this class only stores. compareUri returns 0 for every argument and release only logs.
 */
package com.syvorio.wowsearch.uri.impl;

import android.util.Log;

import com.syvorio.wowsearch.data.TopicDetailData;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

public class TopicDetailUri extends SimpleUri {
	static final String TAG = "TopicDetailUri";
	
	public static final String TOPICDETAIL = "topicdetail";
	private final String mCurrentPageName = "topicdetail";
	
	// 分类
	private String mCategory;
	// 主题ID
	private String mId;
	
	// 主题详情数据
	private TopicDetailData mTopicDetailData;
	
	public TopicDetailUri() {		
	}
			
	public TopicDetailUri(String category, String id) {
		mCategory = category;
		mId = id;
	}
	
	public void setTopicDetailData(TopicDetailData data) {
		mTopicDetailData = data;
	}
	
	/**
	 * Returns the fixed value 4, independent of the instance's fields.
	 */
	@Override
	public int getUpLevelUriIndex() {
		return 4;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public String getId() {
		return mId;
	}
		
	public int compareUri(IUri nextUri) {
		if (nextUri != null && (nextUri instanceof TopicDetailUri)) {
		}

		return 0;
	}
	
	@Override
	public void release() {
		Log.d(TAG, "release");
	}
}
