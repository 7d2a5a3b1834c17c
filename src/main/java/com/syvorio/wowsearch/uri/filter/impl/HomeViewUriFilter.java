/*
 * Shows the home page for a HomeViewUri. onStart posts a loading message and runs a cancellable
 * background task that fetches the home page data, stores it and its promotion list in the entry,
 * and posts a finish message. The handler builds or reuses one HomeView, renders the entry, slides
 * it in and turns off previous and next paging, leaving only thumbnail loading in the page
 * listener. onStop and onDestory cancel the task and notify the view.
 */
package com.syvorio.wowsearch.uri.filter.impl;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.HomePageData;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.HomeViewUri;
import com.syvorio.wowsearch.utils.WoLog;
import com.syvorio.wowsearch.view.HomeView;
import com.syvorio.wowsearch.widget.SlideView;

public class HomeViewUriFilter extends SimpleUriFilter {

	static final String TAG = "HomeViewUriFilter";
	private static final int MSG_LOADING = 1;
	private static final int MSG_FINISH = 2;
	private static final int MSG_EMPTY = 3;
	private static final int MSG_CANCEL = 4;
	private WowSearchMainProxy mProxy;
	private HomeViewUri mHomeViewUri;
	private LoadingTask mTask;
	private HomeView mContentView;
	private boolean mIsStop;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mIsStop) {
				return;
			}

			switch (msg.what) {
			case MSG_LOADING:
				mProxy.showLoading();
				break;
			case MSG_FINISH:
				mProxy.setPageLoadListener(new SlideView.IPageLoadListener() {

					@Override
					public void onLoadPrePage() {
					}

					@Override
					public void onLoadNextPage() {
					}

					@Override
					public void onLoadThumb() {
						// Thumbnail requests from the slide view are the only page events acted
						// on; they reach the view only once it exists.
						loadIcon();
					}
				});

				if (mContentView == null) {
					mContentView = new HomeView(mProxy);
				}
				mContentView.handleUri(mHomeViewUri);
				mProxy.addDynamicViewWithRightInAnimation(mContentView);
				mProxy.setCanLoadPrePage(false);
				mProxy.setCanLoadNextPage(false);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean match(IUri uri, Bundle data) {
		return (uri != null && uri instanceof HomeViewUri);
	}

	@Override
	public void onStart(IUri uri, Bundle data, WowSearchMainProxy proxy) {
		super.onStart(uri, data, proxy);

		if (uri != null && uri instanceof HomeViewUri) {
			mIsStop = false;
			mHandler.sendEmptyMessage(MSG_LOADING);

			mHomeViewUri = (HomeViewUri) uri;
			mProxy = proxy;
			qry();

		}
	}

	@Override
	public Bundle onStop() {
		super.onStop();
		WoLog.d(TAG, "onStop");
		mIsStop = true;
		ThumbnailDownloader.getInstance().stopLastDownload();
		if (mTask != null && !mTask.isCancelled()) {
			// mIsStop is true at this point, so this cancels with interruption allowed.
			mTask.cancel(mIsStop);
		}
		if (mContentView != null) {
			mContentView.notifyRemoved();
		}
		if (mHomeViewUri != null) {
			// Releasing the entry here is balanced by onStart, which always reloads the data into
			// it.
			mHomeViewUri.release();
		}
		return null;
	}

	@Override
	public void onDestory() {
		if (mTask != null && !mTask.isCancelled()) {
			mTask.cancel(true);
		}
		if (mContentView != null) {
			mContentView.notifyRemoved();
		}
	}

	@Override
	public void configChange(Configuration newConfig) {
		if (mContentView != null) {
			mContentView.onOrientationChanged();
		}
	}

	private void qry() {
		mTask = new LoadingTask();
		mTask.start();
	}

	private void loadIcon() {
		if (mContentView != null) {
			mContentView.loadIcon();
		}
	}

	class LoadingTask extends AsyncTask<Integer, Integer, Integer> {

		public void start() {
			execute(0);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Cancellation is checked before and after the blocking fetch, so a task stopped
			// meanwhile neither writes into the entry nor posts the finish message.
			if (isCancelled()) {
				return -1;
			}

			HomePageData hpData = DataManager.getInstance().getHomePageData();

			if (isCancelled()) {
				return -1;
			}

			// A null result leaves the promotion list as it was but is still stored as the page
			// data and rendered.
			if (hpData != null) {
				mHomeViewUri.setADInfoData(hpData.getPromotionList());
			}
			mHomeViewUri.setHomePageData(hpData);
			mHandler.sendEmptyMessage(MSG_FINISH);
			return 0;
		}
	}

}
