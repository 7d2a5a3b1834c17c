/*
 * Describes one picture listing page by category, optional sub-category and page number, and keeps
 * a list of loaded pages along with paging counts. compareUri decides whether another PictureUri
 * points at the same page, and release empties the loaded-page list. getHistoryList hands out the
 * live list, so callers fill it directly and see it emptied after release.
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
 * 发现帖图片所在网页的Uri
 */
public class PictureUri extends SimpleUri {
	static final String TAG = "PictureUri";
	
	public static final String PICTURE = "picture";
	private final String mCurrentPageName = "picture";
	
	// 默认分类(默认为全部分类)
	private String mCategory;
	// 子分类
	private String mSubCategory;
	// 子分类名
	private String mSubCategoryName;
	
	/**
	 * Holds PageObject entries that callers add through getHistoryList; no method in this class
	 * adds to it.
	 */
	private List<PageObject> mHistoryList = new ArrayList<PageObject>();

	// 当前页数
	private int mPage = 1;
	// 分页总数目
	private int mTotalCount = 1;
		
	public PictureUri() {
		mCategory = PICTURE;
	}
			
	public PictureUri(String category) {
		mCategory = category;
	}
	
	public PictureUri(String category, String subCategory, String subCategoryName) {
		mCategory = category;
		mSubCategory = subCategory;
		mSubCategoryName = subCategoryName;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public String getSubcategory() {
		return mSubCategory;
	}
	
	public String getSubCategoryName() {
		return mSubCategoryName;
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
	
	public List<PageObject> getHistoryList() {
		return mHistoryList;
	}
		
	public int compareUri(IUri topUri) {
		if (topUri != null && (topUri instanceof PictureUri)) {
			PictureUri preUri = (PictureUri)topUri;
			Log.d(TAG, "pre category:" + preUri.mCategory + "  pre subcategory:" + preUri.mSubCategory);
			Log.d(TAG, "category:" + mCategory + "  subcategory:" + mSubCategory);
			
			// Nulls are replaced in the fields of both objects, not in locals, so one call
			// permanently turns a null category or sub-category into "" on each side.
			if (preUri.mCategory == null) {
				preUri.mCategory = "";
			}
			if (mCategory == null) {
				mCategory = "";
			}
			if (preUri.mSubCategory == null) {
				preUri.mSubCategory = "";
			}
			if (mSubCategory == null) {
				mSubCategory = "";
			}
			// The sub-category name is not compared. Example: this has "picture", null, page 2 and
			// the other has "picture", "", page 2; the null has just become "", all three parts
			// match, and the result is 1.
			if (preUri.mCategory.equals(mCategory) && preUri.mSubCategory.equals(mSubCategory)
					&& preUri.mPage == mPage) {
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

	
	public static class PageObject {
		public String category;
		public String subcategory;
		public int pageNum;
		public DataList pageDataList;
		public List<PromotionInfoItem> adinfoData;
	}
}
