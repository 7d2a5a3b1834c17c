/*
 * Sends messages to Android Log, prefixing "[wowSearch]" to both tag and message; for example, tag
 * "Foo" becomes "[wowSearch]Foo". d and e are gated by LOG, and td and te by LOG_TEST. Both flags
 * are true, so all five methods log.
 */
package com.syvorio.wowsearch.utils.n.util;

import android.util.Log;

public class LogUtils {

	private static final boolean LOG      = true;
	private static final boolean LOG_TEST = true;
	
	private static final String MSG_PREFIX = "[wowSearch]";
	
	private static final String TAG = "[wowSearch]";
	
	public static void d(String tag, String message) {
		if (LOG) {
			Log.d(TAG + tag, MSG_PREFIX + message);
		}
	}

	public static void e(String tag, String message) {
		if (LOG) {
			Log.e(TAG + tag, MSG_PREFIX + message);
		}
	}
	
	public static void e(String tag, String message, Throwable e) {
		if (LOG) {
			Log.e(TAG + tag, MSG_PREFIX + message, e);
		}
	}
	
	public static void td(String tag, String message) {
		if (LOG_TEST) {
			Log.d(TAG + tag, MSG_PREFIX + message);
		}
	}

	public static void te(String tag, String message) {
		if (LOG_TEST) {
			Log.e(TAG + tag, MSG_PREFIX + message);
		}
	}

}
