/*
 * Holds the state of one online video detail page: the selected item plus the episode link data
 * used for paging. The link lists are stored in ascending and descending form side by side, and
 * the per-page item lists likewise; each list is set on its own, and nothing here derives one from
 * another. compareUri always returns 0 and release does nothing, so none of these references is
 * cleared by this class.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;
import com.syvorio.wowsearch.view.PictureDetailPageView;

import java.util.List;

/**
 * 在线视频详情播放的Uri
 */
public class VideoDetailUri extends SimpleUri {
	public static final String VIDEODETAIL = "video_detail";
	
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private PictureDetailPageView.SubscribeItem mItem = null;
	//总的集数，用于分页模式
	private int mTotalNum = 0;			
	//某网站的某个剧集下面所有的链接列表数据(有多条同一个网址下面的)
	private List<List<SourcesPartItem>> mAllMoreUrlDataList;
	//某网站的某个剧集下面所有的链接列表数据都降序过(有多条同一个网址下面的)
	private List<List<SourcesPartItem>> mAllMoreUrlDataListDesc;
	//列出当前网址，用于标题位置显示
	private List<String> mMoreUrlStrList;
	/**
	 * mPage and mPages both start at 1, so a fresh instance reads as page 1 of 1 until setPage and
	 * setPages are called.
	 */
	private int mPage = 1;
	private int mPages = 1;
	//某网站的下面所有的链接列表需要显示的数据,为了分页
	private List<SourcesPartItem> mShowItemsPerPage;
	//某网站的下面所有的链接列表需要显示的数据,为了分页
	private List<SourcesPartItem> mShowItemsPerPageDesc;
		
	public VideoDetailUri(PictureDetailPageView.SubscribeItem item) {
		mItem = item;
	}
	
	/**
	 * Returns the fixed value 2, independent of any field.
	 */
	@Override
	public int getUpLevelUriIndex() {
		return 2;
	}
	
	public PictureDetailPageView.SubscribeItem getItem() {
		return mItem;
	}
			
	public int compareUri(IUri nextUri) {
		if (nextUri != null && (nextUri instanceof VideoDetailUri)) {
		}

		return 0;
	}
	
	public void release() {
	}
	
	public void setTotalNum(int num) {
		mTotalNum = num;
	}
	public int getTotalNum() {
		return mTotalNum;
	}

	/**
	 * Stores the reference as given, so later changes to the caller's list show through
	 * getAllMoreUrlDataList.
	 */
	public void setAllMoreUrlDataList(List<List<SourcesPartItem>> item) {
		mAllMoreUrlDataList = item;
	}
	public List<List<SourcesPartItem>> getAllMoreUrlDataList() {
		return mAllMoreUrlDataList;
	}

	public void setAllMoreUrlDataListDesc(List<List<SourcesPartItem>> item) {
		mAllMoreUrlDataListDesc = item;
	}
	public List<List<SourcesPartItem>> getAllMoreUrlDataListDesc() {
		return mAllMoreUrlDataListDesc;
	}
	
	public void setMoreUrlStrList(List<String> item) {
		mMoreUrlStrList = item;
	}
	public List<String> getMoreUrlStrList() {
		return mMoreUrlStrList;
	}

	public void setPage(int item) {
		mPage = item;
	}
	public int getPage() {
		return mPage;
	}
	public void setPages(int item) {
		mPages = item;
	}
	public int getPages() {
		return mPages;
	}
	
	public void setItemListPerWebSiteDesc(List<SourcesPartItem> item) {
		mShowItemsPerPageDesc = item;
	}
	public List<SourcesPartItem> getItemListPerWebSiteDesc() {
		return mShowItemsPerPageDesc;
	}
	
	public void setItemListPerWebSite(List<SourcesPartItem> item) {
		mShowItemsPerPage = item;
	}
	public List<SourcesPartItem> getItemListPerWebSite() {
		return mShowItemsPerPage;
	}
}
