/*
 * Handles a VideoDownloadUri by loading the part lists for every source of its video item off the
 * main thread, then showing them in one download page. Control runs from onStart, which queues the
 * loading indicator, into LoadingTask. That task fills mMoreUrlList and mAllSourcesPartItems, and
 * its onPostExecute posts MSG_FINISH or MSG_EMPTY to mHandler. On MSG_FINISH the handler builds
 * the VideoDownloadPageView from that shared state and slides it in from the right. Paging is
 * switched off throughout, and onStop cancels the task and closes the two popup windows the view
 * may have open.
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
import com.syvorio.wowsearch.data.SourcesItem;
import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.VideoDownloadUri;
import com.syvorio.wowsearch.view.VideoDownloadPageView;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class VideoDownloadUriFilter extends SimpleUriFilter {

	static final String TAG = "VideoDownloadUriFilter";
	private WowSearchMainProxy mProxy;
	private List<SourcesItem> mMoreUrlList;
	/**
	 * Holds one inner list per source, in the same order as the item's sources; each load clears
	 * it and refills it.
	 */
	private List<List<SourcesPartItem>> mAllSourcesPartItems = new ArrayList<List<SourcesPartItem>>();
	private VideoDownloadUri mUri;
	/**
	 * Set to the number of sources whose part lists were fetched, and passed to the page view.
	 */
	private int mTotalCount;
	private LoadingTask mLoadingTask;
	private VideoDownloadPageView mVideoDownloadPageView;
	private static final int MSG_FINISH = 1;
	private static final int MSG_CANCEL = 2;
	private static final int MSG_EMPTY = 3;
	private static final int MSG_LOADING = 4;

	@Override
	public boolean match(IUri uri, Bundle params) {
		// Only VideoDownloadUri instances are claimed; a null uri yields false.
		if (uri != null && uri instanceof VideoDownloadUri) {
			return true;
		}
		return false;
	}

	@Override
	public void onStart(IUri uri, Bundle params, WowSearchMainProxy proxy) {
		super.onStart(uri, params, proxy);
		if (uri != null && uri instanceof VideoDownloadUri) {
			mUri = (VideoDownloadUri) uri;
			mProxy = proxy;
			// Queued before the task starts, so the loading state shows while parts are fetched.
			mHandler.sendEmptyMessage(MSG_LOADING);
			// Empty callbacks make slide gestures do nothing while this page is loading.
			proxy.setPageLoadListener(new SlideView.IPageLoadListener() {

				@Override
				public void onLoadThumb() {
				}

				@Override
				public void onLoadPrePage() {
				}

				@Override
				public void onLoadNextPage() {
				}

			});
			loadVideoDownloadPageData();
		}
	}

	private void loadVideoDownloadPageData() {
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINISH:

				// The view receives the item's sources, the per-source part lists, the source
				// count and the uri's selected position.
				mVideoDownloadPageView = new VideoDownloadPageView(mProxy
						.getContext(), "video", mUri
						.getLtVideoItem(), mMoreUrlList, null,
						mAllSourcesPartItems, mTotalCount, mUri
								.getCurrentSelectPosition(), mProxy, mUri);

				// Both paging directions are disabled because the download screen is a single
				// page.
				mProxy.setCanLoadNextPage(false);
				mProxy.setCanLoadPrePage(false);
				mProxy
						.setPageLoadListener(new SlideView.IPageLoadListener() {

							@Override
							public void onLoadThumb() {

							}

							@Override
							public void onLoadPrePage() {

							}

							@Override
							public void onLoadNextPage() {

							}
						});

				if (mVideoDownloadPageView != null) {
					mProxy
							.addDynamicViewWithRightInAnimation(mVideoDownloadPageView);
				}
				break;
			case MSG_CANCEL:
				break;
			case MSG_EMPTY:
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

	@Override
	public void configChange(Configuration newConfig) {
	}

	@Override
	public Bundle onStop() {
		super.onStop();
		// Once cancelled, AsyncTask skips onPostExecute, so no page is added after the filter
		// stops.
		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
		}
		if (mVideoDownloadPageView != null) {
			// Both popups are closed here so neither stays on screen after the page goes away.
			if (mVideoDownloadPageView.getSetTimeWindow() != null
					&& mVideoDownloadPageView.getSetTimeWindow().isShowing()) {
				mVideoDownloadPageView.getSetTimeWindow().dismiss();
			}
			if (mVideoDownloadPageView.getMoreUrlWindow() != null
					&& mVideoDownloadPageView.getMoreUrlWindow().isShowing()) {
				mVideoDownloadPageView.getMoreUrlWindow().dismiss();
			}
		}
		return null;
	}

	class LoadingTask extends AsyncTask<Void, Void, Void> {
		private String mCategory;

		@Override
		protected Void doInBackground(Void... params) {
			mCategory = "video";
			if (!isCancelled()) {
				try {
					// A short fixed pause before the fetch; an interrupt from cancel(true) only
					// gets logged, and loading then goes on.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mMoreUrlList = mUri.getLtVideoItem().getSources();
				Log.i(TAG, "###" + mCategory + "  begin to load data!!!###");
				// For example, an item with 3 sources leads to 3 DataManager calls and 3 entries
				// in mAllSourcesPartItems.
				int allResVideoSize = mUri.getLtVideoItem().getSources().size();
				mAllSourcesPartItems.clear();
				for (int i = 0; i < allResVideoSize; i++) {
					// Each call is keyed by the item's type, the item's id and the id of the i-th
					// source.
					List<SourcesPartItem> allVideoPartItems = DataManager
							.getInstance().getPartsInfosList(
									mUri.getLtVideoItem().getType(),
									mUri.getLtVideoItem().getId(),
									mUri.getLtVideoItem().getSources()
											.get(i).getId());
					mAllSourcesPartItems.add(allVideoPartItems);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The size counts sources, not parts, so a source whose part list is empty still
			// counts toward a non-empty result.
			if (mAllSourcesPartItems != null
					&& mAllSourcesPartItems.size() > 0) {
				mAllSourcesPartItems = mAllSourcesPartItems;
				mTotalCount = mAllSourcesPartItems.size();
				mHandler.sendEmptyMessage(MSG_FINISH);
			} else {
				Log.i(TAG, "###" + mCategory + "  load data empty!!!###");
				mHandler.sendEmptyMessage(MSG_EMPTY);
			}

		}

	}

}
