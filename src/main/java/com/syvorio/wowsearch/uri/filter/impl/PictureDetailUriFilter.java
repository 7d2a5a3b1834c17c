/*
 * Shows a picture detail page whose source parts are loaded once and then shown page by page.
 * onStart reads the page size and calls start, which either reuses the DetailHistory cached on the
 * PictureDetailUri or runs LoadingTask. That task fetches the detail item and its part list in the
 * background, and in onPostExecute stores the count, page total and a new DetailHistory on the URI
 * before calling start again. With history present, start posts MSG_FINISH, which builds the view
 * and fills it through splitPage. The listener's onLoadNextPage advances the URI's page, re-splits
 * and posts MSG_SETDATA to refresh the view.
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
import com.syvorio.wowsearch.data.letou.LtPictureItem;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.PictureDetailUri;
import com.syvorio.wowsearch.view.PictureDetailPageView;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class PictureDetailUriFilter extends SimpleUriFilter{

	static final String TAG = "PictureDetailUriFilter";
	private static final int MSG_FINISH = 1;
	private static final int MSG_EMPTY = 2;
	private static final int MSG_LOADING = 3;
	private static final int MSG_SETDATA = 4;

	private LoadingTask mLoadingTask;
	private PictureDetailUri mUri;
	private LtPictureItem mPictureItem;
	private WowSearchMainProxy mProxy;
	private PictureDetailPageView mPictureDetailPageView;
	private ListItem mListItem;
	/**
	 * Visible items for the current page; splitPage clears and refills this one list, and the same
	 * object is passed to setData each time.
	 */
	private List<SourcesPartItem> mTmpSourcesPartItems = new ArrayList<SourcesPartItem>();
	/**
	 * Full part list, taken from the URI's DetailHistory in start; splitPage copies items from it
	 * by index.
	 */
	private List<SourcesPartItem> mTotalSourcesPartItems;
	private int mTotalNum;
	/**
	 * Items per page, 18 by default; each onStart overwrites it from an integer resource, and
	 * since it is static every instance uses the last value read.
	 */
	private static int PER_PAGE_ITEMS = 18;

	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_FINISH:
				// Built from the picture item that LoadingTask or an earlier visit stored on the
				// URI.
				mPictureDetailPageView = new PictureDetailPageView(mProxy.getContext(), mUri, mUri.getPictureItem(), mProxy);
				if (mPictureDetailPageView != null) {
					mProxy.addDynamicViewWithRightInAnimation(mPictureDetailPageView);
				} 
				// Split by the URI's current page, so a revisited URI shows the page it had
				// reached.
				splitPage(mUri.getPage());
				mPictureDetailPageView.setData(mTmpSourcesPartItems);
				mPictureDetailPageView.setTotalData(mTotalSourcesPartItems);
				break;
			case MSG_EMPTY:
				mProxy.showNoData();
				break;
			case MSG_LOADING:
				mProxy.showLoading();
				break;
			case MSG_SETDATA:
				if (mPictureDetailPageView != null) {
					mPictureDetailPageView.setData(mTmpSourcesPartItems);
					mPictureDetailPageView.loadIcon();
				} 
				// The same view is added again without animation, scrolled to the bottom, and the
				// page arrow is hidden.
				mProxy.addDynamicViewWithNoAnimation(mPictureDetailPageView);;
				mProxy.scrollDynamicViewToBottom();
				mProxy.hidePageArrow();
				break;
			}
		}
	};
	
	@Override
	public boolean match(IUri uri, Bundle data) {
		return uri != null && (uri instanceof PictureDetailUri);
	}

	@Override
	public void onStart(IUri uri, Bundle data, WowSearchMainProxy proxy) {
		super.onStart(uri, data, proxy);
		if(uri != null && (uri instanceof PictureDetailUri)){
			mProxy = proxy;
			// Read before start so calcTotalPages and splitPage use this size.
			PER_PAGE_ITEMS = proxy.getContext().getResources().getInteger(2131165254);
			mUri = (PictureDetailUri)uri;
			start();
			mProxy.setPageLoadListener(new SlideView.IPageLoadListener(){

				@Override
				public void onLoadThumb() {
					if(mPictureDetailPageView != null)
						mPictureDetailPageView.loadIcon();
				}

				@Override
				public void onLoadPrePage() {
					Log.d(TAG, "pre--------");
				}

				@Override
				public void onLoadNextPage() {
					// Pending thumbnail downloads are stopped before the page changes; splitPage
					// turns next-page loading off once the new page reaches getPages().
					ThumbnailDownloader.getInstance().stopLastDownload();
					mUri.setPage(mUri.getPage() + 1);
					splitPage(mUri.getPage());
					Log.d(TAG, "next--------" + mUri.getPage());
					mHandler.sendEmptyMessage(MSG_SETDATA);	
				}
				
			});
		}
	}

	@Override
	public Bundle onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		// A cancelled AsyncTask does not run onPostExecute, so no MSG_EMPTY or history is produced
		// after stop.
		if(mLoadingTask !=null)
			mLoadingTask.cancel(true);
		ThumbnailDownloader.getInstance().stopLastDownload();
		
		return null;
	}

	@Override
	public void configChange(Configuration config) {
		if (mPictureDetailPageView != null) {
			mPictureDetailPageView.checkOrientation();
		}
	}

	class LoadingTask extends AsyncTask<Void, Void, Void>{
		private List<SourcesPartItem> mListSourcePart;
		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "picturedetail###page loading thread begin###");		
			if (!isCancelled()) {
				// The result is cast to LtPictureItem, so the category is expected to yield
				// picture items.
				mListItem = DataManager.getInstance().getResDetailData(mUri.getCategory(), mUri.getId());
				if (mListItem != null) {
					mPictureItem = (LtPictureItem)mListItem;
					Log.d(TAG, "mPictureItem :" + String.valueOf(mPictureItem));
					mUri.setPictureItem(mPictureItem);
					if (mPictureItem != null
							&& mPictureItem.getSources() != null
							&& DataManager.getInstance() != null) {
						// Parts are fetched only for the item's first source; with no sources
						// mListSourcePart stays null and onPostExecute shows no data.
						mListSourcePart = DataManager.getInstance().getPartsInfosList(mPictureItem.getType(),
								mPictureItem.getId(),
								mPictureItem.getSources().get(0).getId());
					}
					Log.d(TAG, "mListSourcePart : " + mListSourcePart);
				}else {
					Log.d(TAG, "first load failed cause mListItem is null!");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread; a null part list means no data.
			if(mListSourcePart != null ){
				mTotalNum = mListSourcePart.size();
				mUri.setTotalCount(mTotalNum);
				calcTotalPages(mTotalNum);
				// Caching item and parts on the URI lets the next start call, and any later visit,
				// skip reloading.
				PictureDetailUri.DetailHistory dh = new PictureDetailUri.DetailHistory();
				dh.mItem = mPictureItem;
				dh.mSourcList = mListSourcePart;
				mUri.setDetailHistory(dh);
				Log.d(TAG, "####mTotalNum" + mTotalNum + "###page" + mUri.getPages());
				// History is now set, so start posts MSG_FINISH instead of loading again.
				start();
				Log.d(TAG, "###loading data finish###");
			}else{
				mHandler.sendEmptyMessage(MSG_EMPTY);
				Log.d(TAG, "###loading data empty !!!###");
			}
		}
	}
	
	private void loadDataTask()
	{
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();		
	}
	private void start()
	{
		// A history with a non-null item counts as already loaded.
		PictureDetailUri.DetailHistory dh = mUri.getDetailHistory();
		if(dh != null && dh.mItem !=null){
			mTotalSourcesPartItems = dh.mSourcList;
			mHandler.sendEmptyMessage(MSG_FINISH);
		}
		else{
			mHandler.sendEmptyMessage(MSG_LOADING);
			loadDataTask();
		}	
	}
	
	private void splitPage(int page)
	{
		// Each page keeps every earlier item, from index 0 to its end: with 40 items and 18 per
		// page, page 1 takes items 0 to 17, page 2 takes 0 to 35, and page 3, the last, takes all
		// 40 and turns next-page loading off.
		int totalCount = mUri.getTotalCount();
		int totalPage = mUri.getPages();
		if (mTmpSourcesPartItems != null && mTmpSourcesPartItems.size() > 0) {
			mTmpSourcesPartItems.clear();
		}
		if(page == 1)
		{
			// With fewer items than one page, all are added and the next-page flag is left as it
			// was.
			if(totalCount < PER_PAGE_ITEMS){
				for(int i = 0; i < totalCount; i++){
					mTmpSourcesPartItems.add(mTotalSourcesPartItems.get(i));
				}
			}else {
				for(int i = 0; i < PER_PAGE_ITEMS; i++ ){
					mTmpSourcesPartItems.add(mTotalSourcesPartItems.get(i));
				}
				mProxy.setCanLoadNextPage(true);
			}
		}else if(page > 1){
			int start = 0;
			int end = totalCount;
			if(page < totalPage)
			{
				end = page * PER_PAGE_ITEMS;
				mProxy.setCanLoadNextPage(true);
			}
			else{
				mProxy.setCanLoadNextPage(false);
			}
			for(int i = start; i < end; i ++){
				mTmpSourcesPartItems.add(mTotalSourcesPartItems.get(i));
			}
		}
	}
	private void calcTotalPages(int totalNum)
	{
		// Rounds up: 40 items at 18 per page give 2 with remainder 4, so 3 pages; 36 give exactly
		// 2, and 0 give 0.
		int totalPages = totalNum / PER_PAGE_ITEMS;
		if((totalNum % PER_PAGE_ITEMS) != 0)
			totalPages++;
		
		mUri.setPages(totalPages);
	}
}
