/*
 * Public static entry points that an app calls to report session resume and pause, crashes, custom
 * events and page views. Each method checks its arguments, resolving the appkey and channel from
 * the context through Common when they are not given. It then starts a new ProcessThread with a
 * numeric flag that tells the thread which DralaLixService method to run. The caller returns at
 * once, and the recording happens on that thread. Exceptions raised inside each reporting method's
 * body are logged and swallowed.
 */
package com.dralalix;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dralalix.handler.ProcessThread;
import com.dralalix.util.Common;

import org.json.JSONObject;

public class DralaLixAgent {
	/**
	 * Eager singleton, so building it starts the ActivityAgent handler thread as soon as the class
	 * is initialised.
	 */
	public static final DralaLixAgent INSTANCE = new DralaLixAgent();
	public final Handler mHandler;
	

	private DralaLixAgent() {
		HandlerThread handlerThread = new HandlerThread("ActivityAgent");
		handlerThread.start();
		// The thread is started first because HandlerThread.getLooper hands back a looper only
		// once the thread is running.
		this.mHandler = new Handler(handlerThread.getLooper());
	}
	public static final String TAG = "wowclickagent";

	/**
	 * Convenience form that reads the appkey and channel from the context, and these lookups run
	 * before the null-context check of the three-argument form.
	 */
	public static void onResume(Context paramContext) {
		onResume(paramContext, Common.getAppkey(paramContext), Common.getChannel(paramContext));
	}

	/**
	 * 接受统计信息的主要函数,paramContext是上下文，strAppkey为应用的appkey，strChannel为渠道号
	 * @param paramContext
	 * @param strAppkey
	 * @param strChannel
	 */
	public static void onResume(Context paramContext, String strAppkey,
			String strChannel) {
		try {
			if (paramContext == null) {
				Log.e(TAG, "unexpected null context");
				return;
			}
			if ((strAppkey == null) || (strAppkey.length() == 0)) {
				Log.e(TAG, "unexpected empty appkey");
				return;
			}
			// Flag 1 makes ProcessThread call onResumeService with this appkey and channel, and a
			// null channel is passed through unchecked.
			new ProcessThread(paramContext, strAppkey, strChannel,
					1).start();
		} catch (Exception ex) {
			Log.e(TAG, "Exception occurred in Mobclick.onResume(). ");
			ex.printStackTrace();
		}
	}

	public static void onPause(Context paramContext) {
		onPause(paramContext, Common.getAppkey(paramContext));
	}

	public static void onPause(Context paramContext, String strAppkey) {
		try {
			if (paramContext == null) {
				Log.e(TAG, "unexpected null context");
				return;
			}
			if ((strAppkey == null) || (strAppkey.length() == 0)) {
				Log.e(TAG, "unexpected empty appkey");
				return;
			}
			// Flag 0 selects onPauseService, which stores the pause time.
			new ProcessThread(paramContext, strAppkey,
					0).start();
		} catch (Exception ex) {
			Log.e(TAG, "Exception occurred in ActivityAgent.onRause(). ");
			ex.printStackTrace();
		}
	}

	public static void onError(Context paramContext) {
		try {
			String strAppkey = Common.getAppkey(paramContext);
			if ((strAppkey == null) || (strAppkey.length() == 0)) {
				Log.e(TAG, "unexpected empty appkey");
				return;
			}
			if (paramContext == null) {
				Log.e(TAG, "unexpected null context");
				return;
			}
			// Flag 8 selects onErrorService, so the logcat read happens on the worker thread and
			// not on the caller's.
			new ProcessThread(paramContext, strAppkey,
					8).start();
			return;
		} catch (Exception ex) {
			Log.e(TAG, "Exception occurred in ActivityAgent.onError(). ");
			ex.printStackTrace();
		}
	}

	public static void onEvent(Context paramContext, String eventId,
			String... labels) {
		try {
			String strAppkey = Common.getAppkey(paramContext);
			// Recording goes ahead only when Common.checkIllegal returns true; otherwise the event
			// is dropped without a log line here, and the appkey itself is not checked.
			if (Common.checkIllegal(paramContext, eventId, labels)) {
				new ProcessThread(paramContext, strAppkey, eventId,
						2, labels)
						.start();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception occurred in Mobclick.onEvent(). ");
			ex.printStackTrace();
		}
	}

	public static void onEventExtra(Context paramContext, String eventId,
			int acc, JSONObject extra, String... labels) {
		try {
			String strAppkey = Common.getAppkey(paramContext);
			if (Common.checkIllegal(paramContext, eventId, labels)) {
				// acc must be positive and extra non-null, so for example an acc of 0 or a null
				// extra logs an error and nothing is recorded.
				if (acc <= 0) {
					Log.e(TAG, "Illegal value of acc");
				} else if (extra == null) {
					Log.e(TAG, "Illegal value of extra");
				} else {
					// Flag 4 selects the onEventService overload that takes both acc and extra.
					new ProcessThread(paramContext, strAppkey, eventId, acc,
							4,
							extra, labels).start();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception occurred in Mobclick.onEventExtra(). ");
			ex.printStackTrace();
		}
	}

	public static void onPvExtra(Context paramContext, String pageId,
			int acc, JSONObject extra, String... labels) {
		try {
			String strAppkey = Common.getAppkey(paramContext);
			if (Common.checkIllegal(paramContext, pageId, labels)) {
				if (acc <= 0) {
					Log.e(TAG, "Illegal value of acc");
				} else if (extra == null) {
					Log.e(TAG, "Illegal value of extra");
				} else {
					// Flag 7 selects the page-view overload with acc and extra, behind the same
					// acc and extra checks as onEventExtra.
					new ProcessThread(paramContext, strAppkey, pageId, acc,
							7, extra,
							labels).start();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception occurred in Mobclick.onPvExtra(). ");
			ex.printStackTrace();
		}

	}

}
