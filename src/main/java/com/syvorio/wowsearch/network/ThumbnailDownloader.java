/*
 * Loads thumbnails for every row of a list of adapters, running one worker task per row on a
 * three-thread pool and pushing the results back through a Handler. A dedicated low-priority
 * thread sleeps until loadThumbnail hands it adapters. It then keeps taking the next adapter/row
 * pair from getNextWorker while fewer than mConcurrentThreads workers are listed, until the
 * traversal ends or stopLastDownload or quit raises the termination flag. Workers report back
 * through the notify methods, which free their slot, and a finished worker also posts a message so
 * its adapter updates that row on the handler's thread.
 */
package com.syvorio.wowsearch.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.adapter.ThumbUpdateAdapter;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThumbnailDownloader {
	private static final String TAG = "wowSearch.ThumbnailDownloader";

	static final int BUFFER_SIZE = 2048;
	static final String FILE_SEPARATOR = "/";
	static final String FILE_SUFFIX = ".part";
	static final int SO_TIMEOUT = 15000;
	public static final String URL_THUMB_OPERATION = "&fit=c&zoomin=1&bgc=e6f0f8&format=jpg";
	public static final String URL_THUMB_SIZE = "&size=";
	
	private static final String SIMPLE_THREAD_NAME = "SimpleThreadFactory";
	private static final int TIMER_TASK_RUN_DELAY = 0;
	private static final int TIMER_TASK_RUN_PERIOD = 1000;

	private static final int MSG_TIMER_NOTIFY = 0;
	private static final int MSG_DATA_SET_CHANGED = 1;
	private static final int MSG_THUMBNAIL_DOWNLOAD_FINISHED = 2;

	private static ThumbnailDownloader mInstance; 
	private boolean mQuit = false;
	private byte[] mAdapterLocker = new byte[0]; 
	private boolean mNewWork = false;
	private boolean isTerminate = false;
	final byte[] mDownloadBuff = new byte[BUFFER_SIZE];
	List<ThumbUpdateAdapter<? extends ThumbnailListItem>> mAdapters = null;
	/**
	 * Built with the no-argument constructor, so its messages run on the looper of the thread that
	 * first calls getInstance.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIMER_NOTIFY:{
				// Expects a list of adapter/row pairs; after updating each one it requests a
				// single data-set refresh of all current adapters.
				List<ThumbnailSource> sources = (List<ThumbnailSource>) msg.obj;
				for (ThumbnailSource source : sources) {
					source.mThumbnailAdapter.updateAdapterThumbnail(source.mPosition);
				}
				handler.sendEmptyMessage(MSG_DATA_SET_CHANGED);
				}
				break;
				
			case MSG_DATA_SET_CHANGED:{
				if (mAdapters != null) {
					for (ThumbUpdateAdapter<? extends ThumbnailListItem> adapter : mAdapters) {
						adapter.notifyDataSetChanged();
					}
				}
				}
				break;
				
			case MSG_THUMBNAIL_DOWNLOAD_FINISHED:
				ThumbnailLoadWorker worker = (ThumbnailLoadWorker) msg.obj;
				worker.getAdapter().updateAdapterThumbnail(worker.getPosition());
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Pairs an adapter with one row position for batched updates.
	 */
	class ThumbnailSource {
		int mPosition;
		ThumbUpdateAdapter<? extends ThumbnailListItem> mThumbnailAdapter;
	}
	
	private boolean mInitial = false;  
	/**
	 * Workers handed to the pool that have not yet reported back. Its size is the slot count
	 * checked by the dispatch loop, and it is guarded by its own monitor.
	 */
	List<ThumbnailLoadWorker> mListWorker = new LinkedList<ThumbnailLoadWorker>();
	private ThreadPoolExecutor mThreadPoolExecutor;
	private int mConcurrentThreads;
public interface IAllIconDownloadCompleteListener{
	public void onAllIconDownloadComplete();
}
	/**
	 * Fired once and then cleared, so it must be set again before each traversal that should
	 * report completion.
	 */
	private IAllIconDownloadCompleteListener mIAllIconDownloadCompleteListener;
	
	private long mWorkerKeepAliveTime = 60 *1000l;
	/**
	 * Traversal cursor made of the adapter index and the row within that adapter, guarded by
	 * mAdapterLocker. For adapter counts [2, 1], the pairs handed out are (0,0), (0,1) and (1,0),
	 * and then index 2 ends the traversal.
	 */
	private int mIndex = 0,mPosition = 0;
	
	private boolean mTimerCancelled = false;
	private List<ThumbnailSource> mThumbnailSourceSet = new ArrayList<ThumbnailSource>();
	private final ThumbDownThread mDownThread = new ThumbDownThread();
	
	/**
	 * Starts the dispatch thread at once, so each instance owns one running thread from creation.
	 */
	private ThumbnailDownloader(){
		mDownThread.setName(TAG);
		mDownThread.setPriority(Thread.MIN_PRIORITY);
		mDownThread.start();
	}
	
	/**
	 * Created lazily; after quit clears mInstance, the next call builds a fresh instance with a
	 * new thread.
	 */
	public static ThumbnailDownloader getInstance(){
		if (mInstance == null) {
			mInstance = new ThumbnailDownloader();
		}
		return mInstance;
	}

	
	public synchronized void loadThumbnail(ThumbUpdateAdapter<? extends ThumbnailListItem> adapter){
		List<ThumbUpdateAdapter<? extends ThumbnailListItem>> adapters = new LinkedList<ThumbUpdateAdapter<? extends ThumbnailListItem>>();
		adapters.add(adapter);
		loadThumbnail(adapters);
	}
	
	/**
	 * Replaces the adapter list and rewinds the cursor under mAdapterLocker. It raises the
	 * new-work flag before notifying, so a thread that is not yet waiting still sees it.
	 */
	public synchronized void loadThumbnail(List<ThumbUpdateAdapter<? extends ThumbnailListItem>> adapters){
    	synchronized(mAdapterLocker){
    		this.mAdapters = adapters;
    		mPosition = mIndex = 0;
    	}
    	mNewWork = true;
    	isTerminate = false;
		synchronized(mDownThread){
    		mDownThread.notify();
    	}
	}	
	
	//停止上一项下载
	public synchronized void stopLastDownload(){
		
		// Ends the dispatch loop; clearing mAdapters below makes getNextWorker return null in the
		// meantime.
		this.isTerminate = true ;
		mTimerCancelled = true;
    	
    	synchronized(mAdapterLocker){
    		this.mAdapters = null;
    		mIndex = mPosition = 0;
    	}
    	
    	// Workers stay listed until they report back through one of the notify methods.
    	synchronized(mListWorker){
    		for(ThumbnailLoadWorker worker : mListWorker){
    			worker.quit();
    		}
    	}
    	synchronized(mThumbnailSourceSet){
    		mThumbnailSourceSet.clear();
    	}
	}
	
	public synchronized void quit(){
		synchronized(mListWorker){
    		for(ThumbnailLoadWorker worker : mListWorker){
    			worker.quit();
    		}
    	}
		isTerminate = true;
		// The flag is set under the thread's monitor, so the wait in ThumbDownThread cannot miss
		// this wake-up.
		synchronized(this.mDownThread){
			this.mQuit = true;
			mDownThread.notify();
		}
		mInstance = null;
	}
	
	
	//接口(ThumbnailLoadWorker)
	void notifyThumbLoadFinished(ThumbnailLoadWorker worker){
		// Removing the worker frees a dispatch slot, and the adapter update is posted so that it
		// runs on the handler's thread.
		synchronized (mListWorker) {
			mListWorker.remove(worker);
		}
		Message msg = handler.obtainMessage(MSG_THUMBNAIL_DOWNLOAD_FINISHED);
		msg.obj = worker;
		handler.sendMessage(msg);
	}

	//接口(ThumbnailLoadWorker)
	void notifyThumbLoadFailed(ThumbnailLoadWorker worker){
		Log.d(TAG, "Failed.");
		// A failure only frees the slot and leaves the adapter row as it was.
		synchronized (mListWorker) {
			mListWorker.remove(worker);
		}
	}

	//接口(ThumbnailLoadWorker)
	void notifyThumbLoadCancelled(ThumbnailLoadWorker worker){
		Log.d(TAG, "Cancelled.");
		synchronized (mListWorker) {
			mListWorker.remove(worker);
		}
	}

	public void setOnAllIconDownloadCompleteListener(IAllIconDownloadCompleteListener allIconDownloadCompleteListener) {
		this.mIAllIconDownloadCompleteListener = allIconDownloadCompleteListener; 
	}
	
	private void initialThreadPool(){
    	mConcurrentThreads = 3;
		// Core size, maximum size and queue capacity all equal mConcurrentThreads, which matches
		// the cap the dispatch loop keeps on mListWorker.
		this.mThreadPoolExecutor = new ThreadPoolExecutor(mConcurrentThreads, mConcurrentThreads,
				mWorkerKeepAliveTime, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(mConcurrentThreads),  
	            new SimpleThreadFactory());
	} 
    
    private ThumbnailLoadWorker getThumbnailLoadWorker(ThumbUpdateAdapter<? extends ThumbnailListItem> adapter, int position){
    	// Passes this downloader to each new worker along with the adapter and row.
    	return new NormalThumbnailLoadWorker(this, adapter, position);
    }
	
	private class ThumbDownThread extends Thread{ 
		
		
		@Override
		public void run() {
			// The pool is built on the dispatch thread itself, before its first wait.
			if (!mInitial) {
				initialThreadPool(); 
				mInitial = true;
			}
			while (!mQuit) {
				try {
					synchronized (this) {
						// Checking the flags inside the same monitor that loadThumbnail and quit
						// notify on keeps a wake-up sent before the wait from being lost.
						if(!mQuit && !mNewWork){
							try {
								wait();
							} catch (InterruptedException e) {
								Log.e(TAG, Log.getStackTraceString(e));
							}
						}
					}
					
					if (mNewWork) {
						mNewWork = false;
						// keep handing out workers, at most mConcurrentThreads at a time, until all adapters are traversed
						do{
							synchronized(mListWorker){
								// The cursor advances only when a slot is free, so no row is
								// skipped while all workers are busy.
								if(mListWorker.size() < mConcurrentThreads){
									ThumbnailLoadWorker worker = getNextWorker();
									if (worker != null) {
										mListWorker.add(worker);
										mThreadPoolExecutor.execute(worker);
									}
								}
							}
						}while(!isTerminate);
					}
					
				} catch (Exception e) {
					// Any failure is logged, and the outer loop goes back to waiting.
					Log.d(TAG, Log.getStackTraceString(e));
				}
			}
			Log.d(TAG, "ThumbDownThread quit");
		}
	}
	
	
	/**
	 * Every pool thread gets the same name and the minimum priority.
	 */
	private class SimpleThreadFactory implements ThreadFactory{
		@Override
		public Thread newThread(Runnable r) {
			Thread trd = new Thread(r);
			trd.setName(SIMPLE_THREAD_NAME);
			trd.setPriority(Thread.MIN_PRIORITY);
			return trd;
		}
	}
	
	
	/**
	 * Returns the worker for the current cursor and advances the cursor, moving to the next
	 * adapter once the row reaches that adapter's count. An adapter with count 0 yields null and
	 * is skipped. When mAdapters is null, it returns null without ending the traversal.
	 */
	private ThumbnailLoadWorker getNextWorker() {
		ThumbnailLoadWorker worker = null;
		synchronized (mAdapterLocker) {
			if (this.mAdapters != null) {
				if (mIndex < mAdapters.size()) {
					ThumbUpdateAdapter<? extends ThumbnailListItem> adapter = mAdapters.get(mIndex);
					Log.d(TAG, "size["+ mAdapters.size() + "]index[" + mIndex + "]position[" + mPosition + "]count[" + adapter.getCount() + "]");
					if (mPosition < adapter.getCount()) {
						worker = getThumbnailLoadWorker(adapter, mPosition);
						mPosition++;
					}
					if (mPosition >= adapter.getCount()) {
						mPosition = 0;
						mIndex ++;
					}
				} else {
					// Once the cursor is past the last adapter, the listener fires on the dispatch
					// thread, and the termination flag ends the dispatch loop.
					if (mIAllIconDownloadCompleteListener != null) {
						mIAllIconDownloadCompleteListener.onAllIconDownloadComplete();
						mIAllIconDownloadCompleteListener = null;
					}
					Log.d(TAG, "The thumbnail of current view traverse terminate.");
					this.isTerminate = true;
				}
			}
		}
		return worker;
	}
}
