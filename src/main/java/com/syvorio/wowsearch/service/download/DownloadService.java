/*
 * Hosts the download manager singleton inside a bound service. The first start command creates and
 * starts the manager on a background thread, and bound clients reach the service through the
 * binder's getService. Each public task method forwards to DownloadManager.getInstance() and only
 * logs if the manager does not exist yet, so calls made before initialization finishes do nothing.
 * Download events come back through a ServiceDownloadHandler, which relays them to the handlers
 * registered here.
 */
package com.syvorio.wowsearch.service.download;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.letou.LtVideoItem;
import com.syvorio.wowsearch.download.DownloadHandler;
import com.syvorio.wowsearch.download.DownloadManager;
import com.syvorio.wowsearch.download.DownloadTaskInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadService extends Service {
	private static final String TAG = "wowSearch:DownloadService";

	private final IBinder mBinder = new DownloadServiceBinder();
	/**
	 * True from the first start command until the init task's onPostExecute, so start commands
	 * that arrive while initialization runs do not launch a second init task.
	 */
	private boolean mLoading;
	/**
	 * Package-private so that ServiceDownloadHandler can forward events to every registered
	 * client. Handlers are never removed one at a time, only all at once through
	 * clearRegisterClientDownHandler. Copy-on-write, as the download thread walks it while the
	 * main thread registers or clears.
	 */
	List<DownloadHandler> mClientDownloadHandlers;
	
	public DownloadService() {
		mClientDownloadHandlers = new CopyOnWriteArrayList<DownloadHandler>();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		
		if (!mLoading) {
			mLoading = true;
			new InitTask().execute();
		} 
		
		// START_NOT_STICKY: if the process is killed, the system does not restart the service by
		// itself.
		return Service.START_NOT_STICKY;
	}
	
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "Download service === onDestroy");
		
		// Stops downloads when the service is destroyed. If initialization never ran, there is no
		// manager to stop.
		if (DownloadManager.getInstance() != null)
		{
			DownloadManager.getInstance().stop();
		}
		
		super.onDestroy();
	}
	
	/**
	 * A null handler is ignored. A handler added twice is kept twice and receives every event
	 * twice.
	 */
	public void registerClientDownloadHandler(DownloadHandler handler) {
		if(handler != null) {
			mClientDownloadHandlers.add(handler);
		}
		Log.d(TAG, "Register client handler, now handlers: " + mClientDownloadHandlers.size());
	}
	
	/**
	 * After this, clients get no more events until they register again.
	 */
	public void clearRegisterClientDownHandler() {
		if (mClientDownloadHandlers != null) {
			mClientDownloadHandlers.clear();
		}
	}
	
	public void addDownloadTask(String category, ListItem itemInfo)  
	{ 
		if ( DownloadManager.getInstance() != null)
		{
			DownloadManager.getInstance().addDownloadTask(category, itemInfo);			
		}
		else
		{
			Log.d(TAG, "DownloadManager is null !!!");
		}
	}
	
	public void addDownloadTask(ListItem itemInfo, List<LtVideoItem.VideoPart> videoParts)  
	{ 
			if ( DownloadManager.getInstance() != null)
			{
				DownloadManager.getInstance().addDownloadTask(itemInfo, videoParts);			
			}
			else
			{
				Log.d(TAG, "DownloadManager is null !!!");
			}
	}

	/**
	 * Returns null, not an empty list, while the manager does not exist, so callers must check for
	 * null.
	 */
	public List<DownloadTaskInfo> getDownloadingTaskInfoList()
	{
		List<DownloadTaskInfo> taskSet = null;
		
		if ( DownloadManager.getInstance() != null)
		{
			taskSet = DownloadManager.getInstance().getDownloadingTaskInfoList();			
		}
		else
		{
			Log.d(TAG, "DownloadManager is null !!!");
		}
		
		return taskSet;
	}
	
	public void pauseTask(DownloadTaskInfo taskInfo)
	{
		if ( DownloadManager.getInstance() != null)
		{
			DownloadManager.getInstance().pauseTask(taskInfo);			
		}
		else
		{
			Log.d(TAG, "DownloadManager is null !!!");
		}
	}
	
	public void resumeTask(DownloadTaskInfo taskInfo)
	{
		if ( DownloadManager.getInstance() != null)
		{
			DownloadManager.getInstance().resumeTask(taskInfo);			
		}
		else
		{
			Log.d(TAG, "DownloadManager is null !!!");
		}
	}
	
	public void deleteTask(DownloadTaskInfo taskInfo)
	{
		if ( DownloadManager.getInstance() != null)
		{
			DownloadManager.getInstance().deleteTask(taskInfo);			
		}
		else
		{
			Log.d(TAG, "DownloadManager is null !!!");
		}
	}
	
	public void pauseAllTask()
	{
		if ( DownloadManager.getInstance() != null)
		{
			DownloadManager.getInstance().pauseAllTask();			
		}
		else
		{
			Log.d(TAG, "DownloadManager is null !!!");
		}		
	}

	public void resumeAllTask()
	{
		if ( DownloadManager.getInstance() != null)
		{
			DownloadManager.getInstance().resumeAllTask();			
		}
		else
		{
			Log.d(TAG, "DownloadManager is null !!!");
		}
	}

	public void deleteAllTask()
	{
		if ( DownloadManager.getInstance() != null)
		{
			DownloadManager.getInstance().deleteAllTask();
		}
		else
		{
			Log.d(TAG, "DownloadManager is null !!!");
		}
	}
	
	/**
	 * Reports false until the manager exists.
	 */
	public boolean isTaskRunning()
	{
		boolean result = false; 
		
		if ( DownloadManager.getInstance() != null)
		{
			result = DownloadManager.getInstance().isTaskRunning();
		}
		else 
		{
			Log.d(TAG, "DownloadManager is null !!!");
		}
		
		return result;
	}
	
	/**
	 * Returned from onBind. A client in the same process casts the IBinder to this type and calls
	 * getService to get the service instance directly.
	 */
	public class DownloadServiceBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}
	
	private class InitTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "InitTask doInBackground start");
			// The handler gets this service so it can reach mClientDownloadHandlers. start() runs
			// right after, on the same background thread.
			DownloadManager.createInstance(new ServiceDownloadHandler(DownloadService.this), 
					DownloadService.this);
			DownloadManager.getInstance().start();
			Log.d(TAG, "InitTask doInBackground end");
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the main thread after the manager has started. It reopens the gate, so a
			// later start command would run initialization again.
			mLoading = false;
		}
		
	}
}
