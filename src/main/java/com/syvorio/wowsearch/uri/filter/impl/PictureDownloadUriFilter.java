/*
 * Opens a download page for a picture carried by a PictureDownloadUri. onStart shows loading,
 * installs a listener that ignores page events and runs LoadingTask, which after a short pause
 * reads the picture item, its sources and its part list from the URI. onPostExecute posts
 * MSG_EMPTY when there is no part list and MSG_FINISH otherwise. The handler then builds a
 * VideoDownloadPageView for category "picture", turns off both paging directions and adds the
 * view. onStop cancels the task and dismisses whichever of the view's two popups is showing.
 */
package com.syvorio.wowsearch.uri.filter.impl;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.data.SourcesItem;
import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.data.letou.LtPictureItem;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.PictureDownloadUri;
import com.syvorio.wowsearch.view.VideoDownloadPageView;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.List;

public class PictureDownloadUriFilter extends SimpleUriFilter{
	static final String TAG = "VideoDownloadUriFilter";
	private static final int MSG_FINISH = 1;
	private static final int MSG_CANCEL = 2;
	private static final int MSG_EMPTY = 3;
	private static final int MSG_LOADING = 4;

	private LoadingTask mLoadingTask;
	private PictureDownloadUri mUri;
	private LtPictureItem mLtPictureItem;
	private WowSearchMainProxy mProxy;
	private VideoDownloadPageView mPictureDownloadPageView;
	/**
	 * Parts read from the URI; null leads to the no-data screen, otherwise its size becomes
	 * mTotalCount.
	 */
	private List<SourcesPartItem> mAllPicPartItems;
	/**
	 * Sources of the picture item, set only when the URI holds an item.
	 */
	private List<SourcesItem> mMoreUrList;
	private int mTotalCount;

	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_FINISH:
				// The view receives the item, its sources, all parts and their count; the call
				// also passes null and 0 for two further arguments.
				mPictureDownloadPageView = new VideoDownloadPageView
						(mProxy.getContext(), "picture", mLtPictureItem,
								mMoreUrList, mAllPicPartItems, null, mTotalCount,
								0, mProxy,mUri);
				// All parts are handed over at once, so both paging directions are off and the
				// listener ignores every page event.
				mProxy.setCanLoadNextPage(false);
				mProxy.setCanLoadPrePage(false);
				mProxy.setPageLoadListener(new SlideView.IPageLoadListener(){

					@Override
					public void onLoadThumb() {	}
					@Override
					public void onLoadPrePage() { }
					@Override
					public void onLoadNextPage() { }
					
				});
				if (mPictureDownloadPageView != null) {
					mProxy.addDynamicViewWithRightInAnimation(mPictureDownloadPageView);
				} 
				break;
			case MSG_EMPTY:
				mProxy.showNoData();
				break;
			case MSG_LOADING:
				mProxy.showLoading();
				break;
			}
		}
	};
	
	@Override
	public boolean match(IUri uri, Bundle data) {
		return uri != null && (uri instanceof PictureDownloadUri);
	}
	
	public void onStart(IUri uri, Bundle data, WowSearchMainProxy proxy) {
		super.onStart(uri, data, proxy);
		if(uri != null && (uri instanceof PictureDownloadUri)){
			mUri = (PictureDownloadUri)uri;
			mProxy = proxy;
			mHandler.sendEmptyMessage(MSG_LOADING);
			// Page events are ignored from the start of loading, before the view exists.
			proxy.setPageLoadListener(new SlideView.IPageLoadListener(){

				@Override
				public void onLoadThumb() {}

				@Override
				public void onLoadPrePage() {}

				@Override
				public void onLoadNextPage() {}
			});
			loadPictureDownloadPageData();
		}
	}
	@Override
	public void configChange(Configuration config) {
	}
	
	private void loadPictureDownloadPageData() {
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
	}

	@Override
	public Bundle onStop() {
		super.onStop();
		// A cancelled task skips onPostExecute, so no view is built after stop.
		if(mLoadingTask !=null)
			mLoadingTask.cancel(true);
		if(mPictureDownloadPageView != null){
			// Each popup is checked for null and dismissed only while it is showing.
			if(mPictureDownloadPageView.getSetTimeWindow() != null &&
					mPictureDownloadPageView.getSetTimeWindow().isShowing()){
				mPictureDownloadPageView.getSetTimeWindow().dismiss();
			}
			if(mPictureDownloadPageView.getMoreUrlWindow() != null &&
					mPictureDownloadPageView.getMoreUrlWindow().isShowing()){
				mPictureDownloadPageView.getMoreUrlWindow().dismiss();
			}
		}
		return null;
	}
	
	class LoadingTask extends AsyncTask<Void, Void, Void>{
		private String mCategory;
		@Override
		protected Void doInBackground(Void... params) {
			// The category is used only in the empty-data log message.
			mCategory = "picture";
			if (!isCancelled()) {
				try {
					// Waits 200 ms before reading; an interrupt from cancel(true) is only printed
					// and the reads below still run.
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// All data comes from the URI itself; getLtVideoItem supplies the picture item
				// here.
				mLtPictureItem = mUri.getLtVideoItem();
				if (mLtPictureItem != null) {
					mMoreUrList = mLtPictureItem.getSources();
				}
				mAllPicPartItems = mUri.getPicturePartItems();
				if (mAllPicPartItems != null) {
					mTotalCount = mAllPicPartItems.size();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Only a null list counts as empty; an empty but non-null list still reaches
			// MSG_FINISH with a count of 0.
			if(mAllPicPartItems == null){
				Log.i(TAG, "###" + mCategory + "  load data empty!!!###");
				mHandler.sendEmptyMessage(MSG_EMPTY);
			}else{
				mAllPicPartItems = mAllPicPartItems;
				mTotalCount = mAllPicPartItems.size();
				mHandler.sendEmptyMessage(MSG_FINISH);
			}
		}
	}
}
