/*
 * Shows a video category as a series of pages and caches each loaded page as a PageObject in the
 * uri's history list. start() looks up the uri's current page in that history and shows it; if the
 * page is missing, LoadDataTask fetches it, stores it and calls start() again. When every
 * thumbnail of a shown page has downloaded, preloadNextPage runs PreloadTask for the following
 * page, which queues that page's thumbnails for download. Slide callbacks change the uri's page
 * and call start(), and mCanLoadData blocks them while a load is in progress. Both onStop and
 * onDestory cancel the tasks, stop thumbnail downloads and clear the history.
 */
package com.syvorio.wowsearch.uri.filter.impl;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.PromotionInfoItem;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.VideoUri;
import com.syvorio.wowsearch.view.VideoPageView;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class VideoUriFilter extends SimpleUriFilter {
	static final String TAG = "VideoUriFilter";

	private WowSearchMainProxy mProxy;
	/**
	 * Cleared by start() and LoadDataTask; set again only by the handler's MSG_FINISH and
	 * MSG_EMPTY cases.
	 */
	private boolean mCanLoadData;
	private VideoUri mUri;
	private LoadDataTask mLoadDataTask;
	private PreloadTask mPreloadTask;
	private int mTotalCount;
	private VideoPageView mVideoPageView;
	private static final int FIRST_INDEX = 0;
	/**
	 * Copied from the uri in onStart and passed unchanged to every setData call.
	 */
	private int mFirstIndex;
	private int mSecondIndex;
	private static final int MSG_FINISH = 1;
	private static final int MSG_EMPTY = 2;
	private static final int MSG_LOADING = 3;
	/**
	 * Remembered so that start() can reuse the same animation choice when it is called again from
	 * LoadDataTask.
	 */
	private boolean mNeedRightIn;

	/**
	 * Fetches the page after the current one with the same rules LoadDataTask uses; the page is
	 * only used to warm thumbnail downloads.
	 */
	class PreloadTask extends AsyncTask<Void, Void, Void> {
		private String mCategory;
		private String mSubCategory;
		private int mPage;
		private DataList mDataList;
		private int mTotalCount;
		private List<PromotionInfoItem> mAdData = null;

		@Override
		protected Void doInBackground(Void... params) {
			mCategory = mUri.getCategory();
			mSubCategory = mUri.getSubCategory();
			// Aims one page ahead of the page the uri is currently on.
			mPage = mUri.getPage() + 1;
			mTotalCount = mUri.getTotalCount();
			Log.i(TAG, "###" + mCategory + "  begin to load data!!!###");

			if (!isCancelled()) {
				if (mSubCategory == null || "".equals(mSubCategory.trim())) {

					if (!isCancelled()) {
						// Page 1 fetches the first-page item count from index 0, and its last
						// argument is 1; only on this branch is the promotion list read.
						if (mPage == 1) {
							int startIndex = FIRST_INDEX;
							int limit = mVideoPageView
									.getPerPageItemsAtFirst();
							mDataList = DataManager.getInstance()
									.getResCategoryDataWithLimit(mCategory,
											startIndex, limit,
											1);
							if (null != mDataList) {
								mAdData = mDataList.getPromotionList();
							}
						} else {
							// Later pages start after the first page plus (n-2) full other-pages.
							// For example, with 8 items on the first page and 12 on the others,
							// page 3 starts at 8 + 12 = 20 and takes 12 items.
							int startIndex = FIRST_INDEX
									+ mVideoPageView.getPerPageItemsAtFirst()
									+ (mPage - 2)
									* mVideoPageView.getPerPageItemsAtOther();
							int limit = mVideoPageView.getPerPageItemsAtOther();
							mDataList = DataManager.getInstance()
									.getResCategoryDataWithLimit(mCategory,
											startIndex, limit,
											-1);
						}
					}
				} else {

					// When a subcategory is set, data is requested by page number under the fixed
					// category "video", always with the other-page size.
					if (!isCancelled()) {
						mDataList = DataManager.getInstance()
								.getResCategoryByIdDataWithPage("video",
										mSubCategory, mPage,
										mVideoPageView.getPerPageItemsAtOther());
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null result or a zero total count does nothing here: no empty state is shown for a
			// failed preload.
			if (null != mDataList && mDataList.getTotalCount() > 0) {
				mTotalCount = mDataList.getTotalCount();
				// The inner mTotalCount field hides the outer one, so the outer field has to be
				// written through VideoUriFilter.this.
				VideoUriFilter.this.mTotalCount = mTotalCount;
				VideoUri.PageObject pageObject = new VideoUri.PageObject();
				pageObject.category = mCategory;
				pageObject.subcategory = mSubCategory;
				pageObject.pageNum = mPage;
				pageObject.pageDataList = mDataList;
				pageObject.adinfoData = mAdData;
				Log.d(TAG, "@@@@@@@@@@@@@ mTotalCount  " + mTotalCount
						+ "###uri counts" + mUri.getTotalCount());
				// Thumbnails are queued only when the fetched total still equals the uri's total,
				// that is, when the data set is the one the cached pages came from.
				if (mUri.getTotalCount() == mTotalCount && null != mDataList) {
					List<ListItem> listItems = mDataList.getDataList();
					if (null != listItems && listItems.size() > 0) {
						List<ThumbnailListItem> thumbListItems = new ArrayList<ThumbnailListItem>();

						for (ListItem listItem : listItems) {
							ThumbAdapterListItem item = new ThumbAdapterListItem(
									listItem);
							// The thumbnail width and height come from integer resources, so they
							// can vary by resource configuration.
							item.setThumbSize(
									mProxy.getResources().getInteger(
											2131165286),
									mProxy.getResources().getInteger(
											2131165287));
							thumbListItems.add(item);
						}
						mProxy.getIconDownloadManager().executeListItems(
								thumbListItems);
					}
				}
			}
		}

	}

	/**
	 * Fetches the uri's current page, records it in the history and shows it through start().
	 */
	class LoadDataTask extends AsyncTask<Void, Void, Void> {
		private String mCategory;
		private String mSubCategory;
		private int mPage;
		private DataList mDataList;
		private int mTotalCount;
		private List<PromotionInfoItem> mAdData = null;

		@Override
		protected Void doInBackground(Void... params) {
			// Page turns are blocked from the moment the fetch begins until the handler runs.
			mCanLoadData = false;
			mCategory = mUri.getCategory();
			mSubCategory = mUri.getSubCategory();
			mPage = mUri.getPage();
			mTotalCount = mUri.getTotalCount();
			Log.i(TAG, "###" + mCategory + "  begin to load data!!!###");

			if (!isCancelled()) {
				if (mSubCategory == null || "".equals(mSubCategory.trim())) {
					if (!isCancelled()) {
						// 第一次获取广告资源
						if (mPage == 1) {
							int startIndex = FIRST_INDEX;
							int limit = mVideoPageView
									.getPerPageItemsAtFirst();
							mDataList = DataManager.getInstance()
									.getResCategoryDataWithLimit(mCategory,
											startIndex, limit,
											1);
							if (null != mDataList) {
								mAdData = mDataList.getPromotionList();
							}
						} else {
							int startIndex = FIRST_INDEX
									+ mVideoPageView.getPerPageItemsAtFirst()
									+ (mPage - 2)
									* mVideoPageView.getPerPageItemsAtOther();
							int limit = mVideoPageView.getPerPageItemsAtOther();
							mDataList = DataManager.getInstance()
									.getResCategoryDataWithLimit(mCategory,
											startIndex, limit,
											-1);
						}
					}
				} else {

					if (!isCancelled()) {
						mDataList = DataManager.getInstance()
								.getResCategoryByIdDataWithPage("video",
										mSubCategory, mPage,
										mVideoPageView.getPerPageItemsAtOther());
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (null != mDataList && mDataList.getTotalCount() > 0) {
				mTotalCount = mDataList.getTotalCount();
				VideoUriFilter.this.mTotalCount = mTotalCount;
				VideoUri.PageObject pageObject = new VideoUri.PageObject();
				pageObject.category = mCategory;
				pageObject.subcategory = mSubCategory;
				pageObject.pageNum = mPage;
				pageObject.pageDataList = mDataList;
				pageObject.adinfoData = mAdData;
				Log.d(TAG, "@@@@@@@@@@@@@ mTotalCount  " + mTotalCount
						+ "###uri counts" + mUri.getTotalCount());

				// If the total is unchanged, the new page is added next to the cached ones. If it
				// changed, the older pages no longer line up, so the history is reset to this page
				// and the uri takes the new page number and total.
				if (mUri.getTotalCount() == mTotalCount) {
					mUri.getHistoryList().add(pageObject);
				} else {
					mUri.getHistoryList().clear();
					mUri.getHistoryList().add(pageObject);
					mUri.setPage(mPage);
					mUri.setTotalCount(mTotalCount);
				}
				Log.d(TAG, "mUri counts   " + mUri.getTotalCount()
						+ "    mTotalcount   " + mTotalCount + "   pages   "
						+ mVideoPageView.getTotalPages());
				// start() now finds the page just added to the history and shows it instead of
				// loading again.
				start(mNeedRightIn);
				Log.i(TAG, "###loading data finish!!!###");
			} else {
				mHandler.sendEmptyMessage(MSG_EMPTY);
				Log.i(TAG, "###loading data empty!!!###");
			}
		}

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINISH:

				// Once the page is on screen, slide callbacks are accepted again.
				mCanLoadData = true;
				if (mVideoPageView != null) {
					// show or hide the scrollbar between the page.
					mProxy.showNavScrollbar(mUri.getPage(), mUri
							.getHistoryList().size());
					// arg1 of 1 is used when entering the screen and slides in from the right; 0
					// is used for page turns and animates vertically.
					if (msg.arg1 == 1) {
						mProxy.addDynamicViewWithRightInAnimation(mVideoPageView);
					} else {
						mProxy.addDynamicViewWithUpOrDownAnimation(mVideoPageView);
					}
				}
				break;
			case MSG_EMPTY:
				// Loading is re-enabled even with no data, so the user can still try another page.
				mCanLoadData = true;
				mProxy.hidePageArrow();
				mProxy.showNoData();
				break;
			case MSG_LOADING:
				mProxy.showLoading();
				break;
			default:
				break;
			}
		}
	};

	private VideoPageView getVideoPageView(WowSearchMainProxy proxy) {
		if (mVideoPageView == null) {
			mVideoPageView = new VideoPageView(proxy.getContext(), proxy);
		}

		return mVideoPageView;
	}

	@Override
	public boolean match(IUri uri, Bundle params) {
		if (uri != null && uri instanceof VideoUri) {
			return true;
		}
		return false;
	}

	/**
	 * Either shows a cached page straight away or starts a load, which calls back into this method
	 * when it finishes.
	 */
	private void start(boolean needRightIn) {
		mNeedRightIn = needRightIn;
		mCanLoadData = false;
		List<VideoUri.PageObject> list = mUri.getHistoryList();
		VideoUri.PageObject currentObject = null;
		// Linear search by page number; the first match wins.
		for (int i = 0; i < list.size(); i++) {
			VideoUri.PageObject pageObject = list.get(i);
			if (pageObject.pageNum == mUri.getPage()) {
				currentObject = pageObject;
				break;
			}
		}

		if (null != currentObject) {
			// Registered each time a page is shown, so that when its icons finish downloading, the
			// following page is preloaded.
			ThumbnailDownloader
					.getInstance()
					.setOnAllIconDownloadCompleteListener(
							new ThumbnailDownloader.IAllIconDownloadCompleteListener() {

								@Override
								public void onAllIconDownloadComplete() {
									preloadNextPage();
								}

							});
			mVideoPageView.setData(currentObject, mUri, mTotalCount,
					mFirstIndex, mSecondIndex);
			Message msg;
			// The animation choice travels in arg1; arg2 is unused and set to -1.
			if (needRightIn) {
				msg = mHandler.obtainMessage(MSG_FINISH, 1, -1);
			} else {
				msg = mHandler.obtainMessage(MSG_FINISH, 0, -1);
			}
			mHandler.sendMessage(msg);
		} else {

			// The loading indicator appears only when entering the screen, not on page turns.
			if (needRightIn) {
				mHandler.sendEmptyMessage(MSG_LOADING);
			}
			loadPageData();
		}
	}

	/**
	 * Starts a preload only when the next page is not already in the history.
	 */
	private void preloadNextPage() {
		List<VideoUri.PageObject> list = mUri.getHistoryList();
		VideoUri.PageObject currentObject = null;
		for (int i = 0; i < list.size(); i++) {
			VideoUri.PageObject pageObject = list.get(i);
			if (pageObject.pageNum == mUri.getPage() + 1) {
				currentObject = pageObject;
				break;
			}
		}
		if (null == currentObject) {
			startPreloadTask();
		}
	}

	@Override
	public void onStart(IUri uri, Bundle params, WowSearchMainProxy proxy) {
		super.onStart(uri, params, proxy);

		if (uri != null && uri instanceof VideoUri) {

			mUri = (VideoUri) uri;
			mProxy = proxy;
			mCanLoadData = true;
			mNeedRightIn = true;
			// Both indices are read once per start and kept for all pages of this uri.
			mFirstIndex = mUri.getFirstIndex();
			mSecondIndex = mUri.getSecondIndex();
			mVideoPageView = getVideoPageView(mProxy);
			start(mNeedRightIn);
			mProxy.setPageLoadListener(new SlideView.IPageLoadListener() {

				@Override
				public void onLoadThumb() {
					loadPageThumbnail();
				}

				@Override
				public void onLoadPrePage() {
					// Ignored while a load is in progress. Otherwise downloads for the old page
					// are stopped, then start(false) shows the previous page from the cache or
					// loads it.
					if (mCanLoadData) {
						ThumbnailDownloader.getInstance().stopLastDownload();
						mUri.setPage(mUri.getPage() - 1);
						start(false);
					}
				}

				@Override
				public void onLoadNextPage() {
					if (mCanLoadData) {
						// Same as the previous-page case but one page forward; a missing page is
						// fetched by LoadDataTask.
						ThumbnailDownloader.getInstance().stopLastDownload();
						mUri.setPage(mUri.getPage() + 1);
						start(false);
					}
				}

			});
		}
	}

	@Override
	public Bundle onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		if (mLoadDataTask != null) {
			mLoadDataTask.cancel(true);
		}
		if (mProxy != null) {
			mProxy.hideNavScrollbar();
		}
		if (mPreloadTask != null) {
			mPreloadTask.cancel(true);
		}

		ThumbnailDownloader.getInstance().stopLastDownload();

		// Clearing the history means the next start of this uri fetches every page again.
		if (mUri != null && mUri.getHistoryList() != null
				&& mUri.getHistoryList().size() > 0) {
			mUri.getHistoryList().clear();
		}
		return null;
	}

	private void loadPageData() {
		mLoadDataTask = new LoadDataTask();
		mLoadDataTask.execute();
	}

	/**
	 * Each call creates a new task and overwrites mPreloadTask, so onStop can only cancel the
	 * latest one.
	 */
	private void startPreloadTask() {
		mPreloadTask = new PreloadTask();
		mPreloadTask.execute();
	}

	private void loadPageThumbnail() {
		if (mVideoPageView != null) {
			mVideoPageView.loadIcon();
		}
	}

	/**
	 * Lets the page view re-check its layout for the new orientation.
	 */
	@Override
	public void configChange(Configuration newConfig) {
		if (mVideoPageView != null) {
			mVideoPageView.checkOrientation();
		}
	}

	/**
	 * Runs the same cleanup as onStop, so destroying without a prior stop still cancels tasks and
	 * clears the history.
	 */
	@Override
	public void onDestory() {
		super.onDestory();
		if (mLoadDataTask != null) {
			mLoadDataTask.cancel(true);
		}
		if (mProxy != null) {
			mProxy.hideNavScrollbar();
		}
		if (mPreloadTask != null) {
			mPreloadTask.cancel(true);
		}

		ThumbnailDownloader.getInstance().stopLastDownload();

		if (mUri != null && mUri.getHistoryList() != null
				&& mUri.getHistoryList().size() > 0) {
			mUri.getHistoryList().clear();
		}
	}

}
