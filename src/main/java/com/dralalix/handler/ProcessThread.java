/*
 * A one-shot worker thread that carries a single reporting call from DralaLixAgent to
 * DralaLixService. Each constructor fills only the fields its flag needs. run then picks the
 * service method by eventFlag while holding a lock on one static object. Because of that lock,
 * recordings from concurrent threads run one at a time, though not necessarily in the order they
 * were started. A class-wide HandlerThread and Handler are also started when the class loads.
 */
package com.dralalix.handler;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dralalix.service.DralaLixService;

import org.json.JSONObject;

/**
 * Each instance carries one call and runs it once. eventFlag selects the DralaLixService method: 0
 * pause, 1 resume, 2/3/4 event, 5/6/7 page view, 8 error.
 */
public final class ProcessThread extends Thread {
	private static final String TAG = "ProcessThread";
	public static Handler mHandler;
	public static HandlerThread mLooperThread = new HandlerThread("ProcessThread");
	static {
		mLooperThread.start();
		mHandler = new Handler(mLooperThread.getLooper());	
	}
	
	private Context mContext;
	private String strAppkey;
	private String strChannel;
	private String tag;
	private int acc;
	private int eventFlag;
	private String[] labels;
	private JSONObject extra;

	/**
	 * One lock shared by every instance, so service calls never overlap while they all work
	 * through the same state preferences.
	 */
	private static final Object obj = new Object();

	/**
	 * Used for resume (flag 1), the only flag whose branch reads strChannel.
	 */
	public ProcessThread(Context paramContext, String strAppkey,
			String strChannel, int eventFlag) {
		super(TAG);
		this.mContext = paramContext;
		this.strAppkey = strAppkey;
		this.strChannel = strChannel;
		this.eventFlag = eventFlag;
	}

	/**
	 * Used for pause and error, so tag, labels and extra stay null and acc stays 0.
	 */
	public ProcessThread(Context paramContext, String strAppkey,
			int eventFlag) {
		super(TAG);
		this.mContext = paramContext;
		this.strAppkey = strAppkey;
		this.eventFlag = eventFlag;
	}

	/**
	 * Used for plain events or page views, so acc keeps its default of 0 and extra stays null;
	 * after the next two lines labels refers to the caller's varargs array.
	 */
	public ProcessThread(Context paramContext, String appKey,
			String tag, int eventFlag, String... labels) {
		super(TAG);
		this.mContext = paramContext;
		this.eventFlag = eventFlag;
		this.strAppkey = appKey;
		this.tag = tag;
		this.labels = new String[labels.length];
		this.labels = labels;
	}

	public ProcessThread(Context paramContext, String strAppkey,
			String tag, int acc, int eventFlag,
			JSONObject extra, String... labels) {
		super(TAG);
		this.mContext = paramContext;
		this.strAppkey = strAppkey;
		this.tag = tag;
		this.acc = acc;
		this.eventFlag = eventFlag;
		this.labels = new String[labels.length];
		this.labels = labels;
		this.extra = extra;
	}

	public void run() {
		try {
			synchronized (obj) {
				// An eventFlag outside 0 to 8 matches no branch, so the thread ends without
				// recording anything.
				if(this.eventFlag == 0) {
					DralaLixService.INSTANCE.onPauseService(this.mContext, this.strAppkey);
				} else if (this.eventFlag ==1) {
					DralaLixService.INSTANCE.onResumeService(this.mContext, this.strAppkey, this.strChannel);
				} else if (this.eventFlag ==2) {
					DralaLixService.INSTANCE.onEventService(this.mContext, this.tag, this.labels);
				} else if (this.eventFlag ==3) {
					DralaLixService.INSTANCE.onEventService(this.mContext, this.tag, this.acc, this.labels);
				} else if (this.eventFlag ==4) {
					DralaLixService.INSTANCE.onEventService(this.mContext, this.tag, this.acc, this.extra, this.labels);
				} else if (this.eventFlag ==5) {
					DralaLixService.INSTANCE.onPvService(this.mContext, this.tag, this.labels);
				} else if (this.eventFlag ==6) {
					DralaLixService.INSTANCE.onPvService(this.mContext, this.tag, this.acc, this.labels);
				} else if (this.eventFlag ==7) {
					DralaLixService.INSTANCE.onPvService(this.mContext, this.tag, this.acc, this.extra, this.labels);					
				} else if (this.eventFlag ==8) {
					DralaLixService.INSTANCE.onErrorService(this.mContext);					
				}
  
			}
		} catch (Exception e) {
			// A service exception is logged under the agent's tag and ends the thread quietly, and
			// the lock has already been released on leaving the synchronized block.
			Log.e("wowclickagent",  "Exception occurred when recording usage.");
			e.printStackTrace();
		}
	}

}
