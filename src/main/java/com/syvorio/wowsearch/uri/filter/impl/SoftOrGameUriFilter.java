/*
 * Serves paged lists of software or game entries for a SoftOrGameUri, keeping loaded pages in the
 * uri's data list and showing them in one reused page view. onStart registers that view for
 * download status, shows the current page through start, and installs a page-load listener whose
 * previous and next callbacks shift the page number and call start again. start shows a cached
 * page through the main-thread handler; on a cache miss it queues a LoadingTask, which fetches the
 * page in the background, stores it and calls start again so the cached branch displays it. Once
 * the current page's icons finish downloading, a PreloadTask fetches thumbnails for the next page.
 * mCanLoadData blocks swipes while a query is pending, and onStop and onDestory cancel the tasks,
 * stop downloads and empty the cache.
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
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.SoftOrGameUri;
import com.syvorio.wowsearch.utils.n.util.LogUtils;
import com.syvorio.wowsearch.view.SoftOrGamePageView;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class SoftOrGameUriFilter extends SimpleUriFilter {
    static final String TAG = "SoftOrGameUriFilter";
    private SoftOrGameUri mUri;
    /**
     * Hold the most recently started tasks so onStop and onDestory can cancel them; each new load
     * or preload replaces the reference.
     */
    private LoadingTask mTask;
    private PreloadTask mPreloadTask;

    private WowSearchMainProxy mProxy;
    /**
     * Total count from the most recently completed load or preload; it is passed to the page view
     * and compared with the uri's stored total to tell whether the result set changed.
     */
    private int mTotalCount;

    private SoftOrGamePageView mSoftOrGamePageView;
    /**
     * Creates the page view on first use and returns the same instance afterwards, so the proxy
     * argument only matters on the first call.
     */
    private SoftOrGamePageView getSoftOrGamePageView(WowSearchMainProxy proxy) {
        if (mSoftOrGamePageView == null) {
            mSoftOrGamePageView = new SoftOrGamePageView(proxy.getContext(), proxy);
        }
        return mSoftOrGamePageView;
    }

    /**
     * Values carried in arg1 of MSG_FINISH: RIGHT_IN_ANIM for the first display from onStart,
     * UP_OR_DOWN_ANIM for displays after a swipe.
     */
    private static final int UP_OR_DOWN_ANIM = 0;
    private static final int RIGHT_IN_ANIM = 1;

    private static final int FIRST_INDEX = 0;

    /**
     * Animation requested for the pending load, kept so LoadingTask.onPostExecute can hand it back
     * to start.
     */
    private boolean mAnimRightIn;

    /**
     * True when no page query is pending; the previous and next callbacks change the page number
     * only while it is set.
     */
    private boolean mCanLoadData;

    private static final int MSG_LOADING = 1;
    private static final int MSG_FINISH = 2;
    private static final int MSG_EMPTY = 3;
    private static final int MSG_CANCEL = 4;

    /**
     * Runs on the thread that created the filter and does all view work; the finish, empty and
     * cancel branches re-enable page loading.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOADING:
                    mProxy.showLoading();
                    mProxy.hideNavScrollbar();
                    break;
                case MSG_FINISH:
                    mCanLoadData = true;
                    if (mSoftOrGamePageView != null) {
                        // The scrollbar receives the current page number and the number of pages
                        // currently cached in the uri.
                        mProxy.showNavScrollbar(mUri.getPageNo(), mUri.getData().size());

                        if (msg.arg1 == RIGHT_IN_ANIM) {
                            mProxy.addDynamicViewWithRightInAnimation(mSoftOrGamePageView);
                        } else {
                            mProxy.addDynamicViewWithUpOrDownAnimation(mSoftOrGamePageView);
                        }
                    }
                    break;
                case MSG_EMPTY:
                    mCanLoadData = true;
                    mProxy.showNoData();
                    mProxy.hideNavScrollbar();
                    break;
                case MSG_CANCEL:
                    mCanLoadData = true;
                    break;
                default:
                    break;
            }
        }
    };

    public SoftOrGameUriFilter() {
    }

    @Override
    public boolean match(IUri uri, Bundle bundle) {
        // instanceof is already false for null, so this is true only for a SoftOrGameUri instance.
        return (uri != null && uri instanceof SoftOrGameUri) ? true : false;
    }

    @Override
    public void onStart(IUri uri, Bundle bundle, WowSearchMainProxy proxy) {
        super.onStart(uri, bundle, proxy);
        if (uri == null || !(uri instanceof SoftOrGameUri)) {
            return;
        }
        // Resets state on every start so a previous session's pending flag cannot block the first
        // load.
        mCanLoadData = true;
        mAnimRightIn = true;

        mUri = (SoftOrGameUri)uri;
        mProxy = proxy;
        mSoftOrGamePageView = getSoftOrGamePageView(mProxy);
        // Paired with the unregister calls in onStop and onDestory.
        DownloadStatusObservable.getInstance().registerObserver(mSoftOrGamePageView);

        // Called before the listener is installed, and with true, so the first page slides in from
        // the right and shows the loading indicator on a cache miss.
        start(true);

        proxy.setPageLoadListener(new SlideView.IPageLoadListener() {

            @Override
            public void onLoadThumb() {
                updateThumb();
            }

            @Override
            public void onLoadPrePage() {
                if (mCanLoadData) {
                    // Stops the thumbnail download of the page being left before the page number
                    // changes.
                    ThumbnailDownloader.getInstance().stopLastDownload();
                    mUri.setPageNo(mUri.getPageNo() - 1);
                    start(false);
                }
            }

            @Override
            public void onLoadNextPage() {
                if (mCanLoadData) {
                    ThumbnailDownloader.getInstance().stopLastDownload();
                    mUri.setPageNo(mUri.getPageNo() + 1);
                    start(false);
                }
            }
        });
    }

    /**
     * Looks up the current page number in the cache by linear scan. Example: pages 1 and 2 are
     * cached and page 3 is requested, so the scan misses and a LoadingTask runs; when it finishes,
     * page 3 is added and start runs again, this time taking the hit branch.
     */
    private void start(boolean animRightIn) {
        mAnimRightIn = animRightIn;

        boolean isExist = false;
        SoftOrGameUri.PageContent pageContent = null;
        List<SoftOrGameUri.PageContent> contentArray = mUri.getData();
        if (contentArray.size() > 0) {
            final int temp = mUri.getPageNo();
            for(SoftOrGameUri.PageContent data : contentArray) {
                if (data.mPageNo == temp) {
                    isExist = true;
                    pageContent = data;
                    break;
                }
            }
        }

        if (isExist && pageContent != null) {
            ThumbnailDownloader mThumbnailThread = ThumbnailDownloader.getInstance();
            // The completion listener set here lets preloadNextPage run only after the current
            // page's icons have finished, so both do not download at once.
            mThumbnailThread.setOnAllIconDownloadCompleteListener(new ThumbnailDownloader.IAllIconDownloadCompleteListener() {
                @Override
                public void onAllIconDownloadComplete() {
                    LogUtils.td(TAG, "onAllIconDownloadComplete");
                    preloadNextPage();
                }
            });
            // The view gets its data here, but it is attached to the screen only when the handler
            // processes MSG_FINISH.
            mSoftOrGamePageView.setData(pageContent, mUri, mTotalCount);

            // Example: start(false) after a swipe yields arg1 = UP_OR_DOWN_ANIM (0); start(true)
            // yields RIGHT_IN_ANIM (1).
            Message message = mHandler.obtainMessage(MSG_FINISH,
                    animRightIn == false ? UP_OR_DOWN_ANIM : RIGHT_IN_ANIM, 0);
            mHandler.sendMessage(message);
        } else {
            // Only right-in loads show the loading indicator; swipe loads just queue the query.
            if (animRightIn) {
                mHandler.sendEmptyMessage(MSG_LOADING);
            }
            pageQuery();
        }


    }

    // Preloads the next page when it is not cached yet.
    private void preloadNextPage() {
        // Example: on page 2 with pages 2 and 3 cached, nothing runs; with only page 2 cached, a
        // PreloadTask fetches thumbnails for page 3.
        boolean isExist = false;
        SoftOrGameUri.PageContent pageContent = null;
        List<SoftOrGameUri.PageContent> contentArray = mUri.getData();
        if (contentArray.size() > 0) {
            final int temp = mUri.getPageNo() + 1;
            for(SoftOrGameUri.PageContent data : contentArray) {
                if (data.mPageNo == temp) {
                    isExist = true;
                    pageContent = data;
                    break;
                }
            }
        }

        if (!isExist) {
            startPreloadTask();
        }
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
        ThumbnailDownloader.getInstance().stopLastDownload();
        if (mSoftOrGamePageView != null) {
            DownloadStatusObservable.getInstance().unregisterObserver(mSoftOrGamePageView);
        }

        if (mUri != null) {
            if (mUri.getData() != null && mUri.getData().size() > 0) {
                mUri.getData().clear();
            }
        }
        if (mProxy != null) {
            mProxy.hideNavScrollbar();
        }
        return null;
    }

    /**
     * Every cache miss in start funnels through here, and the new task replaces mTask.
     */
    private void pageQuery() {
        // Cleared on the main thread as the task is queued and set again only through handler
        // messages, so page swipes are ignored until MSG_FINISH, MSG_EMPTY or MSG_CANCEL is handled.
        mCanLoadData = false;
        mTask = new LoadingTask();
        mTask.execute();
    }

    private void startPreloadTask() {
        mPreloadTask = new PreloadTask();
        mPreloadTask.execute();
    }

    /**
     * Runs the same queries as LoadingTask but for the page after the current one, and uses the
     * result only to start thumbnail downloads.
     */
    class PreloadTask extends AsyncTask<Void, Void, Void> {
        private String mCategory;
        private String mSubCategory;
        private DataList mDataList;
        private List<PromotionInfoItem> mAdData;
        private int mPageNo;
        private int mPageSize;

        @Override
        protected Void doInBackground(Void... params) {
            // The target page is read from mUri when the background work starts, not when the task
            // is created.
            mPageNo = mUri.getPageNo() + 1;
            mPageSize = mSoftOrGamePageView.getPerPageItemsAtCategory();

            mCategory = mUri.getCategory();
            mSubCategory = mUri.getSubcategoryId();

            Log.d(TAG, "###load page = " + mUri.getPageNo() + " , category = " + mCategory + " , subCategory = " + mSubCategory + "###");

            // Only "soft" and "game" are queried; any other category leaves mDataList null, and
            // onPostExecute then logs and returns.
            if ("soft".equals(mCategory)) {
                if (!isCancelled()) {
                    // With no subcategory, or one that is blank after trimming, the offset-based
                    // list query is used; otherwise the by-id query takes the page number and the
                    // category page size.
                    if (mSubCategory == null || "".equals(mSubCategory.trim())) {
                        if (!isCancelled()) {
                            loadListData("soft");
                        }
                    } else {
                        if (!isCancelled()) {
                            mDataList = DataManager.getInstance().getResCategoryByIdDataWithPage("soft", mSubCategory, mPageNo, mPageSize);
                        }
                    }
                }
            } else if ("game".equals(mCategory)) {
                if (!isCancelled()) {
                    if (mSubCategory == null || "".equals(mSubCategory.trim())) {
                        if (!isCancelled()) {
                            loadListData("game");
                        }
                    } else {
                        if (!isCancelled()) {
                            mDataList = DataManager.getInstance().getResCategoryByIdDataWithPage("game", mSubCategory, mPageNo, mPageSize);
                        }
                    }
                }
            }

            return null;
        }

        /**
         * The first page holds getPerPageItemsAtFirst items and later pages
         * getPerPageItemsAtOther. Example: with 8 first and 12 other, page 3 starts at 0 + 8 + (3
         * - 2) * 12 = 20 with limit 12.
         */
        private void loadListData(String resType) {
            if (mPageNo == 1) {
                int start = FIRST_INDEX;
                int limit = mSoftOrGamePageView.getPerPageItemsAtFirst();
                mDataList = DataManager.getInstance().getResCategoryDataWithLimit(resType, start, limit, 1);
                loadTopicData(resType);
            } else {
                int start = FIRST_INDEX + mSoftOrGamePageView.getPerPageItemsAtFirst() + (mPageNo - 2) * mSoftOrGamePageView.getPerPageItemsAtOther();
                int limit = mSoftOrGamePageView.getPerPageItemsAtOther();
                mDataList = DataManager.getInstance().getResCategoryDataWithLimit(resType, start, limit, -1);
            }
        }

        /**
         * Promotions are taken from the same DataList only on page 1 without a subcategory; here
         * the subcategory is not trimmed before the empty check.
         */
        private void loadTopicData(String resType) {
            if (mPageNo == 1) {
                if (mSubCategory == null || "".equals(mSubCategory)) {
                    if (mDataList != null) {
                        mAdData = mDataList.getPromotionList();
                    }
                    if (mAdData != null) {
                        Log.d(TAG, "TopicList load at first time---size:"+mAdData.size());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null list or a total of zero counts as no data, and the preload stops without
            // notifying the handler.
            int totalcount = 0;
            if (mDataList != null) {
                totalcount = mDataList.getTotalCount();
            }
            if (mDataList == null || totalcount == 0) {
                Log.w(TAG, "page = " + mUri.getPageNo() + " , category = " + mCategory + " , subCategory = " + mSubCategory + " page data error!");
                return;
            }
            mTotalCount = mDataList.getTotalCount();
            mTotalCount = mTotalCount;
            SoftOrGameUri.PageContent contentData = new SoftOrGameUri.PageContent();
            contentData.mCategory = mCategory;
            contentData.mSubCategoryId = mSubCategory;
            contentData.mPageNo = mPageNo;
            contentData.mDataList = mDataList;
            contentData.mAdData = mAdData;
            // Only the thumbnails are preloaded here; the page itself is not cached.
            if (mUri.getTotalCount() == mTotalCount) {
                if (mDataList != null) {
                    List<ListItem> dataList = mDataList.getDataList();
                    if (dataList != null && dataList.size() > 0) {
                        List<ThumbnailListItem> thumbnailList = new ArrayList<ThumbnailListItem>();
                        for (ListItem listItem : dataList) {
                            ThumbAdapterListItem adapterListItem = new ThumbAdapterListItem(listItem);
                            // Each item gets a thumbnail width and height read from integer
                            // resources before the list goes to the proxy's icon download manager.
                            adapterListItem.setThumbSize(mProxy.getResources().getInteger(2131165277),
                                    mProxy.getResources().getInteger(2131165278));
                            thumbnailList.add(adapterListItem);
                        }
                        mProxy.getIconDownloadManager().executeListItems(thumbnailList);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "onCancelled " + this.toString());
        }

    }

    /**
     * Fetches the current page, stores it in the uri's cache and calls start again so the normal
     * cache path displays it.
     */
    class LoadingTask extends AsyncTask<Void, Void, Void> {
        private String mCategory;
        private String mSubCategory;
        private DataList mDataList;
        private List<PromotionInfoItem> mAdData;
        private int mPageNo;
        private int mPageSize;

        @Override
        protected Void doInBackground(Void... params) {
            // The page number and page size are read when the background work starts, so a page
            // change made before that point is picked up.
            mPageNo = mUri.getPageNo();
            mPageSize = mSoftOrGamePageView.getPerPageItemsAtCategory();

            mCategory = mUri.getCategory();
            mSubCategory = mUri.getSubcategoryId();

            Log.d(TAG, "###load page = " + mUri.getPageNo() + " , category = " + mCategory + " , subCategory = " + mSubCategory + "###");

            if ("soft".equals(mCategory)) {
                if (!isCancelled()) {
                    if (mSubCategory == null || "".equals(mSubCategory.trim())) {
                        if (!isCancelled()) {
                            loadListData("soft");
                        }
                    } else {
                        if (!isCancelled()) {
                            mDataList = DataManager.getInstance().getResCategoryByIdDataWithPage("soft", mSubCategory, mPageNo, mPageSize);
                        }
                    }
                }
            } else if ("game".equals(mCategory)) {
                if (!isCancelled()) {
                    if (mSubCategory == null || "".equals(mSubCategory.trim())) {
                        if (!isCancelled()) {
                            loadListData("game");
                        }
                    } else {
                        if (!isCancelled()) {
                            mDataList = DataManager.getInstance().getResCategoryByIdDataWithPage("game", mSubCategory, mPageNo, mPageSize);
                        }
                    }
                }
            }

            return null;
        }

        private void loadListData(String resType) {
            if (mPageNo == 1) {
                int start = FIRST_INDEX;
                int limit = mSoftOrGamePageView.getPerPageItemsAtFirst();
                mDataList = DataManager.getInstance().getResCategoryDataWithLimit(resType, start, limit, 1);
                loadTopicData(resType);
            } else {
                // Same offset formula as in PreloadTask: first-page size plus (page - 2) times the
                // size of later pages.
                int start = FIRST_INDEX + mSoftOrGamePageView.getPerPageItemsAtFirst() + (mPageNo - 2) * mSoftOrGamePageView.getPerPageItemsAtOther();
                int limit = mSoftOrGamePageView.getPerPageItemsAtOther();
                mDataList = DataManager.getInstance().getResCategoryDataWithLimit(resType, start, limit, -1);
            }
        }

        private void loadTopicData(String resType) {
            if (mPageNo == 1) {
                if (mSubCategory == null || "".equals(mSubCategory)) {
                    if (mDataList != null) {
                        mAdData = mDataList.getPromotionList();
                    }
                    if (mAdData != null) {
                        Log.d(TAG, "TopicList load at first time---size:"+mAdData.size());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            int totalcount = 0;
            if (mDataList != null) {
                totalcount = mDataList.getTotalCount();
            }
            // An empty result sends MSG_EMPTY, which shows the no-data view and re-enables page
            // loading.
            if (mDataList == null || totalcount == 0) {
                Log.w(TAG, "page = " + mUri.getPageNo() + " , category = " + mCategory + " , subCategory = " + mSubCategory + " page data error!");
                mHandler.sendEmptyMessage(MSG_EMPTY);
                return;
            }
            mTotalCount = mDataList.getTotalCount();
            mTotalCount = mTotalCount;
            SoftOrGameUri.PageContent contentData = new SoftOrGameUri.PageContent();
            contentData.mCategory = mCategory;
            contentData.mSubCategoryId = mSubCategory;
            contentData.mPageNo = mPageNo;
            contentData.mDataList = mDataList;
            contentData.mAdData = mAdData;
            // If the total is unchanged, the page is appended to the cache; otherwise the cache is
            // cleared first and the new total is stored. Example: stored total 40 and new total 42
            // leave only this page cached, with 42 recorded.
            if (mUri.getTotalCount() == mTotalCount) {
                mUri.getData().add(contentData);
            } else {
                mUri.getData().clear();
                mUri.getData().add(contentData);
                mUri.setTotalCount(mTotalCount);
            }
            // The page is now cached, so start takes the hit branch and sends MSG_FINISH with the
            // animation from the original request.
            start(mAnimRightIn);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "onCancelled " + this.toString());
        }

    }

    /**
     * Called from the listener's onLoadThumb to load icons for the page currently in the view.
     */
    private void updateThumb() {
        if (mSoftOrGamePageView != null) {
            mSoftOrGamePageView.loadIcon();
        }
    }

    @Override
    public void configChange(Configuration newConfig) {
        if (mSoftOrGamePageView != null) {
            mSoftOrGamePageView.checkOrientation();
        }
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
        ThumbnailDownloader.getInstance().stopLastDownload();
        if (mSoftOrGamePageView != null) {
            DownloadStatusObservable.getInstance().unregisterObserver(mSoftOrGamePageView);
        }

        if (mUri != null) {
            if (mUri.getData() != null && mUri.getData().size() > 0) {
                mUri.getData().clear();
            }
        }
        if (mProxy != null) {
            mProxy.hideNavScrollbar();
        }
    }

}
