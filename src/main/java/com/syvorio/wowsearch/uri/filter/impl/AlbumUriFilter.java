/*
 * Shows an album of local files for an AlbumUri. onStart posts a loading message and runs a
 * background task that reads the directory contents for the entry's album type and album, stores
 * them in the entry and posts a finish message. The handler then builds or reuses one AlbumView,
 * renders the entry, slides it in from the right and installs a page listener that steps the
 * entry's page; after onStop, messages are dropped until the next onStart.
 */
package com.syvorio.wowsearch.uri.filter.impl;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.local.DirectoryContents;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.AlbumUri;
import com.syvorio.wowsearch.view.AlbumView;
import com.syvorio.wowsearch.widget.SlideView;

public class AlbumUriFilter extends SimpleUriFilter {
    private static final String TAG = "VideoAlbumUriFilter";
    private static final int MSG_LOADING = 1;
    private static final int MSG_FINISH = 2;
    private static final int MSG_EMPTY = 3;
    private static final int MSG_CANCEL = 4;
    /**
     * Held separately from the base class's private proxy field; onStart assigns both the same
     * proxy.
     */
    private WowSearchMainProxy mProxy;
    private AlbumUri mAlbumUri;
    private AlbumView mAlbumView;
    /**
     * Set by onStop and cleared by onStart; the load task is not cancelled, so a finish message
     * may still arrive and must be ignored.
     */
    private boolean mIsStop;
    /**
     * Created without a Looper argument, so messages run on the looper of the thread that
     * constructs the filter, where view work can be done.
     */
    private Handler mHandler = new Handler() {

        @Override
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
                    public void onLoadThumb() {
                    }

                    @Override
                    public void onLoadPrePage() {

                        // Example: from page 3 this sets page 2, re-renders the same view for it
                        // and swaps it in with the up/down animation instead of a right-in slide.
                        mAlbumUri.setCurrentPage(mAlbumUri.getCurrentPage() - 1);
                        mAlbumView.handleUri(mAlbumUri);
                        mProxy.addDynamicViewWithUpOrDownAnimation(mAlbumView);
                    }

                    @Override
                    public void onLoadNextPage() {

                        mAlbumUri.setCurrentPage(mAlbumUri.getCurrentPage() + 1);
                        Log.d(TAG, "[debug] Current Page." + mAlbumUri.getCurrentPage());
                        mAlbumView.handleUri(mAlbumUri);
                        mProxy.addDynamicViewWithUpOrDownAnimation(mAlbumView);
                    }
                });
                // The view is created once and reused for each later start of this filter.
                if (mAlbumView == null) {
                    mAlbumView = new AlbumView(mProxy);
                }
                mAlbumView.handleUri(mAlbumUri);
                mProxy.addDynamicViewWithRightInAnimation(mAlbumView);
                break;
            case MSG_EMPTY:
                mProxy.showNoData();
                break;
            case MSG_CANCEL:
                break;
            default:
                break;
            }
        }
    };

    @Override
    public boolean match(IUri uri, Bundle data) {
        return uri instanceof AlbumUri;
    }

    @Override
    public void onStart(IUri uri, Bundle data, WowSearchMainProxy proxy) {

        super.onStart(uri, data, proxy);

        if (uri != null && uri instanceof AlbumUri) {
            mIsStop = false;
            mAlbumUri = (AlbumUri) uri;
            mProxy = proxy;
            mHandler.sendEmptyMessage(MSG_LOADING);


            // AsyncTask instances run only once, so a new task is made per start; the type and
            // album are copied in on the calling thread.
            new LoadingTask().start(mAlbumUri.getAlumType(), mAlbumUri.getSpecifiedAlbum());
        }
    }

    @Override
    public Bundle onStop() {
        super.onStop();
        mIsStop = true;
        if (mAlbumView != null) {
            mAlbumView.notifyRemoved();
        }
        return null;
    }

    @Override
    public void configChange(Configuration newConfig) {
        if (mAlbumView != null) {
            mAlbumView.onOrientationChanged();
        }
    }

    /**
     * Reads the album off the main thread; the Integer parameter and result carry no data.
     */
    class LoadingTask extends AsyncTask<Integer, Integer, Integer> {

        private String mAlbumType;
        private String mSpecifiedAlbum;

        public void start(String albumType, String specifiedAlbum) {
            mAlbumType = albumType;
            mSpecifiedAlbum = specifiedAlbum;
            execute(0);
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            long start = System.currentTimeMillis();
            Log.d(TAG, "[debug] " + mAlbumType + "&" + mSpecifiedAlbum);
            DirectoryContents albumMgrData = LocalDataManager.getInstance().getDirectoryContents(
                    mAlbumType, mSpecifiedAlbum);
            long stop = System.currentTimeMillis();
            Log.d(TAG, "[debug] Loading the album data takes " + (stop - start) + " millisec."
                    + "[SIZE]" + albumMgrData.mListFile.size());

            // The type and album are written back into the entry along with the loaded contents
            // before the finish message is posted, so the handler renders complete data.
            mAlbumUri.setAlumType(mAlbumType);
            mAlbumUri.setSpecifiedAlbum(mSpecifiedAlbum);
            mAlbumUri.setAlbum(albumMgrData);

            mHandler.sendEmptyMessage(MSG_FINISH);
            return 0;
        }

    }
}
