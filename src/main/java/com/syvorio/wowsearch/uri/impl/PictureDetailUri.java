/*
 * Holds the state of a picture detail page keyed by category and id, with the loaded item, a
 * current page, a page total and an item count. It also keeps a DetailHistory that pairs an item
 * with its source parts. getUpLevelUriIndex returns 3, compareUri returns 0 for every argument,
 * and release only writes a debug log line.
 */
package com.syvorio.wowsearch.uri.impl;

import android.util.Log;

import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.data.letou.LtPictureItem;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

import java.util.List;

public class PictureDetailUri extends SimpleUri {
	static final String TAG = "PictureDetailUri";
	public static final String PICTUREDETAIL = "picturedetail";
	private final String mCurrentPageName = PICTUREDETAIL;
	private String mCategory;
	private String mId;
	private LtPictureItem mPictureItem;
	private int mPage = 1;
	private int mPages = 1;
	private int mTotalCount = 0;
	/**
	 * Starts as an empty holder rather than null, so getDetailHistory returns an object until
	 * setDetailHistory is passed null.
	 */
	private DetailHistory mDetailHistory = new DetailHistory();//当前的片头历史
	public static class DetailHistory{
		public LtPictureItem mItem;
		public List<SourcesPartItem> mSourcList;
	}
	public PictureDetailUri(){}
	/**
	 * The no-argument constructor leaves category and id null; this one sets both, and neither has
	 * a setter.
	 */
	public PictureDetailUri(String category, String id) {
		super();
		mCategory = category;
		mId = id;
	}
	
	@Override
	public int getUpLevelUriIndex() {
		return 3; //返回到搜索结果
	}
	
	public String getCategory() {
		return mCategory;
	}
	public String getId() {
		return mId;
	}
 
	/**
	 * The page and page total start at 1 and the count at 0; all three setters store values
	 * unchecked.
	 */
	public void setTotalCount(int totalCount){
		mTotalCount = totalCount;
	}
	public int getTotalCount(){
		return mTotalCount;
	}
	
	public LtPictureItem getPictureItem() {
		return mPictureItem;
	}
	public void setPictureItem(LtPictureItem ltVideoItem) {
		mPictureItem = ltVideoItem;
	}

	public void setPage(int page){
		mPage = page;
	}
	public int getPage(){
		return mPage;
	}
	
	public void setPages(int pages){
		mPages = pages;
	}
	public int getPages(){
		return mPages;
	}
	
	public int compareUri(IUri nextUri) {
		if(nextUri != null&&nextUri instanceof PictureDetailUri){
		}
		return 0;
	}
	/**
	 * Only logs; no item or history is cleared.
	 */
	public void release() {
		Log.d(TAG, "release");
	}
	
	public void setDetailHistory(DetailHistory dh){
		mDetailHistory = dh;
	}
	public DetailHistory getDetailHistory(){
		return mDetailHistory;
	}
}
