/*
 * Holds one shared set of part URLs and part names for the video to play, plus the list of
 * candidate source items on the current page. loadNextPlayUrl moves to the next item in that list
 * and, if the item is downloadable, fetches its segment info on a worker thread through
 * DataManager. The result comes back through mHandler, which fills the URL and name arrays or
 * calls clearData. The page list must be given through setShowItemsPerPage first, because
 * clearData sets it to null.
 */
package com.syvorio.wowsearch.movieplayer.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.adapter.PictureThumbAdapterListItem;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.data.VideoVsegsItem;
import com.syvorio.wowsearch.data.VideoVsegsPartItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoUrlConfigUtil { 
    private static final String TAG = "wowsearch:VideoUrlConfigUtil";
    
    private Map<String, String> mHeaders;
    
    private static final int MSG_GET_PLAY_URL_FINISH = 3;
    private static final int MSG_GET_PLAY_URL_FAILED = 4;
    
    private List<SourcesPartItem> mShowItemsPerPage = new ArrayList<SourcesPartItem>();
    /**
     * Index into mShowItemsPerPage of the item chosen last. It starts at 0 and only clearData
     * resets it, so the first loadNextPlayUrl call moves to index 1.
     */
    private int mPlayVideoUrlPosition;
    /**
     * part urls and part names of the video to play
     */
    private String[] videourls = null;
    private String[] videonames = null;
    
    private static VideoUrlConfigUtil instance;
    
    
    /**
     * Lazy creation is synchronized so that only one instance is built. mHandler uses the
     * no-argument Handler constructor, so the first call must come from a thread with a Looper,
     * and results are then handled on that thread.
     */
    public static synchronized VideoUrlConfigUtil getInstance() {
        if (instance == null) {
            instance = new VideoUrlConfigUtil();
        }
        return instance;
    }
    
    public String[] getVideoUrls() {
        return videourls;
    }

    public void setVideoUrls(String[] videourls) {
        this.videourls = videourls;
    }

    public String[] getVideoNames() {
        return videonames;
    }

    public void setVideoNames(String[] videonames) {
        this.videonames = videonames;
    }
    
    /**
     * 
     * @param showItemsPerPage, add current page SourcesPartItem list
     */
    public void setShowItemsPerPage(List<SourcesPartItem> showItemsPerPage) {
        mShowItemsPerPage = showItemsPerPage;
    }
    
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void setHeaders(Map<String, String> headers) {
        this.mHeaders = headers;
    }
    
    /**
     * Does nothing when the list is null or has fewer than two items. With three items the
     * position goes 0 → 1 → 2, and a fourth call finds 2 + 1 not below 3, so it nulls both arrays
     * and returns.
     */
    public void loadNextPlayUrl() {
        if(mShowItemsPerPage!=null && mShowItemsPerPage.size()>1){
            // get next url
            if(mPlayVideoUrlPosition + 1 < mShowItemsPerPage.size()) {
                ++mPlayVideoUrlPosition;
            }else {
                // no item left to try
                setVideoNames(null);
                setVideoUrls(null);
                return;
            }

            final PictureThumbAdapterListItem item = new PictureThumbAdapterListItem(null, mShowItemsPerPage.get(mPlayVideoUrlPosition));
            // If the item is not downloadable, the position has still advanced but nothing is
            // fetched, so the arrays keep their previous contents.
            if(item != null && item.getSourcesPartItem().getDownloadable()) {
                new Thread(){
                    public void run(){
                        // This blocking fetch runs on the worker thread. Only the handler touches
                        // the arrays, so they are written on the handler's thread.
                        VideoVsegsItem videoVsegs = DataManager.getInstance().getVideoVsegsPart(item.getSourcesPartItem().getSrcUrl());
                        if(videoVsegs != null){
                            Log.i(TAG,"==========================RUN===========GET PLAYURL");
                            // Message.obtain reuses a pooled Message instead of allocating a new
                            // one each time.
                            Message msg = Message.obtain();
                            msg.obj = videoVsegs;
                            msg.what = MSG_GET_PLAY_URL_FINISH;
                            mHandler.sendMessage(msg);
                        } else {
                            mHandler.sendEmptyMessage(MSG_GET_PLAY_URL_FAILED);
                        }
                    }
                }.start();
            } 
        }
    }
    
    /**
     * Resets to the start state; the page list becomes null, so loadNextPlayUrl does nothing
     * until setShowItemsPerPage is called again.
     */
    public void clearData() {
        setVideoNames(null);
        setVideoUrls(null);
        mPlayVideoUrlPosition = 0;
        mShowItemsPerPage = null;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // play url fetched
            case MSG_GET_PLAY_URL_FINISH: {
                Log.i(TAG, "MSG_GET_PLAY_URL_FINISH");
                VideoVsegsItem videoVsegs;
                List<VideoVsegsPartItem> parts;
                videoVsegs = (VideoVsegsItem) msg.obj;

                String format = videoVsegs.getFormat();
                // In these cases clearData also nulls the page list. Later loadNextPlayUrl calls
                // then do nothing until setShowItemsPerPage is called again.
                if (format.equals("flv") || format.equals("hlv") || videoVsegs.getDheaders() != null){
                    clearData();
                } else {
                    Log.i(TAG, "local play video");

                    parts = videoVsegs.getSegsList();
                    if (parts != null){
                        Log.i(TAG, "has parts");
                        if (parts != null && parts.size() > 0) {
                            // Both arrays are rebuilt with the same length, so index i in each
                            // refers to the same part. A null or empty segment list leaves the
                            // earlier arrays in place.
                            videourls = new String[parts.size()];
                            videonames = new String[parts.size()];
                            for (int i = 0; i < parts.size(); i++) {
                                videourls[i] = parts.get(i).getPartUrl();
                                videonames[i] = parts.get(i).getPartName();
                                Log.e(TAG, videonames[i]);
                            }
                        }
                    }
                }

                break;
            }
            }
        }
    };
}
