/*
 * Opens a video detail page for a VideoDetailUri. onStart shows a loading view and starts a
 * background task that fetches the item's details and, for each source site, its part list in two
 * orders. The task's onPostExecute publishes those lists to the filter's fields and to mUri, then
 * posts a finish message, and the main-thread handler builds the page view and fills it one page
 * at a time. Paging, sorting and switching source site each post a handler message that rebuilds
 * mShowItemsPerPage from the current list. onStop sets a flag that makes the handler drop every
 * message, and it cancels the task.
 */
package com.syvorio.wowsearch.uri.filter.impl;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.SourcesItem;
import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.data.letou.LtVideoItem;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.view.VideoDetailPageView;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class VideoDetailUriFilter extends SimpleUriFilter{
	static final String TAG = "WowSearch::VideoDetailUriFilter";
	/**
	 * Message codes handled by mHandler; each is ignored once onStop has set mIsStop.
	 */
	private static final int MSG_LOADING			= 1;
	private static final int MSG_FINISH				= 2;
	private static final int MSG_EMPTY				= 3;
	private static final int MSG_CANCEL				= 4;
	private static final int MSG_REFRESH_VIDEO_ITEMS		= 5;
	private static final int MSG_SORT_VIDEO_ITEMS		= 6;
    /**
     * Page size read from an integer resource in onStart. It is static, so the value last read is
     * shared by all instances, and loadShowItems needs onStart to have run first.
     */
    private static  int SHOW_ITEMS_PER_PAGE;
	private WowSearchMainProxy mProxy;
	private LoadingTask mLoadingTask;
	private VideoDetailUri mUri;
	private boolean mIsStop;
	private VideoDetailPageView mContentView;
	private ListItem mListItem;
	private LtVideoItem mVideoItem;
    /**
     * Parts of the site currently shown, in the order fetched with flag 1;
     * mAllVideoItemsPerWebSiteDesc holds the same site's parts fetched with flag 0.
     */
    private List<SourcesPartItem> mAllVideoItemsPerWebSite = new ArrayList<SourcesPartItem>();
    private List<SourcesPartItem> mAllVideoItemsPerWebSiteDesc = new ArrayList<SourcesPartItem>();
    private List<SourcesItem> mMoreUrlList = new ArrayList<SourcesItem>();
    private List<String> mMoreUrlStrList = new ArrayList<String>();
    /**
     * One entry per usable source site, index-aligned with mMoreUrlStrList and with the Desc list,
     * so index 0 is the site shown first.
     */
    private List<List<SourcesPartItem>> mAllMoreUrlDataList = new ArrayList<List<SourcesPartItem>>();
    private List<List<SourcesPartItem>> mAllMoreUrlDataListDesc = new ArrayList<List<SourcesPartItem>>();
    /**
     * Items handed to the view; each loadShowItems call clears and refills it, so the view
     * receives the same list object each time.
     */
    private List<SourcesPartItem> mShowItemsPerPage = new ArrayList<SourcesPartItem>();
    private int mTotalNum;
	@Override
	public boolean match(IUri uri, Bundle bundle) {
		return (uri != null && uri instanceof VideoDetailUri);
	}

	@Override
	public void onStart(final IUri uri, Bundle bundle, WowSearchMainProxy proxy) {
		super.onStart(uri, bundle, proxy);
		if((uri != null) && (uri instanceof VideoDetailUri)){
			// Reset so the handler accepts messages again after an earlier stop.
			mIsStop = false;
			// display loading view
			mHandler.sendEmptyMessage(MSG_LOADING);
			
			mUri = (VideoDetailUri) uri;
			mProxy = proxy;
			// integer resource: items shown per page
			SHOW_ITEMS_PER_PAGE=mProxy.getContext().getResources()
					.getInteger(2131165283);
			// A next-page request stops the current thumbnail download, advances the page in mUri
			// and posts a refresh; the previous-page hook does nothing.
			mProxy.setPageLoadListener(new SlideView.IPageLoadListener() {
				
				@Override
				public void onLoadPrePage() {
				}

				@Override
				public void onLoadNextPage() {
					ThumbnailDownloader.getInstance().stopLastDownload();
					mUri.setPage(mUri.getPage()+1);
					Log.d("XXX","***********load next page num****"+mUri.getPage());
			    	mHandler.sendEmptyMessage(MSG_REFRESH_VIDEO_ITEMS);
				}
				@Override
				public void onLoadThumb() {
	               // 加载缩略图
					if(mContentView != null){
						mContentView.loadIcon();
					}
				}
				
			});
			// Kept in a field so onStop can cancel it.
			mLoadingTask = new LoadingTask();
			mLoadingTask.execute();
		}
	}
	@Override
	public void configChange(Configuration newConfig) {
		
		if(mContentView!=null){
			mContentView.showView();
		}
		
	}

	 /**
	  * Re-lists the current site in the other order. isDesc true posts arg1 1, which lists
	  * mAllVideoItemsPerWebSite; false posts arg1 2, which lists mAllVideoItemsPerWebSiteDesc. The
	  * page is also advanced before posting.
	  */
	 public void sortVideoList(boolean isDesc){
		 ThumbnailDownloader.getInstance().stopLastDownload();
		 mUri.setPage(mUri.getPage()+1);
		 Log.d("XXX","***********load next page num****"+mUri.getPage());
		 Message message=Message.obtain();
		 if(!isDesc){
			message.arg1=2;
		 }else{
		    message.arg1=1;
		 }
		 message.what=MSG_SORT_VIDEO_ITEMS;
		 mHandler.sendMessage(message);
	 }
    
	@Override
	public Bundle onStop() {
		super.onStop();
		// Set before cancelling, so any message already queued, including one posted by a
		// finishing task, is dropped by the handler.
		mIsStop=true;
		if(mLoadingTask!=null){
			// A task cancelled before it finishes runs onCancelled instead of onPostExecute, so it
			// posts neither the finish nor the empty message.
			mLoadingTask.cancel(true);
		}
		// If the more-urls popup is still open, it is closed and its button background reset, so
		// it does not outlive the page.
		if(mContentView!=null&&
				mContentView.getMoreUrlWindow()!=null&&
				mContentView.getMoreUrlWindow().isShowing()){
			mContentView.getMoreUrlWindow().dismiss();
			// drawable resource: more-urls button background
			mContentView.mBtnMoreUrls.
			setBackgroundResource(2130837589);
		}
		ThumbnailDownloader.getInstance().stopLastDownload();
		return null;
	}
	
	 /**
	  * Runs the fetch off the main thread. Several fields here shadow the filter's fields of the
	  * same name, so the background work fills the task's own lists, and only onPostExecute, on
	  * the main thread, copies them out. mListItem, mVideoItem and mAllVideoItemsPerWebSiteDesc
	  * are not shadowed, so the worker thread writes them directly.
	  */
	 class LoadingTask extends AsyncTask<Void, Void, Void>{
		private String mDbSourceId = null;
		private List<SourcesPartItem> mAllVideoItemsPerWebSite;
		private List<SourcesItem> mMoreUrlList; 
		private List<String> mMoreUrlStrList = new ArrayList<String>();
		private List<List<SourcesPartItem>> mAllMoreUrlDataList = new ArrayList<List<SourcesPartItem>>();
	    private List<List<SourcesPartItem>> mAllMoreUrlDataListDesc = new ArrayList<List<SourcesPartItem>>();

		private String mStr;
		
		@Override
		protected Void doInBackground(Void... params) {
			if(!isCancelled()){
				Log.d(TAG, "1####id--"+mUri.getItem().getThumbId()+"category--"+mUri.getItem().getThumbCategory());
				mListItem = com.syvorio.wowsearch.data.DataManager.getInstance().getResDetailData(mUri.getItem().getThumbCategory(), mUri.getItem().getThumbId());
				if(mListItem!=null){
					mVideoItem = (LtVideoItem) mListItem;
					mMoreUrlList = ((LtVideoItem) mListItem).getSources();
				}
				// Each source site is asked for its parts twice, with flags 1 and 0. A site is
				// kept only if it has a non-empty name and both lists are non-empty, and then its
				// name and both lists are appended at the same index. Example: with sources A (no
				// parts) and B (parts), only B is kept, at index 0.
				if(mVideoItem!=null&&mMoreUrlList!=null&&mMoreUrlList.size()>0){
					for(int i=0;i<mMoreUrlList.size();i++){
						mStr = mMoreUrlList.get(i).getName();
						mAllVideoItemsPerWebSite = com.syvorio.wowsearch.data.DataManager.getInstance().getPartsInfosList(
								mVideoItem.getType(), mVideoItem.getId(),mMoreUrlList.get(i).getId(),1);
						mAllVideoItemsPerWebSiteDesc = com.syvorio.wowsearch.data.DataManager.getInstance().getPartsInfosList(
								mVideoItem.getType(), mVideoItem.getId(),mMoreUrlList.get(i).getId(),0);
						if(mMoreUrlStrList!=null&&mStr!=null&&!mStr.equals("")&&mAllVideoItemsPerWebSite!=null&&
								mAllVideoItemsPerWebSite.size()>0&&mAllVideoItemsPerWebSiteDesc!=null
								&&mAllVideoItemsPerWebSiteDesc.size()>0){
							mMoreUrlStrList.add(mStr);
							mAllMoreUrlDataList.add(mAllVideoItemsPerWebSite);
							mAllMoreUrlDataListDesc.add(mAllVideoItemsPerWebSiteDesc);
						}
					}
				}
				Log.d(TAG, "2####listitem:"+String.valueOf(mListItem)+"mVideoItems"+mAllVideoItemsPerWebSite);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Any empty result posts MSG_EMPTY. Otherwise the first kept site becomes current: its
			// lists, its name as the item's source id and its part count as mTotalNum are all also
			// stored on mUri for the view.
			if(mMoreUrlStrList!=null&&mMoreUrlStrList.size()>0&&mAllMoreUrlDataList!=null
					&&mAllMoreUrlDataList.size()>0&&mAllMoreUrlDataListDesc!=null&&
					mAllMoreUrlDataListDesc.size()>0){  
				VideoDetailUriFilter.this.mAllVideoItemsPerWebSite = mAllMoreUrlDataList.get(0);
				mAllVideoItemsPerWebSiteDesc = mAllMoreUrlDataListDesc.get(0);
				VideoDetailUriFilter.this.mMoreUrlStrList = mMoreUrlStrList;
				mUri.setMoreUrlStrList(mMoreUrlStrList);
				VideoDetailUriFilter.this.mAllMoreUrlDataList = mAllMoreUrlDataList;
				VideoDetailUriFilter.this.mAllMoreUrlDataListDesc = mAllMoreUrlDataListDesc;
				mUri.setAllMoreUrlDataList(mAllMoreUrlDataList);
				mUri.setAllMoreUrlDataListDesc(mAllMoreUrlDataListDesc);
				mTotalNum = mAllMoreUrlDataList.get(0).size();
				mUri.setTotalNum(mTotalNum);
				Log.d("XXX","**********mTotalNum**************"+mTotalNum);
				mUri.getItem().setSourceId(mMoreUrlStrList.get(0));
			    mHandler.sendEmptyMessage(MSG_FINISH);
			}else{
				mHandler.sendEmptyMessage(MSG_EMPTY);
			}
		}
		
	}
	
	 /**
	  * Takes the lists for a newly chosen site from mUri, resets the total, returns to page 1 and
	  * posts a refresh. If either list is null or empty, nothing changes and no message is sent.
	  */
	 public void reloadVideoItemsFromOtherWeb(){
		 mAllVideoItemsPerWebSite = mUri.getItemListPerWebSite();
		 mAllVideoItemsPerWebSiteDesc = mUri.getItemListPerWebSiteDesc();
		 if(mAllVideoItemsPerWebSite!=null&&mAllVideoItemsPerWebSite.size()>0
				 &&mAllVideoItemsPerWebSiteDesc!=null&&mAllVideoItemsPerWebSiteDesc.size()>0){
			 int num = mAllVideoItemsPerWebSite.size();
		     mUri.setTotalNum(num);
	    	 mUri.setPage(1);
		     mHandler.sendEmptyMessage(MSG_REFRESH_VIDEO_ITEMS); 
		 }
	 }
         
		/**
		 * A Handler built with no arguments binds to the Looper of the thread that creates the
		 * filter, so every view and proxy call below runs on that thread.
		 */
		private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			if(!mIsStop){
				switch(msg.what){
				case MSG_LOADING:
					mProxy.showLoading();
					break;
				case MSG_FINISH:
					// The view is created only here, so before the first finish message
					// mContentView is null and the refresh and sort cases skip their view calls.
					mContentView = new VideoDetailPageView(mProxy.getContext(), mUri.getItem(), mVideoItem,mUri,VideoDetailUriFilter.this,mProxy);
					if(mContentView!=null){
					    mProxy.addDynamicViewWithRightInAnimation(mContentView);
					}
					Log.d("XXX","***************first load video items**************");
					loadShowItems(mUri.getPage());
					if(mContentView!=null&&mShowItemsPerPage!=null&&mShowItemsPerPage.size()>0){
						Log.d("XXX","*************first show video items******************");
						mContentView.showVideoItems(mShowItemsPerPage);
					}
					break;
				case MSG_CANCEL:
				case MSG_EMPTY:
					mProxy.showNoData();
					break;
				case MSG_REFRESH_VIDEO_ITEMS:
					Log.d("XXX","***************re load video items**************");
					loadShowItems(mUri.getPage());
					if(mContentView!=null){
						Log.d("XXX","*************re show video items******************");
						mContentView.showVideoItems(mShowItemsPerPage);
						// Re-adds the same view without animation, reloads its thumbnails and
						// scrolls to the bottom, since later pages also show the earlier items.
						mProxy.addDynamicViewWithNoAnimation(mContentView);
						mContentView.loadIcon();
						mProxy.scrollDynamicViewToBottom();
					}
					mProxy.hidePageArrow();
					break;
				case MSG_SORT_VIDEO_ITEMS:
					Log.d("XXX","***************sort re load video items**************");
					if(msg.arg1==1){
						loadShowItems(mUri.getPage(),mAllVideoItemsPerWebSite);
					}else{
						loadShowItems(mUri.getPage(),mAllVideoItemsPerWebSiteDesc);
					}
					if(mContentView!=null){
						Log.d("XXX","*************sort re show video items******************");
						mContentView.showVideoItems(mShowItemsPerPage);
						mProxy.addDynamicViewWithNoAnimation(mContentView);
						mContentView.loadIcon();
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Fills mShowItemsPerPage for a page of the current site and stores the page count in mUri.
	 * Page 1 takes the first page-size items, or all of them if there are fewer. Later pages take
	 * every item from index 0 up to the page end, so the list grows by one page per call. Example:
	 * a page size of 10 and 23 items give 3 pages; page 2 shows items 0 to 19 with next page
	 * allowed, and page 3 shows 0 to 22 with next page disabled.
	 */
	protected void loadShowItems(int pageNumber){
		int beginIndex,endIndex;
		beginIndex=0;
		endIndex=0;
		// This local total, taken from mUri, shadows the field. It bounds page 1 and the last
		// page, while the page count comes from the list size.
		int mTotalNum = mUri.getTotalNum();
		if(mShowItemsPerPage!=null)mShowItemsPerPage.clear();
		if(mAllVideoItemsPerWebSite==null||mAllVideoItemsPerWebSite.size()==0){
			Log.d("XXX","*************mAllVideoItemsPerWebSite is null******************");
			return;
		}else{
			int num;
			// Ceiling division of the list size by the page size.
			if(mAllVideoItemsPerWebSite.size()%SHOW_ITEMS_PER_PAGE==0){
				num=mAllVideoItemsPerWebSite.size()/SHOW_ITEMS_PER_PAGE;
			}else{
				num=(mAllVideoItemsPerWebSite.size()/SHOW_ITEMS_PER_PAGE)+1;
			}
			mUri.setPages(num);
			Log.d("XXX","*************mAllVideoItemsPerWebSite's size******************"+mAllVideoItemsPerWebSite.size());
			if(pageNumber==1){
				if(mTotalNum<SHOW_ITEMS_PER_PAGE){
					for(int i=0;i<mTotalNum;i++){
						mShowItemsPerPage.add(mAllVideoItemsPerWebSite.get(i));
					}
					mProxy.setCanLoadNextPage(false);
				}else{
					for(int i=0;i<SHOW_ITEMS_PER_PAGE;i++){
						mShowItemsPerPage.add(mAllVideoItemsPerWebSite.get(i));
					}
					mProxy.setCanLoadNextPage(true);
				}
		    }else if(pageNumber>1){
		    	int totalPage=mUri.getPages();
		    	Log.d("XXX","*************pageNum******************"+pageNumber);
		    	Log.d("XXX","*************beginIndex******************"+beginIndex);
				Log.d("XXX","*************totalPage******************"+totalPage);
		    	if(pageNumber<totalPage){
					Log.d("XXX","******pageNum is lower than totalPage*************");
					endIndex=pageNumber*SHOW_ITEMS_PER_PAGE;
					mProxy.setCanLoadNextPage(true);
				}else {
					Log.d("XXX","******pageNum is equal to  totalPage*************");
					// On the last page the list runs to the total count from mUri, not to
					// pageNumber times the page size, so it never reads past the end.
					endIndex=mTotalNum;
					mProxy.setCanLoadNextPage(false);
				}
		    	Log.d("XXX","*************endIndex******************"+endIndex);
		    	for(int i=beginIndex;i<endIndex;i++){
		    		mShowItemsPerPage.add(mAllVideoItemsPerWebSite.get(i));
		    	}
		    }
			// Previous-page loading is disabled here, so paging only moves forward.
			mProxy.setCanLoadPrePage(false);
			if(mShowItemsPerPage!=null&&mShowItemsPerPage.size()>0){
			   Log.d("XXX","*************mShowItemsPerPage's size******************"+mShowItemsPerPage.size());
			}else{
		    	Log.d("XXX","*************mShowItemsPerPage  is  null******************");
		    }
        }
	}
	/**
	 * Used by sorting. It ignores paging and lists the first total-count items of the given list,
	 * sets the page count to the page number passed in, and disables both next-page and
	 * previous-page loading.
	 */
	protected void loadShowItems(int pageNumber,List<SourcesPartItem> allVideoItemsPerWebSiteSort){
			int mTotalNum = mUri.getTotalNum();
			if(mShowItemsPerPage!=null)mShowItemsPerPage.clear();
			mUri.setPages(pageNumber);
			if(allVideoItemsPerWebSiteSort==null||allVideoItemsPerWebSiteSort.size()==0){
				Log.d("XXX","*************allVideoItemsPerWebSiteSort is null******************");
				return;
			}else{
				for(int i=0;i<mTotalNum;i++){
					mShowItemsPerPage.add(allVideoItemsPerWebSiteSort.get(i));
				}
				mProxy.setCanLoadNextPage(false);
				mProxy.setCanLoadPrePage(false);
				if(mShowItemsPerPage!=null&&mShowItemsPerPage.size()>0){
				   Log.d("XXX","*************mShowItemsPerPageSort's size******************"+mShowItemsPerPage.size());
				}else{
			    	Log.d("XXX","*************mShowItemsPerPageSort  is  null******************");
			    }
	        }
	}
}
