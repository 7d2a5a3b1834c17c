/*
 * Identifies one online video listing page by category, sub-category and page, and also carries
 * two integer indices and a sub-category name that the comparison ignores. It keeps a live list of
 * loaded PageObject entries and a total count that callers fill in. compareUri reports 1 only when
 * another VideoUri has the same category, sub-category and page; release empties the loaded list.
 */
package com.syvorio.wowsearch.uri.impl;

import android.util.Log;

import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.PromotionInfoItem;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线视频所在网页的Uri
 */
public class VideoUri extends SimpleUri {
	private static final String TAG = "VideoUri";
	
	public static final String VIDEO = "video";
	private final String mCurrentPageName = "video";
	
	// 默认分类(默认为全部分类)
	private String mCategory;
	// 子分类
	private String mSubCategory;
	// 子分类名
	private String mSubCategoryName;
	// 一级分类，为乐投网站分类的标识
	private int mFirstIndex;
	// 二级分类，为乐投网站分类的标识
	private int mSecondIndex;
	
	public static class PageObject {
		public String category;
		public String subcategory;
		public int pageNum;
		public DataList pageDataList;
		public List<PromotionInfoItem> adinfoData;
	}
	
	private List<PageObject> mHistoryList = new ArrayList<PageObject>();

	// 当前页数
	private int mPage = 1;
	// 分页总数目
	private int mTotalCount;
	
	public VideoUri() {
		mCategory = VIDEO;
	}
			
	/**
	 * The sub-category stays null and both indices default to 0.
	 */
	public VideoUri(String category) {
		mCategory = category;
	}
	
	public VideoUri(String category, String subCategory, String subCategoryName, int firstIndex, int secondIndex) {
		mCategory = category;
		mSubCategory = subCategory;
		mFirstIndex = firstIndex;
		mSecondIndex = secondIndex;
		mSubCategoryName = subCategoryName;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public String getSubCategory() {
		return mSubCategory;
	}
	
	public String getSubCategoryName() {
		return mSubCategoryName;
	}
	
	public int getFirstIndex() {
		return mFirstIndex;
	}
	
	public int getSecondIndex() {
		return mSecondIndex;
	}
	
	public void setPage(int page) {
		mPage = page;
	}
					
	public int getPage() {
		return mPage;
	}
	
	public void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
	}
		
	public int getTotalCount() {
		return mTotalCount;
	}
	
	public List<PageObject> getHistoryList() {
		return mHistoryList;
	}
		
	public int compareUri(IUri topUri) {
		if (topUri != null && (topUri instanceof VideoUri)) {
			VideoUri preUri = (VideoUri)topUri;
			
			// Nulls are rewritten to "" in the fields of both objects, so getCategory and
			// getSubCategory return "" afterwards.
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
			
			// Example: two instances that both have category "video", sub-category "1" and page 2
			// but different first indices still give 1, because mFirstIndex and mSecondIndex are
			// not compared.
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

}
