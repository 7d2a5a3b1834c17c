/*
 * Shows the detail page for one topic. onStart shows a loading state, registers the page view for
 * download-status updates and installs a page-load listener that reacts only to thumbnail loads,
 * then runs LoadingTask. The task fetches detail data off the UI thread using the URI's id and
 * category. Its onPostExecute copies the result into the filter and posts MSG_FINISH or MSG_EMPTY,
 * and the handler either fills the view and slides it in or shows the no-data state. onStop
 * cancels the task, stops thumbnail downloads and unregisters the view; onDestory unregisters it
 * again.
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
import com.syvorio.wowsearch.data.TopicDetailData;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.TopicDetailUri;
import com.syvorio.wowsearch.view.TopicDetailPageView;
import com.syvorio.wowsearch.widget.SlideView;

public class TopicDetailUriFilter extends SimpleUriFilter {
    final static String TAG = "TopicDetailUriFilter";
    private WowSearchMainProxy mProxy;
    private TopicDetailUri mUri;
    private TopicDetailPageView mTopicDetailPageView;
    private TopicDetailData mDetailData;
    private LoadingTask mTask;
    /**
     * Size of the topic-detail list from the last load that had one; a load whose detail list is
     * null leaves the previous value in place.
     */
    private int mItemsCount;
    private static final int MSG_FINISH = 1;
    private static final int MSG_EMPTY = 2;
    private static final int MSG_LOADING = 3;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the filter. Messages
     * from onStart and onPostExecute are therefore handled one at a time, in the order they were
     * posted.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                    // Both paging directions are switched off, so the detail page never asks for a
                    // previous or next page.
                    mProxy.setCanLoadNextPage(false);
                    mProxy.setCanLoadPrePage(false);
                    mTopicDetailPageView.setData(mDetailData, mItemsCount, mUri);
                    if (mTopicDetailPageView != null) {
                        mProxy.addDynamicViewWithRightInAnimation(mTopicDetailPageView);                        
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

    /**
     * Creates the view on first use and keeps it, so later onStart calls on the same filter reuse
     * one view and one observer registration target.
     */
    private TopicDetailPageView getTopicDetailPageView() {
        if (mTopicDetailPageView == null) {
            mTopicDetailPageView = new TopicDetailPageView(mProxy.getContext(), mProxy);
        }
        return mTopicDetailPageView;
    }
    
    @Override
    public boolean match(IUri inputUri, Bundle bundle) {
        // instanceof is already false for null, so only a non-null TopicDetailUri matches.
        if (inputUri != null && inputUri instanceof TopicDetailUri) {
            return true;
        } else
            return false;
    }

    @Override
    public void onStart(IUri inputUri, Bundle bundle, WowSearchMainProxy proxy) {
        super.onStart(inputUri, bundle, proxy);
        if (inputUri != null && inputUri instanceof TopicDetailUri) {
            mProxy = proxy;
            mUri = (TopicDetailUri) inputUri;
            // Queued before the task starts, so the loading state reaches the handler ahead of any
            // result message.
            mHandler.sendEmptyMessage(MSG_LOADING);

            mTopicDetailPageView = this.getTopicDetailPageView();
            DownloadStatusObservable.getInstance().registerObserver(mTopicDetailPageView);
            // capture page load event, and info component to load the icon
            mProxy.setPageLoadListener(new SlideView.IPageLoadListener() {
                @Override
                public void onLoadPrePage() {}

                @Override
                public void onLoadNextPage() {}

                @Override
                public void onLoadThumb() {
                    if (mTopicDetailPageView != null)
                        mTopicDetailPageView.loadIcon();
                }
            });
            // A fresh task is needed on each start because an AsyncTask instance can execute only
            // once.
            mTask = new LoadingTask();
            mTask.execute();
        }
    }

    @Override
    public Bundle onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        if (mTask != null) {
            // isCancelled is checked only before the fetch, so a fetch already running may finish;
            // after cancel, AsyncTask runs onCancelled instead of onPostExecute, so no result
            // message is posted.
            mTask.cancel(true);
        }
        ThumbnailDownloader.getInstance().stopLastDownload();

        if (mTopicDetailPageView != null) {
            DownloadStatusObservable.getInstance().unregisterObserver(mTopicDetailPageView);
        }
        // No state is handed back on stop.
        return null;
    }

    @Override
    public void configChange(Configuration newConfig) {
        if (mTopicDetailPageView != null) {
            mTopicDetailPageView.checkOrientation();
        }
    }

    @Override
    public void onDestory() {
        super.onDestory();
        if (mTopicDetailPageView != null) {
            DownloadStatusObservable.getInstance().unregisterObserver(mTopicDetailPageView);
        }
    }

    class LoadingTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the outer field; onPostExecute copies it across explicitly through
         * TopicDetailUriFilter.this.
         */
        private TopicDetailData mDetailData;
        private String mTopicId;
        private String mSubCategory;

        @Override
        protected Void doInBackground(Void... paramArrayOfParams) {
            mTopicId = mUri.getId();
            mSubCategory = mUri.getCategory();
            if (!this.isCancelled()) {
                Log.d(TAG, "topicdetail" + mSubCategory + "###page loading thread begin###");
                mDetailData = DataManager.getInstance().getTopicDetailData(mSubCategory, mTopicId);
                // The data is stored on the URI only when both lists exist, but onPostExecute
                // still reports MSG_FINISH for any non-null result.
                if (mDetailData != null && mDetailData.getTopicDetail() != null
                        && mDetailData.getRelativeTopics() != null) {
                    mUri.setTopicDetailData(mDetailData);
                    Log
                            .d(TAG, "detail items size:" + mDetailData.getTopicDetail().size()
                                    + "  reletive topic size:"
                                    + mDetailData.getRelativeTopics().size());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	
            // Example: data with a 5-item detail list sets mItemsCount to 5 and posts MSG_FINISH;
            // a null result posts MSG_EMPTY.
            if (mDetailData != null) {
                TopicDetailUriFilter.this.mDetailData = mDetailData;
                if(mDetailData.getTopicDetail()!=null)
                    mItemsCount = mDetailData.getTopicDetail().size();
                mHandler.sendEmptyMessage(MSG_FINISH);
            } else {
            	mHandler.sendEmptyMessage(MSG_EMPTY);
                Log.d(TAG, "###loading data empty !!!###");
            }
        }
    }
}
