/*
 * Runs a paged picture browser for a PictureUri, keeping each loaded page in the URI's history
 * list so it is fetched only once. start looks up the current page number in that history. If the
 * page is there, start hands it to the shared PicturePageView and posts MSG_FINISH so the handler
 * adds the view with an animation. If it is not, start runs LoadDataTask, whose onPostExecute
 * stores the page and calls start again. Once all thumbnails of a shown page finish downloading,
 * the next page is fetched ahead and its thumbnails queued. Swipe callbacks change the page number
 * and call start, gated by mCanLoadData.
 */
package com.syvorio.wowsearch.uri.filter.impl;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.R;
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
import com.syvorio.wowsearch.uri.impl.PictureUri;
import com.syvorio.wowsearch.view.PicturePageView;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class PictureUriFilter extends SimpleUriFilter {
    static final String TAG = "####PictureUriFilter";
    
    /**
     * Shared by the filter and both tasks: it holds the current page number, the known total count
     * and the history list, which the tasks read and LoadDataTask rewrites.
     */
    private PictureUri mUri;
    private WowSearchMainProxy mProxy;
    /**
     * Cleared by start and set again only when the handler processes MSG_FINISH or MSG_EMPTY, so
     * swipe callbacks that arrive while a page is loading are ignored.
     */
    private boolean mCanLoadData;
    /**
     * Remembered so that when LoadDataTask finishes and calls start again, the page is shown with
     * the same animation as the request that started the load.
     */
    private boolean mNeedRightIn;
    private LoadDataTask mLoadDataTask;
    private PreloadTask mPreloadTask;
    private PicturePageView mPicturePageView;
    /**
     * Latest total count reported by the server, passed to the view together with each page.
     */
    private int mTotalCount;
    
    private static final int FIRST_INDEX = 0;

    
    /**
     * MSG_FINISH carries the animation choice in arg2; the other two messages carry no arguments.
     */
    private static final int MSG_FINISH = 1;
    private static final int MSG_EMPTY = 2;
    private static final int MSG_LOADING = 3;
    
    /**
     * Values of MSG_FINISH's arg2; the handler adds no view for any other value.
     */
    private static final int ANIMATION_RIGHT_IN = 8;
    private static final int ANIMATION_UP_OR_DOWN = 9;
    
    /**
     * Creates the view once and reuses it on later onStart calls, so it is only ever built from
     * the first proxy passed in.
     */
    private PicturePageView getPicturePageView(WowSearchMainProxy proxy) {
        if (mPicturePageView == null) {
            mPicturePageView = new PicturePageView(proxy.getContext(), proxy);
        }
        return mPicturePageView;
    }
    @Override
    public boolean match(IUri uri, Bundle args) {
        return uri != null && uri instanceof PictureUri;
    }
    
    private void start(boolean needRightIn) {
        mNeedRightIn = needRightIn;
        mCanLoadData = false;
        // Linear search of the cached pages; the first entry whose pageNum matches wins.
        List<PictureUri.PageObject> list = mUri.getHistoryList();
        PictureUri.PageObject pageObject = null;
        int currentPage = mUri.getPage();
        for (int i = 0;i<list.size();i++) {
            PictureUri.PageObject mPageObject = list.get(i);
            if (mPageObject.pageNum == currentPage) {
                pageObject = mPageObject;
                break;
            }
        }
        if (pageObject != null) {
            // Registered before the data is set, so that once this page's thumbnails are all
            // downloaded the following page is preloaded.
            ThumbnailDownloader.getInstance().setOnAllIconDownloadCompleteListener(new ThumbnailDownloader.IAllIconDownloadCompleteListener(){
                
                @Override
                public void onAllIconDownloadComplete() {
                    PictureUriFilter.this.preloadNextPage();
                }});
            mPicturePageView.setData(pageObject, mUri, mTotalCount);
            // arg1 is always FIRST_INDEX and the handler never reads it; arg2 selects slide-in
            // from the right on first entry or up/down on a swipe.
            Message msg = mHandler.obtainMessage(MSG_FINISH, FIRST_INDEX,needRightIn?ANIMATION_RIGHT_IN:ANIMATION_UP_OR_DOWN);
            mHandler.sendMessage(msg); 
        } else {
            // Only the first entry, where start is called with true, shows the loading screen;
            // page changes from a swipe post no MSG_LOADING.
            if (mNeedRightIn) {
                mHandler.sendEmptyMessage(MSG_LOADING);
            }
            loadPageData();
        }
    }
    
    // Preloads the next page when it is not yet in the history.
    private void preloadNextPage() {
        List<PictureUri.PageObject> list = mUri.getHistoryList();
        PictureUri.PageObject pageObject = null;
        // The page after the shown one, so while page 3 is on screen this looks for page 4.
        int currentPage = mUri.getPage()+1;
        for (int i = 0;i<list.size();i++) {
            PictureUri.PageObject mPageObject = list.get(i);
            if (mPageObject.pageNum == currentPage) {
                pageObject = mPageObject;
                break;
            }
        }
        if (pageObject == null) {
            startPreloadTask();
        }
    }
    
    @Override
    public void onStart(IUri uri, Bundle args, WowSearchMainProxy proxy) {
        super.onStart(uri, args, proxy);
        // Other URI types return early and leave every field as it was.
        if (uri == null || !(uri instanceof PictureUri)) {
            return;
        }
        mUri = (PictureUri)uri;
        mProxy = proxy;
        mPicturePageView = getPicturePageView(mProxy);
        // Set to true only briefly, because start clears it again right away until the first page
        // is shown.
        mCanLoadData = true;
        mNeedRightIn = true;
        start(mNeedRightIn);
        // Registered after the first start, so a swipe callback can only arrive once the filter
        // has its URI and view.
        mProxy.setPageLoadListener(new SlideView.IPageLoadListener() {

            @Override
            public void onLoadThumb() {
                PictureUriFilter.this.loadPageThumbnail();
            }

            @Override
            public void onLoadPrePage() {
                // Stops the old page's thumbnail downloads before the page number changes;
                // start(false) then picks the up/down animation.
                if (mCanLoadData) {
                    ThumbnailDownloader.getInstance().stopLastDownload();
                    mUri.setPage(mUri.getPage()-1);
                    start(false);
                }
            }

            @Override
            public void onLoadNextPage() {
                if (mCanLoadData) {
                    ThumbnailDownloader.getInstance().stopLastDownload();
                    mUri.setPage(mUri.getPage()+1);
                    start(false);
                }
            }});
    }
    
    @Override
    public Bundle onStop() {
        // The tasks are cancelled with interruption allowed, so a blocking fetch may be cut short;
        // their results are then not delivered to onPostExecute.
        super.onStop();
        Log.d(TAG, "onStop");
        if (mLoadDataTask != null) {
            mLoadDataTask.cancel(true);
        }
        if (mPreloadTask != null) {
            mPreloadTask.cancel(true);
        }
        if (mProxy != null) {
            mProxy.hideNavScrollbar();
        }
        ThumbnailDownloader.getInstance().stopLastDownload();
        if (mUri != null && mUri.getHistoryList() != null && mUri.getHistoryList().size() > 0) {
            // Clearing the history means that opening this URI again fetches every page anew.
            mUri.getHistoryList().clear();
        }
        // Returns null, so no state is saved for a later restart.
        return null;
    }

    @Override
    public void onDestory() {
        // Repeats onStop's teardown; each step tolerates running twice, since cancelling a
        // finished task or clearing an empty list does nothing.
        super.onDestory();
        Log.d(TAG, "onStop");
        if (mLoadDataTask != null) {
            mLoadDataTask.cancel(true);
        }
        if (mPreloadTask != null) {
            mPreloadTask.cancel(true);
        }
        if (mProxy != null) {
            mProxy.hideNavScrollbar();
        }
        ThumbnailDownloader.getInstance().stopLastDownload();
        if (mUri != null && mUri.getHistoryList() != null && mUri.getHistoryList().size() > 0) {
            mUri.getHistoryList().clear();
        }
    }
    
    
    private void loadPageData() {
        // A new task is made on every call because an AsyncTask can execute only once; the
        // reference is kept so onStop can cancel it.
        mLoadDataTask = new LoadDataTask();
        mLoadDataTask.execute();
    }
    
    private void startPreloadTask() {
        // Same pattern as loadPageData: one fresh task per call, kept for cancellation.
        mPreloadTask = new PreloadTask();
        mPreloadTask.execute();
    }
    
    private void loadPageThumbnail() {
        if (mPicturePageView != null) {
            mPicturePageView.loadIcon();
        }
    }
    
    /**
     * Created with no Looper argument, so messages run on the thread that built the filter, and
     * every view change happens there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_FINISH:
                mCanLoadData = true;
                if (mPicturePageView != null) {
                    // The scrollbar gets the page number and the count of cached pages, not the
                    // total number of pages.
                    mProxy.showNavScrollbar(mUri.getPage(), mUri.getHistoryList().size());
                    if (msg.arg2 == ANIMATION_RIGHT_IN) {
                        mProxy.addDynamicViewWithRightInAnimation(mPicturePageView);
                    } else if (msg.arg2 == ANIMATION_UP_OR_DOWN) {
                        mProxy.addDynamicViewWithUpOrDownAnimation(mPicturePageView);
                    }
                }
                
                break;
            case MSG_EMPTY:
                mCanLoadData = true;
                // Re-enables swiping so the user can leave a page that came back empty.
                mProxy.showNoData();
                break;
            case MSG_LOADING:
                mProxy.showLoading();
                break;
            }
        }
    };
    
    @Override
    public void configChange(Configuration newConfig) {
        if (mPicturePageView != null) {
            mPicturePageView.checkOrientation();
        }
    }
    /**
     * Copies the URI's category, subcategory and page at the start of the fetch, so onPostExecute
     * records exactly what was requested. Its mTotalCount shadows the outer field, which is why
     * the outer one is written through PictureUriFilter.this.
     */
    class LoadDataTask extends AsyncTask<Void, Void, Void> {
        private String mCategory; 
        private String mSubcategory;
        private int mPage;
        private DataList mDataList;
        private int mTotalCount;
        private List<PromotionInfoItem> mAdData = null;

        @Override
        protected Void doInBackground(Void... params) {
            // Keeps swipe callbacks disabled for the whole fetch, in addition to the clearing
            // already done by start.
            mCanLoadData = false;
            mCategory = mUri.getCategory();
            mSubcategory = mUri.getSubcategory();
            mPage = mUri.getPage();
            mTotalCount = mUri.getTotalCount();
            Log.i(TAG, "###"+mCategory+"  begin to load data!!!###page num:"+mPage);
            if (!isCancelled()) {
                // A null or blank subcategory uses offset paging over the category; otherwise the
                // server's own page numbers are used.
                if (mSubcategory == null || "".equals(mSubcategory.trim())) {
                    
                    if (!isCancelled()) {
                        // The first page has its own size, passes 1 rather than -1 as the last
                        // argument, and is the only case that reads the promotion list.
                        if (mPage == 1) {
                            int startIndex = FIRST_INDEX;
                            int limit = mPicturePageView.getPerPageItemsAtFirst();
                            mDataList = DataManager.getInstance()
                                        .getResCategoryDataWithLimit(mCategory, startIndex, limit, 1);
                            if (mDataList != null) {
                                Log.d(TAG,"startIndex---"+startIndex+"limit---"+limit+"datalist size"+mDataList.getDataList().size());
                                mAdData = mDataList.getPromotionList();
                                if (mAdData != null) {
                                    Log.d(TAG,"TopicList load at first time---size:"+mAdData.size());
                                }
                            }
                        } else {
                            // Skips the first page and then the full later pages before this one:
                            // with 20 items on page one and 30 on the others, page 4 starts at
                            // 0+20+2*30=80 and asks for 30 items.
                            int startIndex = FIRST_INDEX+mPicturePageView.getPerPageItemsAtFirst()+(mPage-2)*mPicturePageView.getPerPageItemsAtOther();
                            int limit = mPicturePageView.getPerPageItemsAtOther();
                            mDataList = DataManager.getInstance()
                                    .getResCategoryDataWithLimit(mCategory, startIndex, limit, -1);
                            if (mDataList != null) {
                                Log.d(TAG,"startIndex---"+startIndex+"limit---"+limit+"datalist size"+mDataList.getDataList().size());
                            }
                        }
                    }
                } else {
                    if (!isCancelled()) {
                        // The subcategory request sends the page number itself, with the view's
                        // per-page size; no promotions are read.
                        mDataList = DataManager.getInstance()
                                .getResCategoryByIdDataWithPage("picture", mSubcategory, mPage, mPicturePageView.getPerPageItemAtSubCategory());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null result or a total of zero counts as empty and shows the no-data screen.
            if (mDataList!=null && mDataList.getTotalCount()>0) {
                mTotalCount = mDataList.getTotalCount();
                PictureUriFilter.this.mTotalCount = mTotalCount;
                PictureUri.PageObject pageObject = new PictureUri.PageObject();
                pageObject.category = mCategory;
                pageObject.subcategory = mSubcategory;
                pageObject.pageNum = mPage;
                pageObject.pageDataList = mDataList;
                pageObject.adinfoData = mAdData;
                // An unchanged total means the cached pages are still in line, so this page is
                // appended. A changed total discards them: with pages 1 and 2 cached for a total
                // of 100, a report of 105 leaves only this page, and the URI takes this page and
                // the new total.
                if (mUri.getTotalCount() == mTotalCount) {
                    mUri.getHistoryList().add(pageObject);
                } else {
                    mUri.getHistoryList().clear();
                    mUri.getHistoryList().add(pageObject);
                    mUri.setPage(mPage);
                    mUri.setTotalCount(mTotalCount);
                }
                Log.d(TAG, "mUri counts"+mUri.getTotalCount()+"mTotalcount"+mTotalCount+"pages"+mPicturePageView.getTotalPages());
                // Calling start again now finds the page in history, so the view gets its data and
                // MSG_FINISH is posted with the original animation.
                start(mNeedRightIn);
                Log.i(TAG, "###loading data finish!!!###");
            } else {
                mHandler.sendEmptyMessage(MSG_EMPTY);
                Log.i(TAG, "###loading data empty!!!###");
            }
        }
    }
    
    // Loads the page after the current one and queues its thumbnails for download.
    class PreloadTask extends AsyncTask<Void, Void, Void> {
        private String mCategory; 
        private String mSubcategory;
        private int mPage;
        private DataList mDataList;
        private int mTotalCount;
        private List<PromotionInfoItem> mAdData = null;

        @Override
        protected Void doInBackground(Void... params) {
            mCategory = mUri.getCategory();
            mSubcategory = mUri.getSubcategory();
            // One page ahead of the URI. This task never touches mCanLoadData, so swiping stays
            // enabled during a preload.
            mPage = mUri.getPage()+1;
            mTotalCount = mUri.getTotalCount();
            Log.i(TAG, "###"+mCategory+"  begin to load data!!!###page num:"+mPage);
            if (!isCancelled()) {
                if (mSubcategory == null || "".equals(mSubcategory.trim())) {
                    
                    if (!isCancelled()) {
                        if (mPage == 1) {
                            int startIndex = FIRST_INDEX;
                            int limit = mPicturePageView.getPerPageItemsAtFirst();
                            mDataList = DataManager.getInstance()
                                        .getResCategoryDataWithLimit(mCategory, startIndex, limit, 1);
                            if (mDataList != null) {
                                Log.d(TAG,"startIndex---"+startIndex+"limit---"+limit+"datalist size"+mDataList.getDataList().size());
                                mAdData = mDataList.getPromotionList();
                                if (mAdData != null) {
                                    Log.d(TAG,"TopicList load at first time---size:"+mAdData.size());
                                }
                            }
                        } else {
                            // Same offset formula as in LoadDataTask, applied to the next page
                            // number.
                            int startIndex = FIRST_INDEX+mPicturePageView.getPerPageItemsAtFirst()+(mPage-2)*mPicturePageView.getPerPageItemsAtOther();
                            int limit = mPicturePageView.getPerPageItemsAtOther();
                            mDataList = DataManager.getInstance()
                                    .getResCategoryDataWithLimit(mCategory, startIndex, limit, -1);
                            if (mDataList != null) {
                                Log.d(TAG,"startIndex---"+startIndex+"limit---"+limit+"datalist size"+mDataList.getDataList().size());
                            }
                        }
                    }
                } else {
                    if (!isCancelled()) {
                        mDataList = DataManager.getInstance()
                                .getResCategoryByIdDataWithPage("picture", mSubcategory, mPage, mPicturePageView.getPerPageItemAtSubCategory());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty or failed result is dropped without any message.
            if (mDataList!=null && mDataList.getTotalCount()>0) {
                mTotalCount = mDataList.getTotalCount();
                PictureUriFilter.this.mTotalCount = mTotalCount;
                PictureUri.PageObject pageObject = new PictureUri.PageObject();
                pageObject.category = mCategory;
                pageObject.subcategory = mSubcategory;
                pageObject.pageNum = mPage;
                pageObject.pageDataList = mDataList;
                pageObject.adinfoData = mAdData;
                List<ListItem> list = mDataList.getDataList();
                // Thumbnails are queued only when the reported total matches the URI's, so a
                // dataset that changed since the last load starts no downloads.
                if (mUri.getTotalCount() == mTotalCount && mDataList != null) {
                    if (list != null && list.size()>0) {
                        List<ThumbnailListItem> mIconList = new ArrayList<ThumbnailListItem>();
                        for (ListItem item:list) {
                            ThumbAdapterListItem newItem = new ThumbAdapterListItem(item);
                            // Each thumbnail is sized from the width and height integer resources.
                            newItem.setThumbSize(mProxy.getResources().getInteger(R.integer.thumbnail_size_width),mProxy.getResources().getInteger(R.integer.thumbnail_size_height));
                            mIconList.add(newItem);
                        }
                        // The whole page's thumbnails go to the icon download manager in a single
                        // call.
                        mProxy.getIconDownloadManager().executeListItems(mIconList);
                    }
                }
            }
        }
    }

}
