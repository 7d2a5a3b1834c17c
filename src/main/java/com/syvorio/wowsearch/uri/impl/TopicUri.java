/*
 * Identifies one topic listing page; both constructors fix the category to "topic", and the
 * sub-category defaults to "soft". It tracks the current page and total count and keeps a live
 * list of loaded pages, each a PageContent holding one page's topics. compareUri matches another
 * TopicUri on category, sub-category and page; release empties the page list.
 */
package com.syvorio.wowsearch.uri.impl;

import android.util.Log;

import com.syvorio.wowsearch.data.TopicItem;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

import java.util.ArrayList;
import java.util.List;

public class TopicUri extends SimpleUri {
	static final String TAG = "TopicUri";
	
	public static final String TOPIC = "topic";
	private final String mCurrentPageName = "topic";
	
	// 分类(默认为topic)
	private String mCategory;
	// 子分类
	private String mSubCategory;
	
	private List<PageContent> mHistoryList = new ArrayList<PageContent>();
	// 当前页数
	private int mPage = 1;
	// 分页总数目
	private int mTotalCount = 0;
			
	public TopicUri() {
		mCategory = TOPIC;
		mSubCategory = "soft";
	}
			
	/**
	 * Null is accepted here; compareUri later turns a null sub-category into "".
	 */
	public TopicUri(String subCategory) {
		mCategory = TOPIC;
		mSubCategory = subCategory;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public String getSubCategory() {
		return mSubCategory;
	}
	
	public List<PageContent> getHistoryList() {
		return mHistoryList;
	}
		
	/**
	 * 获取当前页数
	 * @return int
	 */
	public int getPage() {
		return mPage;
	}
	
	/**
	 * 设置分页总数目
	 * @param totalCount
	 * void
	 */
	public void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
	}
		
	/**
	 * 获取分页总数目
	 * @return int
	 */
	public int getTotalCount() {
		return mTotalCount;
	}

	/**
	 * 设置当前页数
	 * @param page
	 * void
	 */
	public void setPage(int page) {
		mPage = page;
	}
		
	/**
	 * Like the other list Uris, category, sub-category and page are compared. Nulls become "" on
	 * both objects.
	 */
	public int compareUri(IUri topUri) {
		if (topUri != null && (topUri instanceof TopicUri)) {
			TopicUri preUri = (TopicUri)topUri;
			if (mCategory == null) {
				mCategory = "";
			}
			if (preUri.mCategory == null) {
				preUri.mCategory = "";
			}
			if (mSubCategory == null) {
				mSubCategory = "";
			}
			if (preUri.mSubCategory == null) {
				preUri.mSubCategory = "";
			}
			
			// Example: two instances built with TopicUri("soft"), one left at page 1 and one moved
			// to page 2 by setPage, give 0; once both are set to page 2 the result is 1.
			if (mCategory.equals(preUri.mCategory) && mSubCategory.equals(preUri.mSubCategory)
					&& mPage == preUri.mPage) {
				return 1;
			}
		}

		return 0;
	}

	@Override
	public void release() {
		Log.d(TAG, "release");
		if (mHistoryList != null) {
			mHistoryList.clear();
		}
	}

	
	public static class PageContent {
		public String mCategory;
		public String mSubCategory;
		public int mPage;
		public List<TopicItem> mTopicList;
	}
}
