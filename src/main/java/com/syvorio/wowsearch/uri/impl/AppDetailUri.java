/*
 * Carries the state of an app or game detail page, keyed by the category and id given to the only
 * constructor; neither can be changed afterwards. The item arrives either as a list item or as a
 * search result item. The object also caches the screenshot urls, the demo and video-frame urls,
 * the comment list and a comment page that starts at 1, plus two flags recording whether a comment
 * or a rating was submitted. getUpLevelUriIndex picks the parent level from the category,
 * compareUri never reports a match, and release keeps every cached value.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.data.Comments;
import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

import java.util.List;

public class AppDetailUri extends SimpleUri {
	private final String mCurrentPageName = "app_detail";

	//游戏详情(通过列表页进入)
	private ThumbAdapterListItem mListItem; 
	
	//游戏详情(通过搜索页进入)
	private LtGameOrSoftItem mGameOrSoftItem;

	//软件介绍(动画)的url
	private String mDemoUrl;

	//游戏类型(app 或者 game)
	private String mCategory; 
	
	//当前ID
	private String mCurrentId; 
	
	//当前页浏览的comment页数
	private int mCurrentPage = 1; 

	//保存最初的list。即从区分category和id来查详情之前的
	private DataList mDataList;
	
	//截图的url
	private List<String> mScreenShotUrls;
	
	//保存选择的游戏默认的视频截屏
	private String mDemoVideoSsUrl;

	//判断评论是否提交成功
	private boolean isCommentSubmit = false;
	
	//判断打分是否提交成功
	private boolean isRatingBarSubmit = false;
	
	//评论列表
	private List<Comments> mCommentList;
	
	public AppDetailUri(String category, String currentId) {
		mCategory = category;
		mCurrentId = currentId;
	}

	/**
	 * Returns 1 only when the category is exactly "game" and 0 for any other value, e.g. "app"
	 * gives 0. equals is called on the literal, so a null category also gives 0 instead of
	 * throwing.
	 */
	@Override
	public int getUpLevelUriIndex() {
		if("game".equals(mCategory)){
			return 1;
		}
		return 0;
	}
	
	public ThumbAdapterListItem getItem() {
		return mListItem;
	}

	public void setItem(ThumbAdapterListItem item) {
		mListItem = item;
	}

	public String getDemoUrl() {
		return mDemoUrl;
	}

	public void setDemoUrl(String url) {
		mDemoUrl = url;
	}

	public String getCategory() {
		return mCategory;
	}

	public String getCurrentId() {
		return mCurrentId;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	@Override
	public int compareUri(IUri nextUri) {
		return 0;
	}

	@Override
	public void release() {

	}

	public LtGameOrSoftItem getGameOrSoftItem() {
		return mGameOrSoftItem;
	}

	public void setGameOrSoftItem(LtGameOrSoftItem gameOrSoftItem) {
		mGameOrSoftItem = gameOrSoftItem;
	}

	public void setDataList(DataList items) {
		mDataList = items;
	}
	public List<String> getScreenShotUrls(){
		return mScreenShotUrls;
	}
	public void setScreenShots(List<String> screenShots){
		mScreenShotUrls = screenShots;
	}
	public void setCommentList(List<Comments> comments){
		mCommentList = comments;
	}
	public String getDemoVideoSsUrl(){
		return mDemoVideoSsUrl;
	}
	public void setDemoVideoSsUrl(String demoVideoSsUrl){
		mDemoVideoSsUrl = demoVideoSsUrl;
	}
	/**
	 * Both submit flags start false and change only through their setters, so a new detail uri
	 * always begins as not yet submitted.
	 */
	public boolean getCommentSubmit(){
		return isCommentSubmit;
	}
	public void setCommentSubmit(boolean isCommentSubmit){
		this.isCommentSubmit = isCommentSubmit;
	}
	public boolean getRatingBarSubmit(){
		return isRatingBarSubmit;
	}
	public void setRatingBarSubmit(boolean isRatingBarSubmit){
		this.isRatingBarSubmit = isRatingBarSubmit;
	}
}
