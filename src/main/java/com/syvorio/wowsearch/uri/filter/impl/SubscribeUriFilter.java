/*
 * Shows the subscription list for a SubscribeUri. onStart shows a loading indicator and runs a
 * LoadingTask that reads all subscriptions and the updated subscriptions from the database off the
 * main thread. If either list comes back non-null, the handler builds a new SubscribePageView from
 * both lists and slides it in from the right with previous and next paging disabled; if both are
 * null, it hides the page arrow. The page-load listener installed in onStart has empty callbacks,
 * and onStop cancels the task.
 */
package com.syvorio.wowsearch.uri.filter.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.SubscribeUri;
import com.syvorio.wowsearch.view.PictureDetailPageView;
import com.syvorio.wowsearch.view.SubscribePageView;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.List;

public class SubscribeUriFilter extends SimpleUriFilter {

    private SubscribeUri mUri;
    private WowSearchMainProxy mProxy;
    private SubscribePageView mSubscribePageView;
    private LoadingTask mTask;
    private List<PictureDetailPageView.SubscribeItem>  mList;
    private List<PictureDetailPageView.SubscribeItem>  mUpdateList;
    private static final String TAG = "###SubscribeUriFilter:";

    /**
     * Codes chain from MSG_FINISH, giving 1, 2 and 3.
     */
    private static final int MSG_FINISH = 1;
    private static final int MSG_EMPTY = MSG_FINISH+1;
    private static final int MSG_LOADING = MSG_EMPTY+1;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                    // Paging is turned off before the view is added, and each MSG_FINISH builds a
                    // new view that replaces the reference configChange uses.
                    mProxy.setCanLoadNextPage(false);
                    mProxy.setCanLoadPrePage(false);
                    mSubscribePageView = new SubscribePageView(mProxy.getContext(), mProxy,mList,mList.size(),mUpdateList,mUri);
                    if (mSubscribePageView != null) {
                        mProxy.addDynamicViewWithRightInAnimation(mSubscribePageView);
                    }
                    break;
                case MSG_EMPTY:
                    mProxy.hidePageArrow();
                    break;
                case MSG_LOADING:
                    mProxy.showLoading();
                    break;
                default:
                    break;
            }
        }
    };

    public SubscribeUriFilter() {

    }

    /**
     * Depends on mProxy having been set in onStart; the background task calls this to reach the
     * database.
     */
    private Context getContext() {
        return mProxy.getContext();
    }

    @Override
    public void configChange(Configuration newConfig) {
        if (mSubscribePageView != null) {
            mSubscribePageView.checkOrientation();
        }
    }

    @Override
    public boolean match(IUri uri, Bundle bundle) {
        // instanceof is already false for null, so this is true only for a SubscribeUri instance.
        return (uri != null && uri instanceof SubscribeUri) ? true : false;
    }

    @Override
    public void onStart(IUri uri, Bundle bundle, WowSearchMainProxy proxy) {
        super.onStart(uri, bundle, proxy);
        if (uri == null || !(uri instanceof SubscribeUri)) {
            return;
        }

        mUri = (SubscribeUri) uri;
        mProxy = proxy;

        // Every callback is empty, so swipes and thumbnail requests do nothing on this page.
        mProxy.setPageLoadListener(new SlideView.IPageLoadListener() {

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

        // The loading message is queued before the task starts, so the indicator appears before
        // any result can arrive.
        mHandler.sendEmptyMessage(MSG_LOADING);
        mTask = new LoadingTask();
        mTask.execute(new Void[] {});
    }

    @Override
    public Bundle onStop() {
        super.onStop();
        // Once the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a
        // stopped filter never posts MSG_FINISH.
        if (mTask != null) {
            mTask.cancel(true);
        }

        Log.d(TAG, "onStop");

        return null;
    }

    class LoadingTask extends AsyncTask<Void, Void, Void> {
        private List<PictureDetailPageView.SubscribeItem>  list;
        private List<PictureDetailPageView.SubscribeItem>  updatelist;

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                list = DBHelper.getInstance(getContext()).getSubscribeDBHelper().getSubscribe();
                updatelist = DBHelper.getInstance(getContext()).getSubscribeDBHelper().getAllUpdateSubscribe();
                Log.d(TAG, "list size:" + list.size());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The result counts as empty only when both lists are null; an empty but non-null list
            // still goes to MSG_FINISH.
            if (list == null && updatelist == null) {
                mHandler.sendEmptyMessage(MSG_EMPTY);
                Log.d(TAG, "list is null!!!");
            } else {
                mList = list;
                mUpdateList = updatelist;
                mHandler.sendEmptyMessage(MSG_FINISH);
                Log.d(TAG, "list load finish");
            }
        }

    }
}
