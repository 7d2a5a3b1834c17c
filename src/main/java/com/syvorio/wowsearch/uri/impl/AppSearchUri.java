/*
 * Keeps the state of the search page: the keyword and whether a search should run, a bit mask of
 * sources and content types, and page numbers and counts for the local and network parts. It also
 * holds their result lists, four recommendation lists, and flags for a keyword or type change and
 * for whether the page was already entered or searched. compareUri treats any two search uris as
 * the same uri. mHistoryPageList holds SearchPageContent snapshots with the same fields and is
 * returned by reference from getHistoryPageData.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.service.packsync.NativeAppInfo;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

import java.util.ArrayList;
import java.util.List;

public class AppSearchUri extends SimpleUri {

	static final String TAG = "AppSearchUri";

	/**
	 * Bit flags meant to be OR-ed into mFlag: the low two bits choose local and network sources,
	 * and the next four choose app, game, video and picture content. For example, FLAG_NATIVE |
	 * FLAG_NETWORK | FLAG_APP is 0x01 | 0x02 | 0x04 = 0x07.
	 */
	public static final int FLAG_NATIVE = 0x01;
	public static final int FLAG_NETWORK = 0x02;
	public static final int FLAG_APP = 0x04;
	public static final int FLAG_GAME = 0x08;
	public static final int FLAG_VIDEO = 0x10;
	public static final int FLAG_PICTURE = 0x20;

	private final String mCurrentPageName = "app_search";

	private boolean mIsKeywordChange ;

	private boolean mIsSearchTypeChange;

	/**
	 * Defaults to 0x07, meaning both sources and app content. setFlag replaces the whole mask, so
	 * callers must OR in every bit they want to keep.
	 */
	private int mFlag = AppSearchUri.FLAG_NATIVE | AppSearchUri.FLAG_NETWORK
			| AppSearchUri.FLAG_APP;

	/**
	 * Page numbers and page totals start at 1 and item counts at 0 until results are stored
	 * through the setters, none of which checks its range.
	 */
	private int mTotalPage = 1;

	private int mPageNo = 1;

	private int mNativeCount = 0;

	private int mNetworkCount = 0;

	private int mNativePageCount = 1;

	private List<String> mAppRecommendList;

	private List<String> mGameRecommendList;

	private List<String> mVideoRecommendList;

	private List<String> mPictureRecommendList;

	private boolean mIsCancel  = false;

	private boolean mIsAlreadyIn = false;

	private boolean mIsAlreadySearch = false;

	private List<NativeAppInfo> mNativeItems  = new ArrayList<NativeAppInfo>();

	private DataList mNetworkItems;
	
	private boolean mIsUseStart = false;

	private boolean mSearch;

	private String mSearchKey;
	
	private List<SearchPageContent>  mHistoryPageList = new ArrayList<SearchPageContent>();

	/**
	 * Starts with four empty, non-null recommendation lists; the setters may later replace them
	 * with whatever list the caller passes, including null.
	 */
	public AppSearchUri(boolean search, String searchKey) {
		mAppRecommendList = new ArrayList<String>();
		mGameRecommendList = new ArrayList<String>();
		mVideoRecommendList = new ArrayList<String>();
		mPictureRecommendList = new ArrayList<String>();
		mSearch = search;
		mSearchKey = searchKey;
	}

	public boolean isKeywordChange() {
		return mIsKeywordChange;
	}

	public void setKeywordChange(boolean isKeywordChange) {
		mIsKeywordChange = isKeywordChange;
	}

	public boolean isSearchTypeChange() {
		return mIsSearchTypeChange;
	}

	public void setSearchTypeChange(boolean isSearchTypeChange) {
		mIsSearchTypeChange = isSearchTypeChange;
	}

	public boolean isAlreadyIn() {
		return mIsAlreadyIn;
	}

	public void setAlreadyIn(boolean isAlreadyIn) {
		mIsAlreadyIn = isAlreadyIn;
	}

	public boolean isAlreadySearch() {
		return mIsAlreadySearch;
	}

	public void setUseStart(boolean isUseStart){
		mIsUseStart = isUseStart;
	}
	public boolean isUseStart(){
		return mIsUseStart;
	}
	
	public void setAlreadySearch(boolean isAlreadySearch) {
		mIsAlreadySearch = isAlreadySearch;
	}

	public boolean isSearch() {
		return mSearch;
	}

	public void setSearch(boolean search) {
		mSearch = search;
	}

	public String getSearchKey() {
		return mSearchKey;
	}

	public void setSearchKey(String searchKey) {
		mSearchKey = searchKey;
	}

	public List<String> getAppRecommendList() {
		return mAppRecommendList;
	}

	public void setAppRecommendList(List<String> mAppRecommendList) {
		this.mAppRecommendList = mAppRecommendList;
	}

	public List<String> getGameRecommendList() {
		return mGameRecommendList;
	}

	public void setGameRecommendList(List<String> gameRecommendList) {
		this.mGameRecommendList = gameRecommendList;
	}

	public List<String> getVideoRecommendList() {
		return mVideoRecommendList;
	}

	public void setVideoRecommendList(List<String> mVideoRecommendList) {
		this.mVideoRecommendList = mVideoRecommendList;
	}

	public List<String> getPictureRecommendList() {
		return mPictureRecommendList;
	}

	public void setPictureRecommendList(List<String> mPictureRecommendList) {
		this.mPictureRecommendList = mPictureRecommendList;
	}

	/**
	 * Returns 1 for any AppSearchUri, whatever its keyword or flags, and 0 for null or any other
	 * type; the instanceof test alone already rejects null.
	 */
	@Override
	public int compareUri(IUri topUri) {
		// 同一页面视为同一个uri
		if (topUri != null && topUri instanceof AppSearchUri) {
			return 1;
		}
		return 0;
	}

	/**
	 * Adds no cleanup of its own: the result, recommendation and history lists are left as they
	 * are.
	 */
	@Override
	public void release() {
		super.release();
	}

	public void setFlag(int flag) {
		mFlag = flag;
	}

	public int getFlag() {
		return mFlag;
	}

	public void setPageNo(int pageNo) {
		mPageNo = pageNo;
	}

	public int getPageNo() {
		return mPageNo;
	}

	public void setNativeCount(int nativeCount) {
		mNativeCount = nativeCount;
	}

	public int getNativeCount() {
		return mNativeCount;
	}

	/**
	 * 设置本地搜索的总页数
	 * 
	 * @param totlPageCount 本地搜索总页数
	 */
	public void setTotalNativePageCount(int totlPageCount) {
		mNativePageCount = totlPageCount;
	}

	/**
	 * 获取本地搜索的总页数
	 * 
	 * @return totlPageCount 本地搜索总页数
	 */
	public int getTotalNativePageCount() {
		return mNativePageCount;
	}

	public void setNetworkCount(int networkCount) {
		mNetworkCount = networkCount;
	}

	public int getNetworkCount() {
		return mNetworkCount;
	}

	public void setNativeItems(List<NativeAppInfo> list) {
		mNativeItems  = list;
	}

	public List<NativeAppInfo> getNativeItems() {
		return mNativeItems;
	}

	public void setNetworkItems(DataList list) {
		mNetworkItems = list;
	}

	public DataList getNetworkItems() {
		return mNetworkItems;
	}

	public int getTotalPage() {
		return mTotalPage;
	}

	public void setTotalPage(int totalPage) {
		mTotalPage = totalPage;
	}
	
	/**
	 * 返回历史数据
	 */
	public List<SearchPageContent> getHistoryPageData(){
		// Returns the live list, not a copy, so entries a caller adds stay in this uri; it starts
		// empty.
		return mHistoryPageList;
	}
	
	/**
	 * Snapshot of one search page with the same mask, page, counts, results and recommendation
	 * lists as the outer fields. Its fields are public and it has no copying logic, so whoever
	 * fills it decides whether lists are shared or copied.
	 */
	public static class SearchPageContent {
		public int mFlag;
		public int mPageNo;
		public int mNativeCount;
		public int mNetworkCount;
		public List<NativeAppInfo> mNativeItems;
		public DataList mNetworkItems;

		public List<String> mAppRecommendList;
		public List<String> mGameRecommendList;
		public List<String> mVideoRecommendList;
		public List<String> mPictureRecommendList;
	}

}
