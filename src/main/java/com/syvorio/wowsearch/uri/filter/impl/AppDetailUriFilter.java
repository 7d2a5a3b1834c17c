/*
 * Runs the app detail page: once matched to an AppDetailUri, it loads the item in the background,
 * builds the page view, then fills it in a fixed chain of stages whose results reach the UI only
 * through mHandler. The chain runs detail item, related apps, comments, demo video screenshot,
 * then the screenshot gallery, each stage's finish message starting the next. Images are cached on
 * disk in the temp image directory under the MD5 of their URL and are downloaded by
 * LoadBitmapThread with an HTTP client built per load. Big screenshots, comment loads and comment
 * submits run as separate AsyncTasks. onStop cancels the tasks, ends the gallery loop and makes
 * the handler drop every later message.
 */
package com.syvorio.wowsearch.uri.filter.impl;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.data.Comments;
import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.AppDetailUri;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.view.AppDetailPageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AppDetailUriFilter extends SimpleUriFilter{
	/**
	 * Shared with the page view and the tasks as the store for loaded data (item, URLs, lists) and
	 * for the submit flags that steer the handler.
	 */
	private AppDetailUri mUri;
	/**
	 * Null until MSG_FINISH builds it, so the handler cases check it before use.
	 */
	private AppDetailPageView mContentView;
	private WowSearchMainProxy mProxy;
	private WowSearchMain mMain;
	
	/**
	 * Each stage posts one of these codes to mHandler, which does the view work on its own thread.
	 */
	private static final int MSG_LOADING = 1;
    private static final int MSG_FINISH = 2;
    private static final int MSG_EMPTY = 3;//detail item not loaded
    private static final int MSG_CANCEL = 4;
    private static final int MSG_LOAD_RELATED_APP_FINISH = 5;
    private static final int MSG_LOAD_ICON_FINISH = 6;//icon bitmap loaded
    private static final int MSG_LOAD_SCREENSHOT_FINISH = 7;//screenshot bitmaps loaded
    public static final int MSG_UPDATE_SCREENSHOT = 8;//update big screenshot
    public static final int MSG_SUBMIT_MY_COMMENT = 9;//submit my comment finished
    private static final int MSG_LOAD_COMMENT_FINISH = 10;//load comment finished || mCommentList
    private static final int MSG_LOAD_DEMO_SCREENSHOT_FINISH = 11;//load video screenshot
    
	private LoadingTask mLoadingTask;
	private ListItem mListItem;
	private LtGameOrSoftItem mGameOrSoftItem;
	private ThumbAdapterListItem mAdapterItem;
	private DataList mDataList;
	private List<Comments> mCommentList;
	/**
	 * Icon bitmap, written by LoadBitmapThread and read by the handler on MSG_LOAD_ICON_FINISH.
	 */
	private Bitmap mBitmap;
	/**
	 * Gallery results: bitmaps in download order and a map from gallery position to source URL;
	 * both are replaced by each loadBitmaps call.
	 */
	private List<Bitmap> mBitmaps;
	private Map<Integer,String> mBitmap2Url;
	private String mDemoUrl;
	private String mDemoVideoSsUrl;
	/**
	 * Set before the demo video screenshot load and after an icon load; LoadBitmapThread reads it
	 * to choose the video branch and then clears it.
	 */
	private boolean mIsVideoScreenShot = false;
	private Bitmap mBpDemoVideoScreenShot;
	private LoadingBigScreen mTask;
	/**
	 * When true a finished icon is not drawn; onStop sets it and each thread start clears it.
	 */
	private boolean mIsIconChnage =false;
	private LoadCommentTask mLoadingCommentTask;
	
	/**
	 * Hands the big screenshot from LoadingBigScreen to the handler for MSG_UPDATE_SCREENSHOT.
	 */
	private Bitmap mShowBitmap = null;
	
    /**
     * Created without a Looper, so it runs on the thread that constructs the filter; the tasks and
     * the image thread post here so that view changes happen on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // After onStop, results from work that was not stopped in time are dropped here and
            // never touch the view.
            if (!mIsStop) {
                switch (msg.what) {
                case MSG_LOADING:
                	mProxy.showLoading();
                    break;

                case MSG_EMPTY:
                	mProxy.showNoData();
                    break;

                case MSG_FINISH:// detail item loaded
                	// The page is built only now, after LoadingTask has stored the item on mUri,
                	// and next/previous page loading is turned off on the proxy while it is shown.
                	mContentView = new AppDetailPageView(mProxy.getContext(), 
                			mUri, AppDetailUriFilter.this,mProxy);
					if (mContentView != null) {
						mProxy.addDynamicViewWithRightInAnimation(mContentView);
						mProxy.setCanLoadNextPage(false);
						mProxy.setCanLoadPrePage(false);
					}
                    break;
                // Second stage: show related apps, then request comments; this also runs when the
                // item failed to load, with a null list.
                case MSG_LOAD_RELATED_APP_FINISH:
                	if(mContentView != null)
                	{
						mContentView.fillRelatedApp(mDataList);
					}
                	loadComment(0,FIRST_REQUEST_ITEM_COUNT);
                    break;
                case MSG_LOAD_ICON_FINISH:
                		Log.d("----------------XXX--------------", "----------------------------load icon finished--------------------");
                		if(mContentView != null && mBitmap != null
                				&& !mIsIconChnage)
                			mContentView.fillIcon(mBitmap);
                		
                	break;
                // Fourth stage: show the demo video screenshot, which may be null, and start the
                // gallery load with the screenshot URLs LoadingTask saved on mUri.
                case MSG_LOAD_DEMO_SCREENSHOT_FINISH:
                	if(mContentView != null)
                		mContentView.fillDemoVideoSs(mBpDemoVideoScreenShot);
                	loadBitmaps(null,mUri.getScreenShotUrls(),false);
                	break;
                case MSG_LOAD_SCREENSHOT_FINISH:
                	if(mContentView != null && mBitmaps != null && mBitmap2Url != null)
                		mContentView.fillGallery(mBitmaps,mBitmap2Url);
                	break;
                case MSG_UPDATE_SCREENSHOT:
                	changeBigScreenshot(mShowBitmap);//big screenshot change
                	break;
                // A text submit refreshes comments, which comes back as MSG_LOAD_COMMENT_FINISH
                // with the submit flag still set; a rating submit updates the stars here and
                // clears its own flag.
                case MSG_SUBMIT_MY_COMMENT:
                	if(mContentView != null){
                		mContentView.showToast(mProxy.getContext().getString(R.string.thxforyoursubmit));
                		if(mContentView.mLlAllUserComment != null 
								&& mUri.getCommentSubmit())
                		{
                			refreshComment();
                		}
                		if (mUri.getRatingBarSubmit()) {
							mContentView.changeStarCount();//refresh star count
							mContentView.resetMyComment();//reset edittext content
							mUri.setRatingBarSubmit(false);
						}
                	}
                	break;
                // With the submit flag set this is a refresh after a submit, so the comment area
                // is rebuilt from the view's three parts before refilling; without it this is the
                // first load. The flag is cleared at the end either way.
                case MSG_LOAD_COMMENT_FINISH:
                	if(mUri != null
							&& mUri.getCommentSubmit()
								&& mContentView != null
									&& mContentView.mLlAllUserComment != null)
					{
						mContentView.mLlAllUserComment.removeAllViews();
						mContentView.mLlAllUserComment.addView(mContentView.mLlUserDynamicComments);
						mContentView.mLlAllUserComment.addView(mContentView.mRlStarAndBtn);
						mContentView.mLlAllUserComment.addView(mContentView.mRlMyComment);
						mContentView.resetMyComment();//comment on submit success;
					}
                	if(mContentView != null)
                		mContentView.fillComment(mCommentList);
                	// Only the first load continues the chain to the demo video screenshot; a
                	// refresh does not reload images.
                	if(mUri != null
                			&& !mUri.getCommentSubmit()){
                		mIsVideoScreenShot = true;
                		loadBitmaps(mDemoVideoSsUrl, null,false);
                	}
                	mUri.setCommentSubmit(false);
                	break;
                case MSG_CANCEL:
                	break;

                default:
                    break;
                }
            }
        }
    };
	
	/**
	 * Claims only AppDetailUri instances; a null uri returns false.
	 */
	@Override
	public boolean match(IUri uri, Bundle params) {
		if (uri != null && uri instanceof AppDetailUri) {
			return true;
		}
		return false;
	}

    /**
     * A new task is built on every call because an AsyncTask can run only once; the previous task
     * is dropped, not cancelled, so it can still post its result.
     */
    protected void loadComment(int start, int end) {
        if (mLoadingCommentTask != null) {
        	mLoadingCommentTask = null;
        }
        mLoadingCommentTask = new LoadCommentTask();
        mLoadingCommentTask.start(start, end);
    }
    
    /**
     * Starts one background image load: an icon or demo video screenshot from url, or the gallery
     * from urls. The icon flag, the gallery collections and the HTTP client are fields replaced on
     * every call, so a call made while an earlier thread runs changes what that thread uses.
     */
    public synchronized void loadBitmaps(String url, List<String> urls,boolean ifIcon){ 
    	if(url != null){
    		Log.d("-----------------XXX-----------------","begin to start thread------------------------------- url = "+url);
    	}
    	if(urls != null && urls.size() > 0){
    		Log.d("-----------------XXX-----------------","begin to start thread------------------------------- urls size = "+urls.size());
    	}
    	mIsDownloadIcon = ifIcon;
    	
    	mBitmaps = new ArrayList<Bitmap>();
    	mBitmap2Url = new HashMap<Integer, String>();
    	
    	// Both the connect and the read timeout are SO_TIMEOUT, 2000 ms.
    	HttpParams params = new BasicHttpParams();
        params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
                SO_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

        // Plain HTTP on port 80 and HTTPS on 443 with the default SSL socket factory; the
        // thread-safe manager lets the worker thread use the client.
        SchemeRegistry sr = new SchemeRegistry();
        Scheme httpScheme = new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80);
        sr.register(httpScheme);
        SSLSocketFactory ssfFactory = SSLSocketFactory.getSocketFactory();
        Scheme httpsScheme = new Scheme("https", ssfFactory, 443);
        sr.register(httpsScheme);
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
                sr);

        mHttpClient = new DefaultHttpClient(ccm, params);
        mHttpClient.setParams(params);
        // Skips the thread when there are no URLs and the demo URL is missing, empty or "null". The
        // "url != null" term can never be true here, because url is already null at this point.
        if(url == null && (urls == null
        		|| urls.size() <= 0) 
        			&& (url != null || mUri.getDemoUrl() == null || mUri.getDemoUrl().equals("") || mUri.getDemoUrl().equals("null")))
        {
        	Log.d("XXX","*************url and urls is null*************");
        	// An empty but non-null list still ends the gallery stage so the handler runs; a null
        	// list ends with no message.
        	if(urls != null && urls.size() == 0){
        		notifyLoadFinished(MSG_LOAD_SCREENSHOT_FINISH);
        	}
        }
        else{
        	// mContinue is set again because onStop clears it; the thread gets the lowest
        	// priority.
        	mContinue = true;
        	mIsIconChnage = false;
        	mThread = new LoadBitmapThread(url,urls);
		    mThread.setName("LOAD_BITMAP");
		    mThread.setPriority(Thread.MIN_PRIORITY);
		    mThread.start();
        }
    }
    
    /**
     * mIsStop is cleared before the first message so the loading indicator is not dropped, and the
     * uri and proxy are stored before LoadingTask starts because its background work reads mUri.
     */
    public void onStart(IUri uri, Bundle bundle,WowSearchMainProxy mainProxy) {
    	super.onStart(uri, bundle,mainProxy);
        if (uri != null && uri instanceof AppDetailUri) {
        	Log.d("XXX","***********app detail page***************");
            mIsStop = false;
            
            mHandler.sendEmptyMessage(MSG_LOADING);
            mUri = (AppDetailUri) uri;//get current uri
            mProxy = mainProxy;
            mMain = mProxy.getContext();
            
            mLoadingTask = new LoadingTask();
            mLoadingTask.execute();
        }
    }

    /**
     * The flags are set before anything is cancelled, so work still running or already queued is
     * ignored; returns no saved state.
     */
    public Bundle onStop() {
        super.onStop();
        mMain.getWindow().setSoftInputMode(
        		android.view.WindowManager.LayoutParams.
        				SOFT_INPUT_ADJUST_NOTHING |
        				android.view.WindowManager.LayoutParams.
        				SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mContinue = false;
        mIsStop = true;
        mIsIconChnage = true;
        ThumbnailDownloader.getInstance().stopLastDownload();
        
        // cancel(true) interrupts the work if possible and keeps onPostExecute from running, so
        // the related-apps message is not sent.
        if (mLoadingTask != null) {
        	mLoadingTask.cancel(true);
        }
        
        if(mThread != null)
        {
        	// Any exception from stopping the thread is logged so the rest of the teardown still
        	// runs.
        	try{
        	mThread.stop();
        	}catch(Exception e){
        		Log.d(TAG, Log.getStackTraceString(e));
        	}
        }
        
        if (mTask != null) {
        	mTask.cancel(true);
		}
        
        if (mLoadingCommentTask != null) {
        	mLoadingCommentTask.cancel(true);
        }
        
        // Empties the page's dynamic view and detaches it from the main screen, then unregisters
        // the page as a download-status observer.
        if (mContentView != null 
        		&& mContentView.rlDynamicView != null) {
			mContentView.rlDynamicView.removeAllViews();
			mProxy.removeAttachedPreView(mContentView.rlDynamicView);
		}
        
        if(mContentView !=  null)
        {
        	DownloadStatusObservable.getInstance().unregisterObserver(mContentView);        	
        }
        
        return null;
    }
    
	/**
	 * Hands the change to the page's showView; nothing is reloaded.
	 */
	@Override
	public void configChange(Configuration config) {
		if(mContentView != null)
			mContentView.showView();
	}
	
	/**
	 * First stage. Fetches the detail item and then the related apps off the main thread; the item
	 * is published in between so the page appears before the related list arrives.
	 */
	class LoadingTask extends AsyncTask<Integer,Integer,Integer>{
		private String mCategory;
		private String mCurrentId;
		private String mRelatedAppUrl;
		private List<String> mScreenShotUrls;
		private int mCurrentPage;
		private DataList mDataList;
		
		private final int LOAD_ITEM_FINISH = 1;
	
		@Override
		protected Integer doInBackground(Integer... params) {
				mCategory = mUri.getCategory();  
				mCurrentId = mUri.getCurrentId();
				
				mCurrentPage = mUri.getCurrentPage();

				Log.d("XXX","*******************mCategory********************"+mCategory+"**********mCurrentId*****"+mCurrentId);
				
				mListItem = DataManager.getInstance().getResDetailData(
						mCategory,mCurrentId);
				// The item is stored on mUri both wrapped and cast, with its related, screenshot
				// and demo URLs, which later stages read from mUri. An item that is not an
				// LtGameOrSoftItem throws ClassCastException at the cast.
				if (mListItem != null) {
					Log.d("XXX","*************load item successed************");
					mAdapterItem = new ThumbAdapterListItem(mListItem);
					mUri.setItem(mAdapterItem);
					
					mGameOrSoftItem = (LtGameOrSoftItem)mListItem;
					mUri.setGameOrSoftItem(mGameOrSoftItem); 
					
					mRelatedAppUrl = mGameOrSoftItem.getRelatedUrl();
					mScreenShotUrls = mGameOrSoftItem.getScreenShots();
					mDemoVideoSsUrl = mGameOrSoftItem.getDemoScreenshot();
					mDemoUrl = mGameOrSoftItem.getDemoUrl();
					mUri.setDemoUrl(mDemoUrl);
					mUri.setDemoVideoSsUrl(mDemoVideoSsUrl);
					mUri.setScreenShots(mScreenShotUrls);
					
					Log.d("XXX","******first******load related app************");
					// onProgressUpdate runs on the main thread and posts MSG_FINISH to build the
					// page.
					publishProgress(LOAD_ITEM_FINISH);
					
					mDataList = DataManager.getInstance().getRelatedDataListWithPage(mCategory, 
							mRelatedAppUrl, mCurrentPage, 
							5);//related app
				}else {
					// Only MSG_EMPTY is sent here, but onPostExecute still runs and posts the
					// related-apps message with a null list.
					Log.d("XXX","*************load item failed************");
					mHandler.sendEmptyMessage(MSG_EMPTY);
				}
			return null;
		}
		
		@Override
        protected void onProgressUpdate(Integer... values) {
            int flag = values[0];
            switch (flag) {
            case LOAD_ITEM_FINISH:
                mHandler.sendEmptyMessage(MSG_FINISH);
                break;
            default:
                break;
            }
        }
		
		@Override
        protected void onPostExecute(Integer result) {
            // Copies the task's own list into the outer mDataList, which the inner field shadows.
            AppDetailUriFilter.this.mDataList = mDataList;
            mUri.setDataList(mDataList);
            mHandler.sendEmptyMessage(MSG_LOAD_RELATED_APP_FINISH);
        }
	}
	
	/**
	 * Third stage, also used for refreshes; category and id are read from mUri in start, on the
	 * calling thread, before execute.
	 */
	class LoadCommentTask extends AsyncTask<Integer, Integer, Integer> {
		private int start, end;
        private String mCategory;
        private String mCurrentId;
        private List<Comments> mCommentList;

        public void start(int start, int end) {
            this.start = start;
            this.end = end;
            mCategory = mUri.getCategory();
            mCurrentId = mUri.getCurrentId();

            execute(0);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
   	   		Log.d("XXX","******third******load Comments list************");
	   		mCommentList = DataManager.getInstance().getCommentList(mCategory,
			   							mCurrentId,start, end);
   	   		if (mCommentList != null) {
				Log.d("XXX","******mCommentList***************** = "+mCommentList.size());
			}else{
				Log.d("XXX","******mCommentList***************** =   null");
			}
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null list from a failed load is stored too, and the handler passes it to
            // fillComment as is.
            AppDetailUriFilter.this.mCommentList = mCommentList;
            mUri.setCommentList(mCommentList);
            AppDetailUriFilter.this.mHandler.sendEmptyMessage(MSG_LOAD_COMMENT_FINISH);
        }
    }
	
	/**
	 * End bound for the first comment load and for each refresh; start is 0 in both.
	 */
	private static final int FIRST_REQUEST_ITEM_COUNT = 100;
	
	public void refreshComment()
	{
		Log.d("XXXX","----------------------submit comment success, refresh comment ------------------");
		loadComment(0,FIRST_REQUEST_ITEM_COUNT);
	}
	
	/**
	 * Makes sure the image for url is in the temp image cache, named by the MD5 of url, and
	 * returns true if it was already there or was downloaded and renamed into place. The cache
	 * name uses the bare url, so an image cached at one size is reused for any other size.
	 */
	public boolean loadBitmap(String url,String size) {
        FileOutputStream out = null;
        InputStream in = null;

        String dir = Config.getImageTempDir();
        boolean ret = false;

        String md5 = Helper.md5Encode(url);
        String fileName = dir + '/' + md5;
        File file = new File(fileName);

        // A cached file is a hit and its modified time is bumped; a directory of that name is
        // deleted and the download goes ahead.
        if (file.exists()) {
            if (!file.isDirectory()) {
                file.setLastModified(System.currentTimeMillis());
                return true;
            } else {
                file.delete();
            }
        }

        // The body is written to a ".part" file and renamed only when complete, so getBitmap never
        // finds a partial image under the final name.
        String tmpFile = fileName + FILE_SUFFIX;
        file = new File(tmpFile);
        try {
            HttpGet httpGet;
            HttpResponse response;
            if(size != null)
            {
            	try{
            		Log.d("XXX","*********final request url **********"+size);
            	    httpGet = new HttpGet(url + URL_SIZE + size + URL_OPTION);
            	    Log.d("XXX","*********final request url **********url + URL_SIZE + size + URL_OPTION = "
            	    		+url+URL_SIZE + size + URL_OPTION);
            	    // Uses the client from the latest loadBitmaps call; a failed request returns
            	    // false at once.
            	    response = mHttpClient.execute(httpGet);
            	}catch(Exception e){
            		Log.d(TAG, Log.getStackTraceString(e));
            		Log.e(TAG, "Download thumb[" + url + "] failed!");
            		return false;
            	}
            }else{
            	try {
            		Log.d("XXX","****final request url*****didn't set n Size**********");
            		httpGet = new HttpGet(url);
            		Log.d("XXX","*********final request url **********url = "+url);
            		response = mHttpClient.execute(httpGet);
				} catch (Exception e) {
					Log.d(TAG, Log.getStackTraceString(e));
					Log.e(TAG, "Download thumb[" + url + "] failed!");
					return false;
				}
            }
            
            int statusCode = response.getStatusLine().getStatusCode();
            Log.d("XXX","*********statusCode ********** = "+statusCode);
            // Only 200 counts as success; any other status has its body consumed and gives false.
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                in = entity.getContent();

                out = new FileOutputStream(file);
                int n = 0;
                // Copies through the one shared 2048-byte buffer until the stream ends.
                while ((n = in.read(mDownloadBuff)) != -1) {
                    out.write(mDownloadBuff, 0, n);
                }

                // If the rename fails, the .part file is left and false is returned.
                if (file.renameTo(new File(fileName))) {
                    Log.e(TAG, "rename thumb[" + url + "] ok!");
                    ret = true;
                } else {
                    Log.e(TAG, "rename thumb[" + url + "] failed!");
                }
            } else {
            	if (response.getEntity() != null) {
            		response.getEntity().consumeContent();
            	}
            	Log.d("XXX","*********status is failed**********");
            }
        } catch (Exception e) {
            // Read, write or rename errors give false; the finally block closes both streams on
            // every path.
            Log.d(TAG, Log.getStackTraceString(e));
            Log.e(TAG, "Download thumb[" + url + "] failed!");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                   Log.d(TAG, Log.getStackTraceString(e));
                }
            }
        }
        return ret;
    }
    

	/**
	 * Formats the size request parameter, e.g. 120 and 100 give "120x100".
	 */
	public String getSize(int nWidth,int nHeight){
		String size = nWidth +"x"+ nHeight;
		return size;
	}
	
	/**
	 * Background image loader. If tUrls is non-empty it loads screenshots; otherwise it loads
	 * either the icon or the demo video screenshot from tUrl, as mIsDownloadIcon and
	 * mIsVideoScreenShot decide, and otherwise sends nothing. Failures are logged and the finish
	 * message is still sent.
	 */
	private class LoadBitmapThread extends Thread{
		private String tUrl;
		private List<String> tUrls;
		
		public LoadBitmapThread(String url,List<String> urls) {
			tUrl = url;
			tUrls = urls;
		}
		
		public void run(){
			synchronized (this) {
				try {
					// Gallery branch; each request asks for 1.2 times the item height by the item
					// height, so a height of 100 px gives "120x100".
					if(tUrls != null && tUrls.size() > 0)//load ScreenShot
					{
						int count = tUrls.size();
						Log.d("XXX","***********count***********"+count);
						for (int i = 0; i < count; i++) {
							Log.d("XXX","************i**************"+i+"********mContinue******"+mContinue);
							// onStop clears mContinue, which ends the loop before the next URL;
							// the finish message is still posted, but the stopped handler drops
							// it.
							if (!mContinue) {
								break;
							}
							
							if(loadBitmap(tUrls.get(i),getSize((int)(mProxy.getResources().getDimension(R.dimen.app_detail_item_height)*1.2), (int)mProxy.getResources().getDimension(R.dimen.app_detail_item_height)))){
								Log.d("XXX","***********load ******ScreenShot*****"+i+"**successed***");
								Bitmap bm = getBitmap(tUrls.get(i));
								if (bm != null) {
									// With a demo video screenshot URL the keys shift by one, so
									// screenshot 0 maps to position 1. A failed download leaves a
									// gap in the keys but not in mBitmaps: three URLs with the
									// second failing give two bitmaps and keys 0 and 2, or 1 and 3
									// when shifted.
									if(mUri.getDemoVideoSsUrl() != null 
											&& !mUri.getDemoVideoSsUrl().equals("") 
												&& !mUri.getDemoVideoSsUrl().equals("null"))
									{
										mBitmap2Url.put(i+1, tUrls.get(i));
									}
									else{
										mBitmap2Url.put(i, tUrls.get(i));
									}
									mBitmaps.add(bm);
								}
						    }else{
						    	Log.d("XXX","***********load *****ScreenShot******"+i+"**failed***");
						    }
						}
						AppDetailUriFilter.this.notifyLoadFinished(MSG_LOAD_SCREENSHOT_FINISH);
						return;
					}
					else if(tUrl != null || (tUrl == null && !mUri.getDemoUrl().equals("") && !mUri.getDemoUrl().equals("null"))){//load icon or demo video screenshot
						Log.d("XXX","****************mIsVideoScreenShot = "+mIsVideoScreenShot);
						// Icon mode sizes from integer resources and sets the video flag after a
						// usable url; MSG_LOAD_ICON_FINISH is sent even when the url is unusable
						// or the download fails, leaving mBitmap as it was.
						if(mIsDownloadIcon)
						{
							if(tUrl != null && !tUrl.equals("") && !tUrl.equals("null")){
								Log.d("-----------XXX------------------","single url ------------app detail icon----------------url = "+tUrl);
								if(loadBitmap(tUrl,getSize(mProxy.getResources().getInteger(R.integer.app_detail_item_width), 
										mProxy.getResources().getInteger(R.integer.app_detail_item_height)))){
									Log.d("XXX","***********load *******icon******successed***");
									mBitmap = getBitmap(tUrl);
								}else{
									Log.d("XXX","***********load *******icon*****failed***");
								}
								mIsVideoScreenShot = true;
								Log.d("XXX","***********load *******Demo Video ScreenShot*****mIsVideoScreenShot = "+mIsVideoScreenShot);
							}
							AppDetailUriFilter.this.notifyLoadFinished(MSG_LOAD_ICON_FINISH);
						}else if(mIsVideoScreenShot){
							Log.d("-----------XXX------------------","single url ------------VideoScreenShot----------------url = "+tUrl);
							if(tUrl != null && !tUrl.equals("") && !tUrl.equals("null")){
								if(loadBitmap(tUrl,getSize((int)(mProxy.getResources().getDimension(R.dimen.app_detail_item_height)*1.5), 
										(int)mProxy.getResources().getDimension(R.dimen.app_detail_item_height)))){
									Log.d("XXX","***********load *******Demo Video ScreenShot******successed***");
									mBpDemoVideoScreenShot = getBitmap(tUrl);
								}else{
									Log.d("XXX","***********load *******Demo Video ScreenShot*****failed***");
								}
							
							mIsVideoScreenShot = false;
							Log.d("XXX","***********load *******Demo Video ScreenShot*****mIsVideoScreenShot = "+mIsVideoScreenShot);
							}
						mIsVideoScreenShot = false;
						AppDetailUriFilter.this.notifyLoadFinished(MSG_LOAD_DEMO_SCREENSHOT_FINISH);
						}
					}
					
				} catch (Exception e) {
					// An exception ends this load with no finish message, so the next stage does
					// not start.
					Log.d(TAG, Log.getStackTraceString(e));
				}
			}
		}
	}
	
	
	/**
	 * Lets the worker thread hand a finish code to mHandler, which handles it on the handler's
	 * thread.
	 */
	public void notifyLoadFinished(int what) {
        mHandler.sendEmptyMessage(what);
    }

	
	/**
	 * Decodes the file loadBitmap cached for url; returns null when it is missing, cannot be
	 * decoded or runs out of memory.
	 */
	public static Bitmap getBitmap(String url) {
        Bitmap bm = null;

        try {
            String md5 = Helper.md5Encode(url);
            String path = Config.getImageTempDir() + "/" + md5;
            BitmapFactory.Options ops = new BitmapFactory.Options();
            // Marks the bitmap as 160 dpi, which Android uses to scale it when it is drawn on a
            // denser screen.
            ops.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            bm = BitmapFactory.decodeFile(path, ops);
            if (bm == null) {
            	Log.d("XXX","*********bit map is null**********");
			}else {
				Log.d("XXX","*********bit map is not null**********");
			}
        } catch (OutOfMemoryError e) {
            // Out of memory gives null after asking for garbage collection.
            Log.w(TAG, "OOM happened when load bitmap for: " + url);
            System.gc();
            System.gc();
            System.gc();
        }
        return bm;
    }
	
	/**
	 * Fetches one full-size screenshot straight from its URL with HttpURLConnection, bypassing the
	 * disk cache, and hands it over through mShowBitmap.
	 */
	class LoadingBigScreen extends AsyncTask<Integer, Integer, Integer> {

		private Bitmap tmpBitmap = null;
		private String url;

		public void start(String url) {
			this.url = url;
			execute(0);
		}

		protected Integer doInBackground(Integer... params) {
			// A null url still reaches onPostExecute with a null bitmap, which only removes the
			// temporary view.
			if (this.url == null) {
				return null;
			}
			Log.d("-----------------xxx------------","load big screenshot -----------------url = "+this.url);
			if (!isCancelled()) {
	
				InputStream mInputStream = null;
				try {
					Log.d("XXX","*********begin************");
					URL mUrl = new URL(url);
					HttpURLConnection mHttpURLConnection = (HttpURLConnection) mUrl
							.openConnection();
					mHttpURLConnection.connect();
					mInputStream = mHttpURLConnection.getInputStream();
					
					tmpBitmap = BitmapFactory.decodeStream(mInputStream);
					if (tmpBitmap != null) {
						Log.d("XXX","*********tmpBitmap is not null************");
					}else {
						Log.d("XXX","*********no tmpBitmap************");
					}
					mInputStream.close();
				} catch (MalformedURLException e) {
					Log.d(TAG, Log.getStackTraceString(e));
				} catch (IOException e) {
					Log.d(TAG, Log.getStackTraceString(e));
				}catch (OutOfMemoryError e) {
					// Out of memory while decoding leaves tmpBitmap null instead of ending the
					// task.
					Log.d("XXX","*********OOM la*********");
					Log.d(TAG, Log.getStackTraceString(e));
				}  finally {
					if (mInputStream != null) {
						try {
							mInputStream.close();
						} catch (IOException e) {
							Log.d(TAG, Log.getStackTraceString(e));
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d("XXX","*********end************");
			// Runs on the main thread, and only if the task was not cancelled.
			mShowBitmap = tmpBitmap;
			mHandler.sendEmptyMessage(MSG_UPDATE_SCREENSHOT);
		}
	}
	
	/**
	 * Each call starts a new task and keeps only the latest in mTask, which onStop cancels;
	 * earlier ones keep running.
	 */
	public void loadBigScreenshot(String bigUrl) {
        mTask = new LoadingBigScreen();
        mTask.start(bigUrl);
    }
	
	/**
	 * Shows a notice, adds a progress bar when the comment-submit flag is set on mUri, then sends
	 * the rating and comment on a background task; the result comes back as MSG_SUBMIT_MY_COMMENT.
	 */
	public void submitComment(String category,String currentId,String parentId,int star,
			String content,String commentName,int curentVersion){
		mContentView.showToast(mProxy.getContext().getString(R.string.noticeforyoursubmit));
		if (mUri != null
				&& mUri.getCommentSubmit()
					&& mContentView != null)
		{
			mContentView.addUserCommentProgressBar();
		}
		new SubmitMyCommentTask().start(category, currentId, parentId, star, content,commentName,curentVersion);
	}

	/**
	 * The temporary view is removed even when showBitmap is null, and the old image is kept in
	 * that case.
	 */
	public void changeBigScreenshot(Bitmap showBitmap) {
		Log.d("XXX","*********change imageview bitmap************");
		if(mContentView != null && mContentView.rlDynamicView != null)
		{
			if (mContentView.mLlTemp != null) {
				mContentView.rlDynamicView.removeView(mContentView.mLlTemp);
			}
			
			if (showBitmap != null 
					&& mContentView.mIvShow != null) {
				Log.d("XXX","*********changing***********");
				mContentView.mIvShow.setImageBitmap(showBitmap);
			}
		}
	}
	
	/**
	 * A star of 0 skips the rating and null or empty content skips the comment; with both skipped
	 * the thanks message is still sent.
	 */
	class SubmitMyCommentTask extends AsyncTask<Integer, Integer, Integer>{
		private String mItemCategory;
		private String mItemId;
		private String mParentId;
		private int mStar;
		private String mItemContent;
		private String mItemName;
		private int mItemVersioncode;
		
		public void start(String category,String currentId,String parentId,int star,
				String s,String commentName,int curentVersion){
			mItemCategory = category;
			mItemId = currentId;
			mParentId = parentId;
			mStar = star;
			mItemContent = s;
			mItemName = commentName;
			mItemVersioncode = curentVersion;
			
			execute(0);
		}
	
		@Override
		protected Integer doInBackground(Integer... arg0) {
			Log.d(TAG, "--------------- detail item submit my comment thread begin---------------"
					+" mCommentItemCategory::"+mItemCategory);
			long t1 = System.currentTimeMillis();
			
			Log.d("XXX","*************mItemId**************"+mItemId);
			if (mStar !=0) {//rate
				Log.d("XXX","************submit star**************");
        		DataManager.getInstance().submitRate(mItemCategory, 
						mItemId, mStar,mItemName,mItemVersioncode);
        	}
        	if (mItemContent !=null 
        			&& !mItemContent.equals("")) {//comment
        		Log.d("XXX","************submit content**************");
        		DataManager.getInstance().submitComments(
						mItemCategory, mItemId,mParentId, mItemContent,mItemName,mItemVersioncode);
        	}
			long t2 = System.currentTimeMillis();
			
			Log.d(TAG, "*****************submit finished********************");

			// Posted from the background thread; the handler delivers it on its own thread.
			Message msg = Message.obtain();
			msg.what = MSG_SUBMIT_MY_COMMENT;
			mHandler.sendMessage(msg);
			
			Log.d(TAG, "--------------- detail item submit my comment thread end---------------"
					+" passed " + (t2 - t1) + " ms");
			return 0;
		}
	}

	/**
	 * Unregisters the page as a download-status observer, as onStop also does.
	 */
	@Override
	public void onDestory() {
		super.onDestory();
		if(mContentView !=  null)
		{
			DownloadStatusObservable.getInstance().unregisterObserver(mContentView);        	
		}
	}
	
	/**
	 * Rebuilt by each loadBitmaps call and used by loadBitmap.
	 */
	private DefaultHttpClient mHttpClient;

    /**
     * Connect and read timeout, in milliseconds.
     */
    private static final int SO_TIMEOUT = 2000;
    private static final int BUFFER_SIZE = 2048;
    private static final String FILE_SUFFIX = ".part";
    /**
     * Size and option parameters begin with "&" and are appended directly after the image URL.
     */
    private static final String URL_SIZE = "&size=";
    private static final String URL_OPTION = "&fit=c&zoomin=1&bgc=e6f0f9&format=jpg";

    /**
     * Set by loadBitmaps from ifIcon; selects the icon branch in LoadBitmapThread.
     */
    private boolean mIsDownloadIcon;
	
	/**
	 * Latest image thread, kept so onStop can stop it.
	 */
	private LoadBitmapThread mThread;
	
    /**
     * Set by onStop and cleared by onStart.
     */
    private boolean mIsStop;
    String mSize = null;
    /**
     * Checked before each gallery download; onStop clears it and loadBitmaps sets it again.
     */
    private boolean mContinue = true;
    /**
     * One buffer for every download this filter makes.
     */
    private final byte[] mDownloadBuff = new byte[BUFFER_SIZE];

    static final String TAG = "WowSearch::AppDetailUriFilter";
}
