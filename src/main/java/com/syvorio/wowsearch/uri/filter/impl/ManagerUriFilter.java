/*
 * Opens a manager page for a ManagerUri. onStart shows a loading indicator, cancels any earlier
 * LoadingTask and starts a new one, which fills the URI with download-task, installed-app or
 * directory data on a background thread. When that work ends uncancelled it posts MSG_FINISH to
 * the handler, which gets the page view for the URI's identifier from ManagerViewFactory, makes it
 * the page-load listener, hands it the URI and adds it with a right-in animation. onStop sets
 * mIsStop so later messages are dropped, and onStop and onDestory tear down the view and release
 * the URI.
 */
package com.syvorio.wowsearch.uri.filter.impl;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.download.DownloadTaskInfo;
import com.syvorio.wowsearch.local.DirectoryContents;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.observer.LocalAppChangeObservable;
import com.syvorio.wowsearch.observer.LocalAppChangeObserver;
import com.syvorio.wowsearch.service.packsync.InstalledApplicationInfo;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.SimpleUriFilter;
import com.syvorio.wowsearch.uri.impl.AppLocalResourceManagerUri;
import com.syvorio.wowsearch.uri.impl.DownloadTaskManagerUri;
import com.syvorio.wowsearch.uri.impl.FileLocalResourceManagerUri;
import com.syvorio.wowsearch.uri.impl.LocalResourceManagerUri;
import com.syvorio.wowsearch.uri.impl.ManagerUri;
import com.syvorio.wowsearch.utils.WoLog;
import com.syvorio.wowsearch.view.ManagerPageView;
import com.syvorio.wowsearch.view.ManagerViewFactory;

import java.util.List;

public class ManagerUriFilter extends SimpleUriFilter{
    final static String TAG = "ManagerUriFilter";
    
    /**
     * URI of the page being opened; LoadingTask fills it in the background and the handler later
     * passes it to the page view, so onStart sets it before the task starts.
     */
    private ManagerUri mMgrUri;
    private WowSearchMainProxy mProxy;
  
	private static final int MSG_LOADING = 1;
	private static final int MSG_FINISH = 2;
	private static final int MSG_EMPTY = 3;
	private static final int MSG_CANCEL = 4;
	/**
	 * Most recent loading task, kept so the next onStart can cancel one still running for an
	 * earlier URI.
	 */
	private LoadingTask mLastAsyncTask;

	/**
	 * True after onStop and false again after onStart; while true, handleMessage returns at once,
	 * so a late MSG_LOADING or MSG_FINISH does nothing.
	 */
	private boolean mIsStop;
	/**
	 * manager page view
	 */
    private ManagerPageView mManagerPageView;
    
    /**
     * handler
     */
    private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			if(mIsStop){
				return;
			}
		    switch(msg.what){
		    case MSG_LOADING:
			    mProxy.showLoading();
			    break;
		    case MSG_FINISH:
		    	
		   	    // The view is fetched by the URI's identifier each time a load finishes and
		   	    // replaces mManagerPageView, which configChange, onStop and onDestory then act on.
		   	    mManagerPageView = ManagerViewFactory.getInstance().getManagerView(
		    			mMgrUri.getUniquelyIdentify());
		        if(mManagerPageView != null){
		        	   mProxy.setPageLoadListener(mManagerPageView);
		        	   // Only the local-app page is registered for app-change updates, and the
		        	   // cast expects the factory's view for that identifier to implement
		        	   // LocalAppChangeObserver.
		        	   if("MGR_LOCAL_APP".equals(mMgrUri.getUniquelyIdentify())){
		        		   LocalAppChangeObservable.getInstance().registerObserver((LocalAppChangeObserver) mManagerPageView);
		        	   }
		        	   mManagerPageView.handleUri(mMgrUri);
		        }else{
		        	Log.d(TAG, "[debug] initialize the manager view failed");
		        }
		        mProxy.addDynamicViewWithRightInAnimation(mManagerPageView);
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
		return uri != null && (uri instanceof ManagerUri);
	}

	@Override
	public void onStart(IUri uri, Bundle data, WowSearchMainProxy proxy) {
		super.onStart(uri, data, proxy);
		if(uri != null && (uri instanceof ManagerUri)){
			mIsStop = false;
			mMgrUri = (ManagerUri)uri;
			mProxy = proxy;
			
			mHandler.sendEmptyMessage(MSG_LOADING);
			
			// cancel(true) stops an earlier load; its doInBackground checks isCancelled before
			// posting, so the earlier URI's MSG_FINISH is not sent.
			if(mLastAsyncTask != null && !mLastAsyncTask.isCancelled()){
				mLastAsyncTask.cancel(true);
			}
			mLastAsyncTask = new LoadingTask();
			mLastAsyncTask.start();
		}
	}

	class LoadingTask extends AsyncTask<Integer, Integer, Integer>{
	    public void start(){
	    	execute(0);
	    }
		@Override
		protected synchronized Integer doInBackground(Integer... params) {
			// Any other classification, sort or null result leaves the URI as it was, yet
			// MSG_FINISH below is still sent and the page still opens.
			if(!isCancelled()){
		    	//extract data for the specific label (0: downloading, 1: local resource)
		    	if(mMgrUri.getCurrentMgrClassification() == 0){
		    		List<DownloadTaskInfo> list = mProxy.getDownloadService().getDownloadingTaskInfoList();
		    		if(list != null)
		    		   ((DownloadTaskManagerUri)mMgrUri).setDownloadTaskList(list);
		    	}else if(mMgrUri.getCurrentMgrClassification()  == 1){
		    		LocalDataManager localMgr = LocalDataManager.getInstance();
		    		// This cast and the ones below expect the concrete URI class to match its
		    		// classification and sort.
		    		LocalResourceManagerUri localUri = (LocalResourceManagerUri)mMgrUri;
		    		if("application".equals(localUri.getSort())){
		    			List<InstalledApplicationInfo> appList = null;
		    			if(localMgr != null)
		    			    appList = localMgr.getLocalAllAppList();
		    			if(appList != null){
		    			    WoLog.d(TAG, "App List Size."+appList.size());
		    			    ((AppLocalResourceManagerUri)mMgrUri).setAppLocalResource(appList);
		    			}
		    		}else if("picture".equals(localUri.getSort()) || "video".equals(localUri.getSort())){
		    			// Picture and video sorts both read the DirectoryContents for that sort
		    			// with a null second argument; only its mListDir goes into the URI.
		    			DirectoryContents lists = null;
		    			if(localMgr != null)
		    				lists = localMgr.getDirectoryContents(localUri.getSort(),null);
		    			if(lists != null){
		    				((FileLocalResourceManagerUri)mMgrUri).setFileLocalResource(lists.mListDir);
		    			}
		    		}
		    	}
			}
	    	// Checked again because a cancel can arrive while data is being fetched; a cancelled
	    	// task ends without posting to the handler.
	    	if(!isCancelled()){
	    		mHandler.sendEmptyMessage(MSG_FINISH);
	    	}
			return 0;
		}
	}
	
	@Override
	public void configChange(Configuration config) {
		// Before the first MSG_FINISH there is no view yet, so a configuration change does
		// nothing.
		if(mManagerPageView != null){
			mManagerPageView.onOrientationChanged();
		}
	}
	@Override
	public Bundle onStop() {
		 super.onStop();
		 mIsStop = true;
		 if(mManagerPageView != null){
			mManagerPageView.notifyRemoved();
		 }
		 if(mMgrUri != null){
			// The URI is released after the view has been told it was removed.
			mMgrUri.release();
		 }
		 return null;
	}

	@Override
	public void onDestory() {
		  if(mManagerPageView != null){
			  mManagerPageView.removeAllViews();
			  mManagerPageView = null;
		  }
		  // Factory cleanup runs after this filter's view has been emptied and dropped.
		  ManagerViewFactory.getInstance().onDestroy();
	}

}
