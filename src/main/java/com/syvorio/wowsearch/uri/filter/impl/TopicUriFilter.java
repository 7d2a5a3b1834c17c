/*
 * Shows a paged list of topics for a TopicUri, using the URI's history list as a cache of loaded
 * pages. start looks for the current page in that history. On a hit it fills the view, arranges to
 * preload the next page once every icon is downloaded, and posts MSG_FINISH with the animation
 * choice in arg1. On a miss it runs LoadingTask, whose onPostExecute adds the page to history and
 * calls start again so the second pass hits the cache. Swipe callbacks move the page by one and
 * call start(false), gated by mCanLoadData while a load is pending. onStop and onDestory cancel
 * both tasks, stop downloads and clear the history.
 */
package com.syvorio.wowsearch.uri.filter.impl;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.adapter.TopicThumbAdapterListItem;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.TopicItem;
import com.syvorio.wowsearch.data.TopicListData;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.TopicUri;
import com.syvorio.wowsearch.view.TopicPageView;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class TopicUriFilter extends SimpleUriFilter {
    final static String TAG = "TopicUriFilter";

    private WowSearchMainProxy mProxy;
    private TopicUri mUri;
    private TopicPageView mTopicPageView;
    private LoadingTask mTask;
    private PreloadTask mPreloadTask; // preload next page topic items
    private static final int MSG_FINISH = 1;
    private static final int MSG_EMPTY = 2;
    private static final int MSG_LOADING = 3;
    
    /**
     * Values carried in MSG_FINISH's arg1 to pick the transition: 0 for up/down, 1 for right-in.
     */
    private static final int UP_OR_DOWN_ANIM = 0;
    private static final int RIGHT_IN_ANIM = 1;
    
    /**
     * Keeps the animation flag from the last start so LoadingTask's onPostExecute can call start
     * again with the same choice.
     */
    private boolean mAnimRightIn;

    /**
     * Page size read from the view and passed to both tasks as the number of items to fetch per
     * page.
     */
    private int mPerPageItems;
    /**
     * False from when LoadingTask is queued, so next/prev-page gestures are ignored until
     * MSG_FINISH or MSG_EMPTY resets it.
     */
    private boolean mCanLoadData;

    /**
     * Runs on the looper of the thread that built the filter; both result messages reopen the
     * gesture gate before updating the UI.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                {
                	mCanLoadData = true;
                    if (mTopicPageView != null) {
                        // The scrollbar gets the current page number and the number of pages
                        // cached in history.
                        mProxy.showNavScrollbar(mUri.getPage(), mUri.getHistoryList().size());
                        if (msg.arg1 == RIGHT_IN_ANIM)
                            mProxy
                                    .addDynamicViewWithRightInAnimation(mTopicPageView);
                        else
                            mProxy.addDynamicViewWithUpOrDownAnimation(mTopicPageView);
                    }
                    break;
                }
                case MSG_EMPTY:
                	mCanLoadData = true;
                    // An empty load hides the page arrow, and the user may swipe again.
                    mProxy.hidePageArrow();
                	break;
                case MSG_LOADING:
                    mProxy.showLoading();
                    break;
            }
        }

    };

    private TopicPageView getTopicPageView(WowSearchMainProxy proxy) {
        if (mTopicPageView == null) {
            mTopicPageView = new TopicPageView(proxy.getContext(), proxy);
        }
        return mTopicPageView;
    }
    
    @Override
    public boolean match(IUri inputUri, Bundle bundle) {
        if (inputUri != null && inputUri instanceof TopicUri) {
            return true;
        } else
            return false;
    }
    /**
     * anim is true only on the onStart path, where it selects the right-in transition and the
     * loading indicator; swipes pass false.
     */
    private void start(boolean anim) {
        mAnimRightIn = anim;
        boolean pageExist = false;
        List<TopicUri.PageContent> contentList = mUri.getHistoryList();
        TopicUri.PageContent pageContent = null;
        // Example: history holds pages 1 and 2; with page 2 current the cached content is shown,
        // and with page 3 current nothing matches and a load starts.
        if (contentList.size() > 0) {
            int curPage = mUri.getPage();
            for (TopicUri.PageContent content : contentList) {
                if (content.mPage == curPage) {
                    pageExist = true;
                    pageContent = content;
                    break;
                }
            }
        }
        
        if (pageExist) {
            // preload the next page once all icons of this page are downloaded
            ThumbnailDownloader.getInstance().setOnAllIconDownloadCompleteListener(new ThumbnailDownloader.IAllIconDownloadCompleteListener(){
                @Override
                public void onAllIconDownloadComplete() {
                    preloadNextPage();
                }
            });
            mTopicPageView.setData(pageContent, mUri);
            // arg1 carries the animation choice; arg2 is not read by the handler.
            Message msg = mHandler.obtainMessage(MSG_FINISH, anim ? RIGHT_IN_ANIM:UP_OR_DOWN_ANIM, -1);
            mHandler.sendMessage(msg);
        } else {
            // The loading indicator appears only for the first load; swipe-triggered loads go
            // straight to the fetch.
            if(anim)
                mHandler.sendEmptyMessage(MSG_LOADING);
            loadTopicData();
        }
    }

    /**
     * Loads page+1 only when it is not already in history. It does not add to history itself;
     * PreloadTask just warms the icon cache.
     */
    private void preloadNextPage() {
        // Same lookup as start, but for page + 1. Example: current page 2 and history {1, 2} means
        // page 3 is missing, so PreloadTask runs. An empty history also starts a preload.
        boolean pageExist = false;
        List<TopicUri.PageContent> contentList = mUri.getHistoryList();
        TopicUri.PageContent pageContent = null;
        if (contentList.size() > 0) {
            int curPage = mUri.getPage() + 1;
            for (TopicUri.PageContent content : contentList) {
                if (content.mPage == curPage) {
                    pageExist = true;
                    pageContent = content;
                    break;
                }
            }
        }
        if(!pageExist){
             startPreloadTask();
        }
    }

    @Override
    public void onStart(IUri inputUri, Bundle bundle, WowSearchMainProxy proxy) {
        super.onStart(inputUri, bundle, proxy);

        if (inputUri != null && inputUri instanceof TopicUri) {
            // Reopens the gate, which a task cancelled in an earlier session may have left false.
            mCanLoadData = true;
            mUri = (TopicUri) inputUri;
            mProxy = proxy;

            // we never release view while exit the filter, so just create the
            // view if NULL
            mTopicPageView = this.getTopicPageView(mProxy);
            // The view must exist before its per-page count is read, and that count must be set
            // before start launches any task.
            mPerPageItems = mTopicPageView.getPerPageItems();
            start(true);
            proxy.setPageLoadListener(new SlideView.IPageLoadListener() {
                @Override
                public void onLoadNextPage() {                    
                    if(mCanLoadData){
                        // Stops the previous page's icon downloads before the page number changes.
                        ThumbnailDownloader.getInstance().stopLastDownload();
                        // The URI's page moves first, so start looks up and, if needed, fetches
                        // the new number.
                        mUri.setPage(mUri.getPage() + 1);
                        start(false);
                    }
                }

                @Override
                public void onLoadPrePage() {
                    if(mCanLoadData){
                        ThumbnailDownloader.getInstance().stopLastDownload();
                        mUri.setPage(mUri.getPage() - 1);
                        start(false);
                    }
                }

                @Override
                public void onLoadThumb() {
                    if (mTopicPageView != null)
                        mTopicPageView.loadIcon();
                }
            });
        }
    }

    private void loadTopicData() {
        mCanLoadData = false; //avoid event trigger reentry
        mTask = new LoadingTask();
        mTask.execute();
    }

    private void startPreloadTask() {
        // A new instance is created each time because an AsyncTask can execute only once.
        mPreloadTask = new PreloadTask();
        mPreloadTask.execute();
    }

    @Override
    public Bundle onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        if (mTask != null) {
            mTask.cancel(true);
        }
        if (mPreloadTask != null) {
            mPreloadTask.cancel(true);
        }
        if (mProxy != null)
            mProxy.hideNavScrollbar();
        ThumbnailDownloader.getInstance().stopLastDownload();
        // Clearing the history makes the next onStart fetch its pages again rather than reuse
        // cached ones.
        if (mUri != null && mUri.getHistoryList() != null && mUri.getHistoryList().size() > 0) {
            mUri.getHistoryList().clear();
        }

        return null;
    }

    @Override
    public void onDestory() {
        super.onDestory();
        Log.d(TAG, "onStop");
        if (mTask != null) {
            mTask.cancel(true);
        }
        if (mPreloadTask != null) {
            mPreloadTask.cancel(true);
        }
        
        if (mProxy != null)
            mProxy.hideNavScrollbar();
        ThumbnailDownloader.getInstance().stopLastDownload();
        if (mUri != null && mUri.getHistoryList() != null && mUri.getHistoryList().size() > 0) {
            mUri.getHistoryList().clear();
        }
    }
    
    @Override
    public void configChange(Configuration newConfig) {
        if (mTopicPageView != null) {
            mTopicPageView.checkOrientation();
        }
    }

    class LoadingTask extends AsyncTask<Void, Void, Void> {

        /**
         * Snapshot of the URI's category, subcategory and page, taken when the background work
         * begins. The stored page content records the page that was actually fetched, even if the
         * URI's page changes later.
         */
        private String mCategory;
        private String mSubCategory;
        private int mPage;
        private List<TopicItem> mTopicList;
        private TopicListData mTopicListData;
        private int mTotalCount;

        @Override
        protected Void doInBackground(Void... paramArrayOfParams) {
            // mCanLoadData was cleared when the task was queued. If the task is cancelled,
            // onPostExecute never runs and the flag stays false until the next onStart.
            mCategory = mUri.getCategory();
            mSubCategory = mUri.getSubCategory();
            mPage = mUri.getPage();
            if (!this.isCancelled()) {
                Log.i(TAG, "###" + mSubCategory + "  begin to load data!!!###");
                mTopicListData = DataManager.getInstance().getTopicListDataWithPage(mSubCategory, mPage, mPerPageItems);

                if (mTopicListData != null) {
                    mTopicList = mTopicListData.getTopicList();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {            
            // A null list means the fetch returned nothing or no list; the handler then reopens
            // gestures and hides the arrow.
            if (mTopicList == null) {
            	Log.i(TAG, "###Topic:" + mSubCategory + "  load data empty!!!###");
                mHandler.sendEmptyMessage(MSG_EMPTY);
            } else {
                Log.d(TAG, "page :" + mPage + "size :" + mTopicList.size());

                mTotalCount = mTopicListData.getTotalCount();
                Log.d(TAG, "###Topic list totalcounts:" + mTotalCount);

                TopicUri.PageContent pageContent = new TopicUri.PageContent();
                pageContent.mCategory = mCategory;
                pageContent.mSubCategory = mSubCategory;
                pageContent.mPage = mPage;
                pageContent.mTopicList = mTopicList;

                // A matching total count means the data set is unchanged, so the page is appended.
                // Otherwise the history is reset to just this page and the URI takes the new
                // total. Example: the URI holds 40, the server reports 42, and the old pages are
                // dropped.
                if (mUri.getTotalCount() == mTotalCount) {
                    mUri.getHistoryList().add(pageContent);
                } else {
                    mUri.getHistoryList().clear();
                    mUri.getHistoryList().add(pageContent);
                    mUri.setPage(mPage);
                    mUri.setTotalCount(mTotalCount);
                }
                
                // Re-entering start now finds the page in history, so it displays the page and
                // posts MSG_FINISH.
                start(mAnimRightIn);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "onCancelled");
        }
    }

    class PreloadTask extends AsyncTask<Void, Void, Void> {

        private String mCategory;
        private String mSubCategory;
        private int mPage;

        private List<TopicItem> mTopicList;
        private TopicListData mTopicListData;
        private int mTotalCount;

        @Override
        protected Void doInBackground(Void... paramArrayOfParams) {
            mCategory = mUri.getCategory();
            mSubCategory = mUri.getSubCategory();
            // Targets the page after the current one at the moment the background work runs.
            mPage = mUri.getPage() + 1;

            if (!this.isCancelled()) {
                Log.i(TAG, "###" + mSubCategory + "  begin to load data!!!###");
                mTopicListData = DataManager.getInstance().getTopicListDataWithPage(mSubCategory, mPage, mPerPageItems);

                if (mTopicListData != null) {
                    mTopicList = mTopicListData.getTopicList();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mTopicList != null) {
                Log.d(TAG, "page :" + mPage + "size :" + mTopicList.size());
                mTotalCount = mTopicListData.getTotalCount();
                Log.d(TAG, "###Topic list totalcounts:" + mTotalCount);

                TopicUri.PageContent pageContent = new TopicUri.PageContent();
                pageContent.mCategory = mCategory;
                pageContent.mSubCategory = mSubCategory;
                pageContent.mPage = mPage;
                pageContent.mTopicList = mTopicList;

                // Results are used only when the total count still matches the URI's. They are not
                // added to history; they only queue thumbnail downloads so the icons are cached
                // before the user swipes.
                if (mUri.getTotalCount() == mTotalCount && mTopicList != null) {
                    if (mTopicList != null && mTopicList.size() > 0) {
                        List<ThumbnailListItem> listItems = new ArrayList<ThumbnailListItem>();

                        for (TopicItem model : mTopicList) {
                            // Each topic is wrapped in a list item with a null first argument, and
                            // its thumb size is set from two integer resources.
                            TopicThumbAdapterListItem listItem = new TopicThumbAdapterListItem(null, model);
                            listItem.setThumbSize(mProxy.getResources().getInteger(2131165281),
                                    mProxy.getResources().getInteger(2131165282));

                            listItems.add(listItem);
                        }
                        // Hands the whole batch to the proxy's icon download manager in one call.
                        mProxy.getIconDownloadManager().executeListItems(listItems);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "onCancelled");
        }
    }
}
