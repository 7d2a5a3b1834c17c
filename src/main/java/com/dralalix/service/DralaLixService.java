/*
 * Performs the recording work that ProcessThread dispatches. On resume it opens or extends a
 * session, and on pause it stamps the pause time. It hands events and page views to ToJsonObject
 * together with the state preferences from Common, and it collects crash output from logcat for
 * error reports. Calls arrive one at a time under ProcessThread's lock. Every method that uses the
 * state preferences, except onPauseService, returns without recording when
 * Common.getStatePreferences yields null.
 */
package com.dralalix.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dralalix.util.Common;
import com.dralalix.util.ToJsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

public class DralaLixService {
	/**
	 * Eager singleton with no fields of its own.
	 */
	public static final DralaLixService INSTANCE = new DralaLixService();
	
	private DralaLixService() {
	}
		
	public void onResumeService(Context paramContext, String strAppkey,
			String strChannel) {
		SharedPreferences statePreferences = Common.getStatePreferences(paramContext);
		if (statePreferences == null) return;
		
		// Common.isNewSession decides from the stored preferences whether to start a session or
		// extend the current one, and either branch returns the session id only for logging.
		if (Common.isNewSession(statePreferences)) {
			String sessionId = Common.getSessionStartInfo(paramContext, strAppkey,
					statePreferences);
			Log.i("wowclickagent", "Start new session: " + sessionId);
		} else {
			String sessionId = Common.getSessionExtendInfo(paramContext,
					statePreferences);
			Log.i("wowclickagent", "Extend current session: " + sessionId);
		}
	}
	
	public void onPauseService(Context paramContext, String strAppkey) {
		// The timestamp is taken when the worker thread processes the pause, which can be later
		// than the onPause call if other recordings hold the lock.
		Long tmpEndTime = Long.valueOf(System.currentTimeMillis());
		SharedPreferences statePreferences = Common
				.getStatePreferences(paramContext);
		SharedPreferences.Editor editor = statePreferences.edit();
		editor.putLong("end_millis", tmpEndTime);
		// commit blocks until the write finishes, and here it runs on the ProcessThread and not on
		// the caller's thread.
		editor.commit();
	}
	
	private static String getErrorLog(Context paramContext) {
		String result = "";

		try {
			String packageName = paramContext.getPackageName();
			String log = "";
			int foundPackage = 0;
			int foundException = 0;
			ArrayList<String> commandList = new ArrayList<String>();
			// Builds logcat -d, which dumps the current buffer and exits, with -s limiting output
			// to error entries tagged AndroidRuntime, plus -p with this app's package name.
			commandList.add("logcat");
			commandList.add("-d");
			commandList.add("-v");
			commandList.add("raw");
			commandList.add("-s");
			commandList.add("AndroidRuntime:E");
			commandList.add("-p");
			commandList.add(packageName);
			Process process = Runtime.getRuntime().exec(commandList.toArray(new String[commandList.size()]));
			
			BufferedReader reader = 
				new BufferedReader(
					new InputStreamReader(process.getInputStream()), 1024);
			// Every line except those containing "thread attach failed" is appended, while the
			// exception and package-name detection still scans every line, skipped ones included.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.indexOf("thread attach failed") < 0)
					log = new StringBuilder(String.valueOf(log))
							.append(line).append('\n').toString();
				// For example, a dump holding a NullPointerException trace but no line naming the
				// package sets only foundException, so the method returns "".
				if ((foundException == 0) && (line.toLowerCase().indexOf("exception") >= 0))
					foundException = 1;
				if ((foundPackage == 0) && (line.indexOf(packageName) >= 0))
					foundPackage = 1;
			}
			// only report logs that mention both an exception and this package
			if ((log.length() > 0) && (foundException != 0) && (foundPackage != 0))
				result = log;
			try {
				// Clearing runs whether or not the dump was kept, so a later call does not read
				// these lines again, and a failure to clear is logged while the result is still
				// returned.
				Runtime.getRuntime().exec("logcat -c");
			} catch (Exception clearException) {
				Log.e("wowclickagent", "Failed to clear log");
				clearException.printStackTrace();
			}
		} catch (Exception ex) {
			Log.e("wowclickagent", "Failed to catch error log");
			ex.printStackTrace();
		}

		// Returns "" when logcat fails, prints nothing, or the dump lacks either an exception or
		// the package name.
		return result;
	}
	
	public void onErrorService(Context paramContext) {
		String str = getErrorLog(paramContext);
		// Compares by reference against the "" literal that getErrorLog returns when nothing
		// qualifies, while any collected log is a newly built string.
		if (str != "") {	
			// Logs longer than 10240 characters are dropped, so a 12,000-character trace is never
			// reported while one of exactly 10240 is.
			if (str.length() > 10240) 
				return; // too large exception information
			else 
				ToJsonObject.prepareError(paramContext,str);
		}
	}
	
	public void onEventService(Context paramContext, String tag,
			String... labels) {
		SharedPreferences statePreferences = Common
				.getStatePreferences(paramContext);

		// With no state preferences the event is dropped silently, and the acc and extra overloads
		// below follow the same pattern.
		if (statePreferences != null)
			ToJsonObject.prepareEvent(paramContext, statePreferences,
					tag, labels);
	}
	
	// onEventService with acc
	public void onEventService(Context paramContext, String tag,
			int acc, String... labels) {
		SharedPreferences statePreferences = Common
				.getStatePreferences(paramContext);
		if (statePreferences != null)
			ToJsonObject.prepareEvent(paramContext, statePreferences,
					tag, acc, labels);
	}
	
	// onEventService with extra
	public void onEventService(Context paramContext, String tag,
			int acc, JSONObject extra, String... labels) {
		SharedPreferences statePreferences = Common
				.getStatePreferences(paramContext);
		if (statePreferences != null)
			ToJsonObject.prepareEvent(paramContext, statePreferences,
					tag, acc, extra, labels);

	}
	
	public void onPvService(Context paramContext, String tag,
			String... labels) {
		SharedPreferences statePreferences = Common
				.getStatePreferences(paramContext);

		// Page views take the same path as events but go to ToJsonObject.preparePv, with matching
		// acc and extra overloads below.
		if (statePreferences != null)
			ToJsonObject.preparePv(paramContext, statePreferences,
					tag, labels);
	}
	
	// onPvService with acc
	public void onPvService(Context paramContext, String tag,
			int acc, String... labels) {
		SharedPreferences statePreferences = Common
				.getStatePreferences(paramContext);
		if (statePreferences != null)
			ToJsonObject.preparePv(paramContext, statePreferences,
					tag, acc, labels);
	}
	
	// onPvService with extra
	public void onPvService(Context paramContext, String tag,
			int acc, JSONObject extra, String... labels) {
		SharedPreferences statePreferences = Common
				.getStatePreferences(paramContext);
		if (statePreferences != null)
			ToJsonObject.preparePv(paramContext, statePreferences,
					tag, acc, extra, labels);
	}

}
