/*
 * Describes one software or game listing page by category, sub-category id and requested page
 * number, and holds the list of loaded pages plus the total item count. compareUri reports 1 only
 * when another SoftOrGameUri shares category, sub-category id and page number, and release empties
 * the page list. getData returns the live list, so callers add PageContent entries to it directly.
 */
package com.syvorio.wowsearch.uri.impl;

import android.util.Log;

import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.PromotionInfoItem;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

import java.util.ArrayList;
import java.util.List;

public class SoftOrGameUri extends SimpleUri {
	static final String TAG = "SoftOrGameUri";
	
	/**
	 * Category values offered by this class; the constructors accept any string and do not check
	 * it against them.
	 */
	public static final String SOFT = "soft";
	public static final String GAME = "game";
	private final String mCurrentPageName = "soft_or_game";
	
	// 分类
	private String mCategory;
	// 子分类
	private String mSubcategoryId;
	// 子分类名
	private String mSubCategoryName;
	
	private List<PageContent> mPageList = new ArrayList<PageContent>();
	
	// 当前页数
	private int mPageNo = 1;
	// 总页数
	private int mPages = 0;
	// 分页总数据条数
	private int mTotalCount = 1;
		
	/**
	 * Only the category is set; sub-category id and name stay null, and compareUri later turns a
	 * null id into "".
	 */
	public SoftOrGameUri(String category) {
		mCategory = category;
	}
	
	public SoftOrGameUri(String category, String subcategoryId, String subCategory) {
		mCategory = category;
		mSubcategoryId = subcategoryId;
		mSubCategoryName = subCategory;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public String getSubcategoryId() {
		return mSubcategoryId;
	}
	
	public String getSubCategoryName() {
		return mSubCategoryName;
	}
	
	public List<PageContent> getData() {
		return mPageList;
	}
	
	public int getPageNo() {
		return mPageNo;
	}
	
	/**
	 * 设置分页总的数据条数
	 * @param totalCount
	 * void
	 */
	public void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
	}
		
	/**
	 * 获取分页总的数据条数
	 * @return int
	 */
	public int getTotalCount() {
		return mTotalCount;
	}
	
	/**
	 * 设置当前请求页数
	 * @param pageNo
	 * void
	 */
	public void setPageNo(int pageNo) {
		mPageNo = pageNo;
	}
			
	public int compareUri(IUri topUri) {
		if (topUri != null && (topUri instanceof SoftOrGameUri)) {
			SoftOrGameUri preUri = (SoftOrGameUri)topUri;
			Log.d(TAG, "pre category:" + preUri.mCategory + "  pre subcategory:" + preUri.mSubcategoryId);
			Log.d(TAG, "category:" + mCategory + "  subcategory:" + mSubcategoryId);
			
			// Both objects' fields are overwritten, so after the call a null category or id also
			// reads as "" through the getters.
			if (preUri.mCategory == null) {
				preUri.mCategory = "";
			}
			if (mCategory == null) {
				mCategory = "";
			}
			
			if (preUri.mSubcategoryId == null) {
				preUri.mSubcategoryId = "";
			}
			if (mSubcategoryId == null) {
				mSubcategoryId = "";
			}
			// The sub-category name plays no part. Example: categories "game", ids "12" and "12",
			// pages 3 and 4 give 0 because the pages differ.
			if (preUri.mCategory.equals(mCategory) && preUri.mSubcategoryId.equals(mSubcategoryId)
					&& preUri.mPageNo == mPageNo) {
				return 1;
			}
		}

		return 0;
	}

	@Override
	public void release() {
		Log.d(TAG, "release");
		if (mPageList != null) {
			mPageList.clear();
		}
	}

	
	public static class PageContent {
		public String mCategory;
		public String mSubCategoryId;
		public int mPageNo;
		public DataList mDataList;
		public List<PromotionInfoItem> mAdData;
	}
}
