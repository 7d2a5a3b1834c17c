/*
 * Holds the home page's promotion list and page data. Any two home uris count as the same uri, and
 * the page reports no parent level.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.data.HomePageData;
import com.syvorio.wowsearch.data.PromotionInfoItem;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

import java.util.List;

public class HomeViewUri extends SimpleUri {
	private final String mCurrentPageName = "home";
	
	private List<PromotionInfoItem> mAdInfoData;
	private HomePageData mHomePageData;

	public void setADInfoData(List<PromotionInfoItem> adData) {
		mAdInfoData = adData;
	}
	public List<PromotionInfoItem> getAdInfoData(){
		return mAdInfoData;
	}

	public void setHomePageData(HomePageData hpData) {
		mHomePageData = hpData;
	}
	public HomePageData getHomePageData(){
		return mHomePageData;
	}

	@Override
	public int compareUri(IUri topUri) {
		//同一个页面视为同一个uri
		if(topUri!=null&&topUri instanceof HomeViewUri)return 1;
		return 0;
	}
	
	/**
	 * Releases the page data through its own release and empties the promotion list in place;
	 * either field may still be null if it was never set, hence the checks.
	 */
	@Override
	public void release() {
		if(mHomePageData!=null)mHomePageData.release();
		if(mAdInfoData!=null)mAdInfoData.clear();
	}
	/**
	 * -2 differs from the 0, 1 and 3 that other uris in this package return.
	 */
	@Override
	public int getUpLevelUriIndex() {
		return -2; //不关联上一级
	}

}
