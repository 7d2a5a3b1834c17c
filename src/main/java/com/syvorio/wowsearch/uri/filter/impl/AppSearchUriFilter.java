/*
 * Drives the app, game, video and picture search page for an AppSearchUri, keeping paging and
 * result state on that uri. onStart must run first: it sets mUri, mProxy and mRows, calls start(),
 * and installs listeners for search submissions and page scrolls, each of which adjusts the uri's
 * page number or flags and calls start() again. start() either rebuilds the view from a cached
 * SearchPageContent for the current page or launches a LoadingTask. That task's onPostExecute
 * stores the page in the uri's history and re-enters start() to show it. Finished pages and
 * recommendation words reach the view through messages on mHandler.
 */
package com.syvorio.wowsearch.uri.filter.impl;

import android.content.ContentResolver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.service.packsync.InstalledApplicationInfo;
import com.syvorio.wowsearch.service.packsync.NativeAppInfo;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.AppSearchUri;
import com.syvorio.wowsearch.uri.impl.AppSearchUri.SearchPageContent;
import com.syvorio.wowsearch.view.AppSearchPageView;
import com.syvorio.wowsearch.widget.SlideView;
import com.syvorio.wowsearch.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Page layout math throughout assumes each native page holds 4 * mRows items and each later
 * network page holds mRows items.
 */
public class AppSearchUriFilter extends SimpleUriFilter {

	static final String TAG = "WowSearch.AppSearchUriFilter";
    /**
     * True while the page has not yet been shown for the current keyword; when it is true and
     * there is no keyword or searching is off, start() shows the empty landing page with
     * recommendations instead of searching.
     */
    private boolean mFirstIn;
	private String mKeyword;
	private AppSearchUri mUri;
	private WowSearchMainProxy mProxy;

	/**
	 * Bit flags combined in the uri's flag value and decoded by preLoadCheck: NATIVE and NETWORK
	 * pick the sources, the other four pick one sub type. For example 1 | 2 | 8 = 11 searches both
	 * local and network results for "game".
	 */
	public static final int FLAG_NATIVE = 1;
	public static final int FLAG_NETWORK = 2;
	public static final int FLAG_APP = 4;
	public static final int FLAG_GAME = 8;
	public static final int FLAG_VIDEO = 16;
	public static final int FLAG_PICTURE = 32;
	
	/**
	 * Cancelled before each new search or page load; because a cancelled AsyncTask skips
	 * onPostExecute, the old task can no longer write its results into mUri or call start() again.
	 */
	private LoadingTask mLastLoadingTask;
	private LoadingRecommendTask mRecommendLoadingTask;
    /**
     * Read from R.integer.column_count in onStart; every page calculation multiplies or divides by
     * it, so it must be set before start() runs.
     */
    private int mRows;
	/**
	 * Set by page scrolls and cleared by new searches and reloads; LoadingTask.onPostExecute reads
	 * it to pick UP_OR_DOWN_ANIM when showing the loaded page.
	 */
	private boolean mUpAndDown;
	private boolean mNoAnim = false;

	/**
	 * Filled by preLoadCheck from the uri just before a LoadingTask is created, then passed to its
	 * constructor.
	 */
	private int mSearchType;
	private String mSubType;
	private boolean mSearchNative;
	private boolean mSearchNetwork;
	private int mPageNo;
	
    private static final int MSG_LOADING = 1;
    private static final int MSG_FINISH = 2;
    private static final int MSG_EMPTY = 3;
    private static final int MSG_CANCEL = 4;
    private static final int MSG_LOAD_RECOMMEND_FINISH = 5;
    
    /**
     * Carried in arg1 of MSG_FINISH to choose how the handler adds the view.
     */
    private static final int NO_ANIM = 2;
    private static final int UP_OR_DOWN_ANIM = 1;
    private static final int RIGHT_IN_ANIM = 0;
	
    /**
     * Last animation passed to start(); reused for the MSG_FINISH sent when a page is shown from
     * history.
     */
    private int mAnimFlag;
    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that builds this
     * filter; LoadingRecommendTask posts to it from its background thread so the view update
     * happens here rather than on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            
            case MSG_CANCEL:
            case MSG_EMPTY:
        		Log.d("XXX","***********search failed, all search data is null**********");

                break;
            case MSG_FINISH:
                Log.d("XXXX", "************begin to handle message**************");
                // arg1 picks the animation used to add the view; in every case thumbnail loading
                // starts only after the view has been added.
                if (mContentView != null) {
                	if(msg.arg1 == RIGHT_IN_ANIM){
                		Log.d("XXX", "***************right in search page****************");
                		mProxy.addDynamicViewWithRightInAnimation(mContentView);
                		mContentView.onLoadThumb();
                	}else if(msg.arg1 == UP_OR_DOWN_ANIM){
                		Log.d("XXX", "***************up or down in search page****************");
                		mProxy.addDynamicViewWithUpOrDownAnimation(mContentView);
                		mContentView.onLoadThumb();
                	}else{
                		mProxy.addDynamicViewWithNoAnimation(mContentView);
                    	mContentView.onLoadThumb();
                	}
                }
                break;
                
            // Sent by LoadingRecommendTask only after all four word lists were set on mUri and the
            // task was not cancelled.
            case MSG_LOAD_RECOMMEND_FINISH:
            	if (mContentView != null) {
            		Log.d("XXX", "***********begin to fill recommend data******************");
                	mContentView.fillRecommendData();//add recommend items to search view
                }
            }
        }
    };
	/**
	 * Replaced whenever start() builds a page; the previous instance is unregistered from
	 * DownloadStatusObservable first so the old view stops receiving download updates.
	 */
	private AppSearchPageView mContentView;
	
	/**
	 * Accepts only AppSearchUri instances; a null uri also fails the instanceof test, so it
	 * returns false.
	 */
	public boolean match( IUri uri, Bundle option ) {
		if ( uri != null && uri instanceof AppSearchUri ) {
			return true;
		} else {
		    return false;
		}
	}
	
	/**
	 * Resets the animation and first-entry flags and clears the type-change mark, then reads mRows
	 * before the first start(), which uses a right-in animation. The two listeners are installed
	 * afterwards and work on the same mUri and mProxy.
	 */
	public void onStart( IUri uri, Bundle option, final WowSearchMainProxy proxy) {
		super.onStart(uri, option, proxy);
		if ( uri != null && uri instanceof AppSearchUri ) {
			Log.d("XXX", "**************search ***********onstart*****");
			mUri = (AppSearchUri) uri;
			Log.d("XXX", "--------------------isSearch:"+mUri.isSearch()+",-------------------keyword:"+mUri.getSearchKey());
			mProxy = proxy;
		    mUpAndDown = false;
		    mNoAnim = false;
			mFirstIn = true;
			mUri.setSearchTypeChange(false);
		    mRows = mProxy.getContext().getResources().getInteger(R.integer.column_count);//get row count
		    start(RIGHT_IN_ANIM);

			mProxy.setOnSearchEventListener(new TitleView.OnSearchEventListener() {

		            public void onSearchEvent(boolean search, String key) {
                        Log.d("TAG", "**********OnSearchEvent**************");
		                Log.d(TAG, "onSearchEvent search[" + search + "],key[" + key + "]");	            
		                // Check if search action is executed
		                if(search) {
		                    Log.d("XXX", "**********could search*********mFirstIn*****"+mFirstIn);
		                    Log.d(TAG, "-----------------keyword = key["+key+"]");
		                    
		                	// Get search key word, always update target uri status
		                    if(key != null && !key.equals("") && (mUri.getSearchKey() != null && mUri.getSearchKey().equals(key))) {
		                    	Log.d("XXX","*********key word not change*************");
		                    	mFirstIn = false;
		                    	mUri.setKeywordChange(false);
		                    }else{
		                    	Log.d("XXX","*********key word change*************");
		                    	mFirstIn = true;
		                    	mUri.setKeywordChange(true);
		                    	mUri.setKeywordChange(true);
		                    	mUri.setPageNo(1);
		                    	mUri.setTotalPage(1);
		                    }
		                    mUri.setSearchTypeChange(false);
		                    mUri.setSearchKey(key);
		                    mUri.setSearch(search);
		                    
		                    // first cancel last task
		                    if(mLastLoadingTask != null) {
		                        mLastLoadingTask.cancel(true);
		                    }
		                    
		                    mUpAndDown = false;
		                    // A page already entered is refreshed in place with no animation;
		                    // otherwise it slides in from the right.
		                    Boolean isAlreadyIn = mUri.isAlreadyIn();
		                    if(isAlreadyIn){
		                    	start(NO_ANIM);
		                    }else{
		                    	start(RIGHT_IN_ANIM);
		                    }
		                }else{
		                	Log.d("XXX","**********can't search**************");
		                }
		            }
		        });
			// Both scroll handlers stop any running thumbnail download first, and do nothing
			// further until a content view exists.
			mProxy.setPageLoadListener(new SlideView.IPageLoadListener() {

				@Override
				public void onLoadThumb() {
					if(mContentView != null){
						mContentView.onLoadThumb();
					}
				}
				
				@Override
				public void onLoadPrePage() {
					ThumbnailDownloader.getInstance().stopLastDownload();
					if(mContentView != null){
						// Example: on page 1, 1 - 1 = 0 is below 1, so loading earlier pages is
						// switched off instead of starting a task.
						if(mUri.getPageNo()-1 >= 1){
							Log.d("XXX","**********load pre page data*********");
							Log.d("XXX","**********pageNo*********"+(mUri.getPageNo()-1));
							
							if(mLastLoadingTask != null) {
			                    mLastLoadingTask.cancel(true);
			                }
							
							mUpAndDown = true;
							mUri.setPageNo(mUri.getPageNo()-1);
							mUri.setUseStart(false);
							start(UP_OR_DOWN_ANIM);
						}else{
							mProxy.setCanLoadPrePage(false);
						}
					}	
				}



				@Override
				public void onLoadNextPage() {
					ThumbnailDownloader.getInstance().stopLastDownload();
					if(mContentView != null){
						// Example: on page 3 of 3, 3 + 1 = 4 exceeds the total, so loading later
						// pages is switched off.
						if(mUri.getPageNo()+1 <= mUri.getTotalPage()){
							Log.d("XXX","**********load next page data*********");
							Log.d("XXX","**********pageNo*********"+(mUri.getPageNo()+1));
							
							if(mLastLoadingTask != null) {
			                    mLastLoadingTask.cancel(true);
			                }
							
							mUpAndDown = true;
							mUri.setPageNo(mUri.getPageNo()+1);
							start(UP_OR_DOWN_ANIM);
						}else{
							mProxy.setCanLoadNextPage(false);
						}
					}	
				}
			});
			
		}
	}

	@Override
	public void configChange(Configuration newConfig) {

		if (mContentView != null) {
			Log.d("XXX","**** orientation changed******set search area margin*****");
			mContentView.setSearchAreaMargin();
			Log.d("XXX","**** orientation changed******set recommend data*****");
	    	mContentView.fillRecommendData();//add recommend items to search view
			if(mUri != null && mUri.isAlreadySearch()){				
				Log.d("XXX","**** orientation changed******set search data*****");
                mContentView.checkOrientation();

			}
		}
	}

	@Override
    public Bundle onStop() {
        super.onStop();
        mUri.setUseStart(false);
        if(mLastLoadingTask != null) {
            mLastLoadingTask.cancel(true);
        }
        if(mRecommendLoadingTask != null) {
        	mRecommendLoadingTask.cancel(true);
        }
        ThumbnailDownloader.getInstance().stopLastDownload();
        if (mContentView != null) {
            DownloadStatusObservable.getInstance().unregisterObserver(mContentView);
        }
        return null;
    }

    
    /**
     * Reloads from page 1 with no animation and marks the page as already entered, so later
     * results also appear without animation. It does not set a keyword change, so if page 1 is
     * already in the uri's history, start() rebuilds the view from that cached entry instead of
     * querying again.
     */
    public void loadData(){
    	Log.d("XXX","****************start  reload data NO_ANIM****************");
        if(mLastLoadingTask != null) {
            mLastLoadingTask.cancel(true);
        }
        mUri.setPageNo(1);
    	mUri.setTotalPage(1);
        mUpAndDown = false;
        mNoAnim = true;
        mUri.setAlreadyIn(true);
		start(NO_ANIM);
    }

    
    @Override
    public void onDestory() {
        super.onDestory();
        if(mContentView != null) {
            DownloadStatusObservable.getInstance().unregisterObserver(mContentView);
        }
    }
    /**
     * Looks up the cached SearchPageContent whose page number matches the uri's current page. A
     * missing entry or a keyword or type change leads either to the landing page or to a new
     * LoadingTask; otherwise the view is rebuilt from the cached entry and shown.
     * LoadingTask.onPostExecute calls back into this method after adding its page to the history,
     * so a successful load passes through here twice.
     */
    private void start(int animFlag) {
    	mAnimFlag = animFlag;
        
        List<SearchPageContent> dataList = mUri.getHistoryPageData();
        SearchPageContent currentPageContent = null;
        if (dataList != null && dataList.size() > 0){
        	Log.d("XXX", "***********SearchPageContent size********************" + dataList.size());
        	Log.d("XXX", "************sKeywordChange*********" + mUri.isKeywordChange() + "********isSearchTypeChange**********" + mUri.isSearchTypeChange());
        	int currentPageNo = mUri.getPageNo();
        	Log.d("xxx", "***********current pageno ************* " + currentPageNo);
        	for(SearchPageContent pageContent : dataList){
        		if(pageContent.mPageNo == currentPageNo){
        			currentPageContent = pageContent;
        			break;
        		}
        	}
        }
        if(currentPageContent != null){
        	Log.d("XXX", "************currentPageContent is not null****");
        	Log.d("XXX", "*********currentPageContent******************" + currentPageContent.mPageNo+"******mUri.getTotalPage()*****"+mUri.getTotalPage());
        }else{
        	Log.d("XXX", "************currentPageContent is null****");
        }
        if(currentPageContent == null || mUri.isKeywordChange() || mUri.isSearchTypeChange()){

        	// Landing page: taken only on first entry, when the key is empty or null or searching
        	// is off; no search runs and only recommendations are fetched.
        	if( (mFirstIn && mUri != null && mUri.getSearchKey() !=null && mUri.getSearchKey().equals(""))
        			|| (mFirstIn && mUri != null && mUri.getSearchKey() == null)
        			|| (mFirstIn && mUri != null && mUri.getSearchKey() != null && mUri.isSearch()==false)){
        		Log.d("XXX", "********************first in search page*******************");
            	mFirstIn = false;
            	if (mContentView != null) {
                    DownloadStatusObservable.getInstance().unregisterObserver(mContentView);
                }
                mContentView = new AppSearchPageView(mProxy.getContext(),mProxy,mUri,AppSearchUriFilter.this);
                // The landing page has no result pages, so both scroll directions are disabled.
                mProxy.setCanLoadNextPage(false);
                mProxy.setCanLoadPrePage(false);
                Boolean isAlreadyIn = mUri.isAlreadyIn();
                // The animation here comes from isAlreadyIn rather than from the animFlag
                // argument.
                Message msg = mHandler.obtainMessage(MSG_FINISH,isAlreadyIn?NO_ANIM:RIGHT_IN_ANIM, 0);
                mHandler.sendMessage(msg);
                mRecommendLoadingTask = new LoadingRecommendTask();
                mRecommendLoadingTask.execute();
        	}else if(mUri != null  && mUri.isSearch() == true && mUri.getSearchKey()!=null && !mUri.getSearchKey().equals("")){
        		Log.d("XXX", "*******************begin to load task*******keyword************"+mUri.getSearchKey());
	        	if (mContentView != null) {
	        		mContentView.addProgressBar();
	        	}
        		Log.d("XXX","**********set already search true***********");
	            // Marks that a search has run, which configChange checks before re-laying out
	            // results.
	            mUri.setAlreadySearch(true);
	            mUri.setUseStart(true);
	        	mKeyword = mUri.getSearchKey();
	        	
		        if ( mKeyword != null && !mKeyword.equals("")) {
		            if(mLastLoadingTask != null) {
		                mLastLoadingTask.cancel(true);
		            }
		            
		            // Must run before the task is built, since it sets mPageNo, mSubType and the
		            // two source flags that the constructor copies.
		            preLoadCheck();
		            
		            // A running recommendation fetch is cancelled, so it stops fetching and does
		            // not post its finish message once it next checks isCancelled().
		            if(mRecommendLoadingTask != null) {
		                mRecommendLoadingTask.cancel(true);
		            }
		            mLastLoadingTask = new LoadingTask(mPageNo,mKeyword,mSubType,mSearchNetwork,mSearchNative);
		            mLastLoadingTask.execute();
		        }
        	}
        }else{
        	Log.d("XXX","************history*********mAnimFlag*****"+mAnimFlag);
        	Log.d("------------XXX","isUseStart--------------:"+mUri.isUseStart());
        	if (mContentView != null) {
                DownloadStatusObservable.getInstance().unregisterObserver(mContentView);
            }
            mContentView = new AppSearchPageView(mProxy.getContext(),mProxy,mUri,AppSearchUriFilter.this);
            // Scroll switches follow the page's position: one page disables both, a middle page
            // enables both, the first page allows only next, and the last page allows only
            // previous. With 3 pages, page 1 allows next, page 2 both, and page 3 previous. A
            // cached page number above the total shows nothing.
            if(currentPageContent.mPageNo <= mUri.getTotalPage()){
	            if(mUri.getTotalPage() == 1){
	            	mProxy.setCanLoadNextPage(false);
	            	mProxy.setCanLoadPrePage(false);
	            }else if(mUri.getTotalPage() != 1 && currentPageContent.mPageNo > 1 && currentPageContent.mPageNo < mUri.getTotalPage()){
	            	mProxy.setCanLoadNextPage(true);
	            	mProxy.setCanLoadPrePage(true);
	            }else if(mUri.getTotalPage() != 1 && currentPageContent.mPageNo == 1){
	            	mProxy.setCanLoadNextPage(true);
	            	mProxy.setCanLoadPrePage(false);
	            }else if(mUri.getTotalPage() != 1 && currentPageContent.mPageNo == mUri.getTotalPage()){
	            	mProxy.setCanLoadNextPage(false);
	            	mProxy.setCanLoadPrePage(true);
	            }
	            mContentView.setSearchData(currentPageContent,mUri);
	            Message msg = mHandler.obtainMessage(MSG_FINISH,mAnimFlag, 0);
                mHandler.sendMessage(msg);
	        }
        }
        
    }
    /**
     * Copies its inputs in the constructor, so changes to the filter's fields during a run do not
     * affect it. doInBackground only reads mUri and fills the task's own result fields;
     * onPostExecute, on the main thread, writes them into mUri.
     */
    class LoadingTask extends AsyncTask<Void, Void, Void> {

        private boolean mSearchNative;
        private boolean mSearchNetwork;
        private int mPageNo;
        private String mKeyword;
        private String mSubType;
        
		private int mNativeCount = 0;
		private int mNetworkCount = 0;
		private List<NativeAppInfo> mNativeItems;
		private DataList mNetworkItems;
		/**
		 * Keeps its default of 1 when native search is off.
		 */
		private int maxNativePageCount = 1;
		private int mTotalPage = 1;

        public LoadingTask(int pageNo,String keyword,String subType,boolean searchNetwork,boolean searchNative){
        	mSearchNative = searchNative;
        	mSearchNetwork = searchNetwork;
        	mPageNo = pageNo;
        	mKeyword = keyword;
        	mSubType = subType;
        }

		@Override
		protected Void doInBackground(Void... params) {
			// Offset of the first network item requested for this page.
			int mIndex = 0;
			Log.d("XXX", "**********mSearchNative*************"+mSearchNative+"********mSearchNetwork**"+mSearchNetwork);
			Log.d("xxx", "**********maxNativePageCount***********"+mUri.getTotalNativePageCount());
			List<NativeAppInfo> allNativeItems = new ArrayList<NativeAppInfo>();
        	List<NativeAppInfo> nativeItems = new ArrayList<NativeAppInfo>();
			if(mSearchNative){
				// Local items are matched only while the page is within the native page count
				// saved on the uri; for later pages the native totals saved from page 1 are reused
				// and no local items are added.
				if(mPageNo <= mUri.getTotalNativePageCount()){
					if(mSubType.equals("soft") || mSubType.equals("game")){
						Log.d("XXX", "**********mSubType*************"+mSubType);
						if(isCancelled()) {
		                    return null;
		                }
						if(LocalDataManager.getInstance() != null){
							List<InstalledApplicationInfo> outData = LocalDataManager.getInstance().getLocalAllAppList();
							int iaSize;
							if(outData != null){
								iaSize = outData.size();
								Log.d("XXX", "*************InstalledApplication count*********************"+iaSize);
								for(int i=0;i<iaSize;i++){
									InstalledApplicationInfo ia = outData.get(i);
				        			if(ia != null){
				        				String iaName = ia.title;
										Log.d("XXX", "*****************installed app name*****************"+iaName);
										// Case-insensitive substring match on the app title; for
										// example keyword "Cam" matches "Camera".
										if(iaName != null && iaName.toLowerCase().contains(mKeyword.toLowerCase()) ){
											Log.d("XXX", "*****************installed app match keyword*****************");
											NativeAppInfo nativeAppInfo = new NativeAppInfo();
											nativeAppInfo.setAppName(iaName);
											Drawable d = ia.icon;
											nativeAppInfo.setAppIcon(d);
											nativeAppInfo.setPackageName(ia.packageName);
											allNativeItems.add(nativeAppInfo);
										}
				        			}
								}
							}
						}

					}else if(mSubType.equals("video")){
						if(isCancelled()) {
		                    return null;
		                }
						Log.d("XXX", "**********mSubType*************"+mSubType);
						ContentResolver cr = mProxy.getContext().getContentResolver();
						Uri uri =MediaStore.Video.Media.EXTERNAL_CONTENT_URI; 
						String[] thumb_cols = {
								MediaStore.Video.Thumbnails.DATA,
								MediaStore.Video.Thumbnails.VIDEO_ID
								};
						String[] video_cols = new String[] { 
								MediaStore.Video.Media.DATA 
								, MediaStore.Video.Media._ID 
								, MediaStore.Video.Media.TITLE 
								, MediaStore.Video.Media.MIME_TYPE 
								, MediaStore.Video.Media.DISPLAY_NAME 
								}; 
						// All external videos are queried with no projection or selection and
						// filtered in Java by title. For each match, a second query on the
						// thumbnails table checks whether a thumbnail row exists for that video
						// id, and only then is a micro thumbnail decoded as the icon. Both cursors
						// are closed after use.
						Cursor cursor = cr.query(uri, null, null, null,null); 
 						  if (cursor!=null && cursor.getCount() > 0) { 
 							 Log.d("XXX", "**********************external ***equal***count***"+cursor.getCount());
							while(cursor.moveToNext()){
								String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
								if( title != null && cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)).toLowerCase().contains(mKeyword.toLowerCase())){
									NativeAppInfo nativeAppInfo = new NativeAppInfo();
									nativeAppInfo.setAppName(cursor.getString(cursor
											.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
									nativeAppInfo.setVideoData(cursor.getString(cursor
											.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
									int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
									String thumbs_condition ="video_id = ?";
									String[] args = {""+id};
									// uri is reused for the thumbnail table; the video cursor was
									// already opened, so this does not affect it.
									uri =MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
									Cursor thumbCursor =cr.query(uri, thumb_cols, thumbs_condition, args, null);
									if ((thumbCursor != null) && (thumbCursor.moveToFirst())) {
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inDither = false; 
										options.inPreferredConfig = Bitmap.Config.ARGB_8888; 
										Bitmap tempBitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MICRO_KIND , options);
										Drawable d = new BitmapDrawable(tempBitmap);
										nativeAppInfo.setAppIcon(d);
									}
									if (thumbCursor != null) {
										thumbCursor.close();
									}
									allNativeItems.add(nativeAppInfo);
								}
							}
 						  }else{
 							  Log.d("XXX", "**********************external ***equal***count***0");
 						  }
				
						if (cursor != null) {
							cursor.close();
						}
					}else if(mSubType.equals("picture")){
						if(isCancelled()) {
		                    return null;
		                }
						Log.d("XXX", "**********mSubType*************"+mSubType);
					
						ContentResolver cr = mProxy.getContext().getContentResolver();
						Uri uri =MediaStore.Images.Media.EXTERNAL_CONTENT_URI; 
						String[] picture_cols = new String[] {
								MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.DISPLAY_NAME,
								MediaStore.Images.Media._ID
								};
						String[] args = {""+mKeyword};
						// All external images are queried and filtered in Java by display name;
						// every match records its file path and gets a micro thumbnail as its
						// icon.
						Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,null,null);
						if(cursor != null && cursor.getCount()>0){
							Log.d("XXX", "*************cursor size****************"+cursor.getCount());
							while(cursor.moveToNext()){
								if(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)) != null 
										&& cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)).toLowerCase().contains(mKeyword.toLowerCase())){
									NativeAppInfo nativeAppInfo = new NativeAppInfo();
									nativeAppInfo.setNativePath(cursor.getString(cursor
											.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
									Log.d("XXX", "***********************native item DISPLAY_NAME**********************************" + cursor.getString(cursor
												.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));
									nativeAppInfo.setAppName(cursor.getString(cursor
											.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));
									
									int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inDither = false; 
									options.inPreferredConfig = Bitmap.Config.ARGB_8888; 
									Bitmap tempBitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND , options);
									Drawable d = new BitmapDrawable(tempBitmap);
									nativeAppInfo.setAppIcon(d);
									allNativeItems.add(nativeAppInfo);
								}
							}
						}
						if (cursor != null) {
							cursor.close();
						}
						Log.d("XXX", "*************allNativeAppList count**************"+allNativeItems.size());
					}
					
					// Native items fill 4 * mRows slots per page. With mRows 3 and 30 matches
					// there are 3 native pages: page 1 takes indices 0 to 11, page 2 takes 12 to
					// 23, and the last page takes the remaining 24 to 29.
					mNativeCount = allNativeItems.size();//native app item count
		        	maxNativePageCount = getNativePageCount(mNativeCount);//native page count
		        	if(isCancelled()) {
	                    return null;
	                }
		        	// Pages before the last take a full slice, the last page takes the remainder,
		        	// and pages beyond the native pages take none.
		        	if(mPageNo < maxNativePageCount){
		        		if(isCancelled()) {
		                    return null;
		                }
						int indexStart = getNativeItemIndexStartWithAllNativeItemAtPage(mPageNo);
						int indexEnd = indexStart + getMaxNativeCountAtPage(mPageNo);
						Log.d(TAG, "LoadingTask___________1_["+indexStart+","+indexEnd+"]");
						for(int i=indexStart;i<indexEnd;i++){
							nativeItems.add(allNativeItems.get(i));
						}
		        	}else if(mPageNo == maxNativePageCount){
		        		//last native page
		        		if(isCancelled()) {
		                    return null;
		                }
		        		int indexStart = getNativeItemIndexStartWithAllNativeItemAtPage(mPageNo);
		        		Log.d(TAG, "LoadingTask___________2_["+indexStart+","+mNativeCount+"]");
		        		for(int i=indexStart;i < mNativeCount;i++){
							nativeItems.add(allNativeItems.get(i));
						}
		        	}else if(mPageNo > maxNativePageCount){
		        		//if page is after native page, will check network items later
		        	}
				}else{
					Log.d("XXX", "*************mPageNo > mUri.getNativePageCount()******************"+mUri.getTotalNativePageCount());
					maxNativePageCount = mUri.getTotalNativePageCount();
					mNativeCount = mUri.getNativeCount();
					Log.d("XXX", "*************mNativeCount******************"+mNativeCount);
				}
        	
			}
			
			
			mNativeItems = nativeItems;
			if (mNativeItems != null){
				Log.d("xxx", "**********mNativeItems.count***********"+mNativeItems.size());
			}
			Log.d(TAG, "LoadingTask___________mNativeCount="+mNativeCount);
        	Log.d(TAG, "LoadingTask___________mUri.getTotalNativePageCount()="+mUri.getTotalNativePageCount()+"****maxNativePageCount********"+maxNativePageCount);
			Log.d(TAG, "LoadingTask______native_____mPageNo ="+mPageNo);
			// Network offsets continue from where earlier pages stopped. The slot count on the
			// last native page is rounded up to an even number before it is used as a request size
			// or an offset, so the following pages start after exactly those items.
			if(mSearchNetwork){
				if(isCancelled()) {
                    return null;
                }
		        DataManager dataManager = DataManager.getInstance();
		        DataList dataList=null;
				
				if(mSearchNative){
					if(mPageNo == maxNativePageCount){
						if(isCancelled()) {
		                    return null;
		                }
			        	// Example with mRows 3 and 2 native items:
			        	// getNetworkShownCountWithNativeItems gives 1, so the request asks for 2
			        	// items from offset 0.
			        	mIndex = getNetworkShownCountWithNativeItems(mNativeCount);
			        	Log.d(TAG, "LoadingTask___________3_[0,"+mIndex+"]");
			        	if(mIndex != 0){
			        		dataManager = DataManager.getInstance();
			        		dataList = dataManager.getSearchDataWithLimit(mSubType,mKeyword,0,mIndex%2!=0?mIndex+1:mIndex);

			        		if(dataList != null && dataList.getTotalCount() >= 0){
				        		mNetworkCount = dataList.getTotalCount();
				        		mNetworkItems = dataList;
				        		Log.d(TAG, "LoadingTask___________3 mNetworkCount="+mNetworkCount+",mNetworkItems.getDataList.Size="+mNetworkItems.getDataList().size());
				        	}else{
				        		Log.d(TAG, "LoadingTask___________3*****************datalist is null******************");
				        		
				        	}
			        	}
		        	}else if(mPageNo > maxNativePageCount){
		        		if(isCancelled()) {
		                    return null;
		                }
		        		dataManager = DataManager.getInstance();
		        		// Continuing that example, page 2 has pageIndex 0 and offset 0 * 3 + 2 =
		        		// 2, and asks for 3 items; page 3 starts at 5.
		        		int pageIndex = (mPageNo-1) - maxNativePageCount;
		        		mIndex = pageIndex * getNetworkPageItemsNormal()+(getNetworkShownCountWithNativeItems(mNativeCount)%2!=0?getNetworkShownCountWithNativeItems(mNativeCount)+1:getNetworkShownCountWithNativeItems(mNativeCount));
		        		Log.d("XXX", "******(mPageNo - 1 - maxNativePageCount) * getNetworkPageItemsNormal()*****" + (mPageNo - 1 - maxNativePageCount) * getNetworkPageItemsNormal());
		        		Log.d("XXX", "******getNetworkShownCountWithNativeItems(mNativeCount)*****" + getNetworkShownCountWithNativeItems(mNativeCount));
		        		Log.d(TAG, "LoadingTask___________4_["+mIndex+","+(mIndex+getNetworkPageItemsNormal()-1)+"]");
		        		dataList = dataManager.getSearchDataWithLimit(mSubType,mKeyword,mIndex,getNetworkPageItemsNormal());
		        		if(dataList != null && dataList.getTotalCount() >= 0){
			        		mNetworkCount = dataList.getTotalCount();
			        		mNetworkItems = dataList;
			        		Log.d(TAG, "LoadingTask___________mNetworkCount="+mNetworkCount+",mNetworkItems.getDataList.Size="+mNetworkItems.getDataList().size());
			        	}
		        	}
				}else{
					// Network only: page 1 asks for mRows rounded up to even, and each later page
					// asks for mRows after that. With mRows 3, page 1 gets 4 items from offset 0,
					// page 2 starts at 4, and page 3 starts at 7.
					if(mPageNo == 1){
						if(isCancelled()) {
		                    return null;
		                }
						dataManager = DataManager.getInstance();
						Log.d(TAG, "LoadingTask___________5_[0,"+getNetworkPageItemsAtFirstPage()+"]");
						dataList = dataManager.getSearchDataWithLimit(mSubType,mKeyword,0,getNetworkPageItemsAtFirstPage()%2!=0?getNetworkPageItemsAtFirstPage()+1:getNetworkPageItemsAtFirstPage());
						if(dataList != null && dataList.getTotalCount() > 0){
			        		mNetworkCount = dataList.getTotalCount();
			        		mNetworkItems = dataList;
			        		Log.d(TAG, "LoadingTask___________mNetworkCount="+mNetworkCount+",mNetworkItems.getDataList.Size="+mNetworkItems.getDataList().size());
			        	}
					}else{
						if(isCancelled()) {
		                    return null;
		                }
						dataManager = DataManager.getInstance();
						int pageIndex = (mPageNo-1)-1;
						mIndex = pageIndex * getNetworkPageItemsNormal()+(getNetworkPageItemsAtFirstPage()%2!=0?getNetworkPageItemsAtFirstPage()+1:getNetworkPageItemsAtFirstPage());
						Log.d(TAG, "LoadingTask___________6_["+mIndex+","+(mIndex+getNetworkPageItemsNormal()-1)+"]");
						dataList = dataManager.getSearchDataWithLimit(mSubType,mKeyword,mIndex,getNetworkPageItemsNormal());
						if(dataList != null && dataList.getTotalCount() > 0){
			        		mNetworkCount = dataList.getTotalCount();
			        		mNetworkItems = dataList;
			        		Log.d(TAG, "LoadingTask___________mNetworkCount="+mNetworkCount+",mNetworkItems.getDataList.Size="+mNetworkItems.getDataList().size());
			        	}
					}
				}
				
				// When no total was learned, for example on a native page before the last where no
				// network request was made, a first-page query is sent only to read the total
				// count; its items are not kept.
				if(mNetworkCount == 0){
		        	if(isCancelled()) {
	                    return null;
	                }
		        	dataList = dataManager.getSearchDataWithLimit(mSubType,mKeyword,0,getNetworkPageItemsAtFirstPage());

		        	if(dataList != null && dataList.getTotalCount() >= 0){
		        		mNetworkCount = dataList.getTotalCount();
		        	}
				}
			}
			
			mTotalPage = getTotalPage(mNativeCount,mNetworkCount,mSearchNative,mSearchNetwork);
			
	        Log.d("XXX", "NativeCount = [" + mNativeCount + "]  NativePage= [" + maxNativePageCount + "]  NetworkCount= [ " + mNetworkCount + "] ");
	        Log.d("XXX", "shownCount = "+getNetworkShownCountWithNativeItems(mNativeCount));
	        Log.d("XXX", "TotalPage = "+mTotalPage);
			return null;
		}

		/**
		 * Runs on the main thread. Counts and total pages are stored on the uri only for page 1,
		 * and later pages read those saved values back. The loaded page is added to the history,
		 * which is cleared first on a keyword or type change.
		 */
		protected void onPostExecute(Void result) {
			mUri.setPageNo(mPageNo);
			if(mPageNo == 1){
				mUri.setNativeCount(mNativeCount);
	            mUri.setTotalNativePageCount(maxNativePageCount);
				mUri.setNetworkCount(mNetworkCount);
				mUri.setTotalPage(mTotalPage);
			}
			mUri.setNativeItems(mNativeItems);
			mUri.setNetworkItems(mNetworkItems);
			
			Log.d("XXX", "**********mNativeCount*************"+mUri.getNativeCount());
			Log.d("XXX", "**********mNetworkCount*************"+mUri.getNetworkCount());
			Log.d("XXX", "**********mTotalPage*************"+mUri.getTotalPage());
			
			SearchPageContent pageContent = new SearchPageContent();
			pageContent.mFlag = mUri.getFlag();
			pageContent.mPageNo = mUri.getPageNo();
			pageContent.mNativeCount = mUri.getNativeCount();
			pageContent.mNetworkCount = mUri.getNetworkCount();
			pageContent.mNativeItems = mUri.getNativeItems();
			pageContent.mNetworkItems = mUri.getNetworkItems();
			pageContent.mAppRecommendList = mUri.getAppRecommendList();
			pageContent.mGameRecommendList = mUri.getGameRecommendList();
			pageContent.mVideoRecommendList = mUri.getVideoRecommendList();
			pageContent.mPictureRecommendList = mUri.getPictureRecommendList();
			
			if(mUri.isKeywordChange() || mUri.isSearchTypeChange()){
				Log.d("XXX", "**********add new  history*************");
				mUri.getHistoryPageData().clear();
				mUri.getHistoryPageData().add(pageContent);
			}else {
				Log.d("XXX", "**********add the same  history*************");
				mUri.getHistoryPageData().add(pageContent);
			}
			// These flags must be cleared before start() below, or start() would ignore the new
			// history entry and launch another LoadingTask.
			mUri.setSearchTypeChange(false);
			mUri.setKeywordChange(false);
			
			// start() now finds this page in the history and shows it with the animation chosen
			// here.
			if(mUpAndDown){
				Log.d("XXX", "**********UP_OR_DOWN_ANIM*************");
				start(UP_OR_DOWN_ANIM);
			}else if(mUri.isAlreadyIn()){
				Log.d("XXX", "**********NO_ANIM*************");
				start(NO_ANIM);
			}else{
				Log.d("XXX", "**********RIGHT_IN_ANIM*************");
				start(RIGHT_IN_ANIM);
			}
			
		}
    }
    
    /**
     * Requests 36 hot words for each of four categories, stores each list on mUri, then posts
     * MSG_LOAD_RECOMMEND_FINISH to mHandler. Cancellation is checked between fetches, so a
     * cancelled task stops fetching and sends no message.
     */
    class LoadingRecommendTask extends AsyncTask<Void, Void, Void> {

		private List<String> mRecommendList;
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			if(isCancelled()){
				return null;
			}
			mRecommendList = DataManager.getInstance().getHotWordsList("soft", 36);
			mUri.setAppRecommendList(mRecommendList);
			
			if(isCancelled()){
				return null;
			}
			mRecommendList = DataManager.getInstance().getHotWordsList("game", 36);
			mUri.setGameRecommendList(mRecommendList);
			
			if(isCancelled()){
				return null;
			}
			mRecommendList = DataManager.getInstance().getHotWordsList("video", 36);
			mUri.setVideoRecommendList(mRecommendList);
			
			if(isCancelled()){
				return null;
			}
			mRecommendList = DataManager.getInstance().getHotWordsList("picture", 36);
			mUri.setPictureRecommendList(mRecommendList);
			
			Log.d("XXX", "************load recommend data finish******************");
			
			if(isCancelled()){
				return null;
			}
			
			mHandler.sendEmptyMessage(MSG_LOAD_RECOMMEND_FINISH);
			
			return null;
		}
    	
    }
    
    /**
     * Native pages come first, then network pages. With both sources, the network items already
     * shown on the last native page (rounded up to even) are subtracted first. Example with mRows
     * 3, 2 native and 10 network items: 1 native page; shown count 1 becomes 2, leaving 8; ceil(8
     * / 3) = 3 network pages; total 4. With neither source the result is 0.
     */
    public int getTotalPage(int nativeCount, int networkCount,
			boolean searchNative, boolean searchNetwork) {
        int pageCount = 0;
        if (searchNative) {
        		pageCount = getNativePageCount(nativeCount);
        }
        if (searchNetwork) {
        	if(searchNative){
        		
        		int nrRest;
        		
        		if(getNetworkShownCountWithNativeItems(nativeCount)%2==0){
        			nrRest = networkCount - getNetworkShownCountWithNativeItems(nativeCount);
        		}else{
        			nrRest = networkCount - getNetworkShownCountWithNativeItems(nativeCount) - 1;
        		}
        		
        		if(nrRest<=0){
        			nrRest = 0;
        		}
        		
				pageCount += getNetworkPageCountWithoutFirstPage(nrRest);
        	}else{
        		pageCount += getNetworkPageCountWithFirstPage(networkCount);
        	}
        }
        return pageCount;
	}

    /**
     * Both sizes equal mRows; callers round the first-page size up to even.
     */
    private int getNetworkPageItemsAtFirstPage() {
    	return mRows;
    }

    private int getNetworkPageItemsNormal() {
    	return mRows;
    }
    
	/**
	 * Ceiling of nativeCount / (4 * mRows), never below 1. With mRows 3: 0 or 12 items give 1
	 * page, 13 items give 2, and 24 items give 2.
	 */
	public int getNativePageCount(int nativeCount) {
        if (nativeCount <= 4 * mRows) {
            return 1;
        } else {
        	return nativeCount%(4 * mRows)==0?nativeCount / (4 * mRows) : nativeCount / (4 * mRows) + 1;
        }
    }
	
	/**
	 * Ceiling of networkCount / mRows, never below 1, so even zero results count as one page.
	 */
	private int getNetworkPageCountWithFirstPage(int networkCount) {
        if (networkCount <= mRows) {
            return 1;
        } else {
        	return networkCount%mRows==0?networkCount / mRows : networkCount / mRows + 1;
        }
	}
	
	/**
	 * Network slots left on the last native page. Zero native items leave mRows. Up to 4 * (mRows
	 * - 1) items leave mRows - 1 minus the rows of four they fill. Counts in the top row or exact
	 * multiples of 4 * mRows leave 0. Other counts leave mRows minus the rows used by the
	 * remainder. With mRows 3: 2 items give 1, 9 give 0, 24 give 0, and 14 give 3 - 1 = 2.
	 */
	public int getNetworkShownCountWithNativeItems(int nativeCount){
		int mIndex = 0;
		if(nativeCount == 0){
			mIndex = mRows;
			Log.d("XXX", "******nativeCount=0********networkRowsCount*****"+mIndex);
		}else if(nativeCount>0 && nativeCount <= 4 * (mRows-1)){
			mIndex = mRows - 1 - (nativeCount%4 == 0 ? nativeCount / 4 : nativeCount / 4 + 1);
			Log.d("XXX", "******nativeCount > 0 && nativeCount <= 4 * (mRows - 1)********networkRowsCount*****"+mIndex);
		}else if(nativeCount > 4 * (mRows-1) && nativeCount <= 4 * mRows){
			mIndex = 0;
			Log.d("XXX", "******nativeCount > 4 * (mRows - 1) && nativeCount <= 4 * mRows********networkRowsCount*****"+mIndex);
		}else if(nativeCount == 0 || nativeCount % (4 * mRows) == 0){
			//do nothing
		}else{
			mIndex = mRows - (nativeCount%(4 * mRows)%4 == 0 ? (nativeCount % (4 * mRows)) / 4 : (nativeCount % (4 * mRows)) / 4 + 1);
			Log.d("XXX", "******else********networkRowsCount*****"+mIndex);
		}
		
		return mIndex;
	}
	
	
	/**
	 * Ceiling of leftCount / mRows; unlike the first-page version, 0 left gives 0 pages. With
	 * mRows 3, 8 left give 3.
	 */
	private int getNetworkPageCountWithoutFirstPage(int leftCount) {
        int pageCount;
        if (leftCount%mRows == 0) {
            pageCount = leftCount / mRows;
        } else {
            pageCount = leftCount / mRows + 1;
        }
        return pageCount;
	}
	
	/**
	 * Example with mRows 3: page 2 starts at 4 * 3 * 1 = 12.
	 */
	private int getNativeItemIndexStartWithAllNativeItemAtPage(final int pageNo) {
        return 4*mRows*(pageNo-1);
	}	
	
    /**
     * The same for every page, regardless of pageNo.
     */
    private int getMaxNativeCountAtPage(int pageNo) {
        return mRows * 4; // hard code
	}
    
    /**
     * Copies the page number and flag from the uri and decodes the flag. The first matching type
     * bit wins in the order app, game, video, picture; if none is set, mSubType keeps its previous
     * value.
     */
    private void preLoadCheck() {
    	Log.d("XXX", "*****************pre load check************");
    	
    	mPageNo = mUri.getPageNo();
    	mSearchType = mUri.getFlag();
    	mSearchNative = false;
    	mSearchNetwork = false;
        if ((mSearchType & FLAG_NATIVE) == FLAG_NATIVE) {
            mSearchNative = true;
        }
        if ((mSearchType & FLAG_NETWORK) == FLAG_NETWORK) {
            mSearchNetwork = true;
        }
        if ((mSearchType & FLAG_APP) == FLAG_APP) {
            mSubType = "soft";
        }else if ((mSearchType & FLAG_GAME) == FLAG_GAME) {
            mSubType = "game";
        }else if ((mSearchType & FLAG_VIDEO) == FLAG_VIDEO) {
            mSubType = "video";
        }else if ((mSearchType & FLAG_PICTURE) == FLAG_PICTURE) {
            mSubType = "picture";
        }
    }
}
