/*
 * Builds JSON messages and hands each one to ProcessThread.mHandler wrapped in a SendMessage. Each
 * prepare method stamps a GMT timestamp, reads the session id stored under dralalix_session_id in
 * the given SharedPreferences, adds its own fields and posts the result. If building the object
 * throws JSONException, nothing is posted. putLables turns label varargs into the nested l object
 * shared by the event and pv builders. getDeviceInfo and getBodyCacheInfo instead return a
 * JSONObject, or null when required data is missing or unreadable.
 */
package com.dralalix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dralalix.handler.ProcessThread;
import com.dralalix.handler.SendMessage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ToJsonObject {

	/**
	 * Error messages carry no session id, so this builder needs no SharedPreferences and posts
	 * even when no session is stored.
	 */
	public static void prepareError(Context context, String errLog) {
		// The pattern quotes Z as a literal, so the suffix only matches the time because the zone
		// is forced to GMT on the next line; every builder repeats this pair.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c = Calendar.getInstance();
		String ts = df.format(c.getTime());
		JSONObject head_obj = new JSONObject();
		try {
			head_obj.put("type", "error");
			head_obj.put("ts", ts);
			head_obj.put("context", errLog);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		ProcessThread.mHandler.post(new SendMessage(context, head_obj));
	}

	public static void prepareTerminateJson(Context context,
			SharedPreferences sp_data) {
		// Terminate and launch read with a null default and are dropped when no session id is
		// stored. The event and pv builders default to an empty string and are sent regardless.
		String session_id = sp_data.getString("dralalix_session_id",
				null);
		if (session_id == null) {
			Log.w("wowclickagent", "Missing session_id, ignore message");
			return;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c = Calendar.getInstance();
		String ts = df.format(c.getTime());

		JSONObject head_obj = new JSONObject();
		try {
			head_obj.put("type", "terminate");
			head_obj.put("s", session_id);
			head_obj.put("ts", ts);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		ProcessThread.mHandler.post(new SendMessage(context, head_obj));
	}

	public static void prepareLaunch(Context context,
			SharedPreferences sp_data) {
		String session_id = sp_data.getString("dralalix_session_id",
				null);
		if (session_id == null) {
			Log.e("wowclickagent", "Missing session_id, ignore message");
			return;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c = Calendar.getInstance();
		String ts = df.format(c.getTime());

		JSONObject head_obj = new JSONObject();
		try {
			head_obj.put("type", "launch");
			head_obj.put("s", session_id);
			head_obj.put("ts", ts);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		ProcessThread.mHandler.post(new SendMessage(context, head_obj));
	}

	/**
	 * The event name goes under e. Labels, when given, are nested under l through putLables; with
	 * no labels the l key is omitted.
	 */
	public static void prepareEvent(Context context, SharedPreferences sp_data,
			String e, String... labels) {
		String session_id = sp_data.getString("dralalix_session_id",
				"");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c = Calendar.getInstance();
		String ts = df.format(c.getTime());

		JSONObject head_obj = new JSONObject();
		try {
			head_obj.put("type", "event");
			head_obj.put("s", session_id);
			head_obj.put("ts", ts);
			head_obj.put("e", e);
			if (labels.length >= 1) {
				JSONObject json = new JSONObject();
				putLables(json, labels);
				head_obj.put("l", json);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			return;
		}
		ProcessThread.mHandler.post(new SendMessage(context, head_obj));
	}

	/**
	 * Same as the plain event overload, plus the integer acc under c.
	 */
	public static void prepareEvent(Context context, SharedPreferences sp_data,
			String e, int acc, String... labels) {
		String session_id = sp_data.getString("dralalix_session_id",
				"");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c = Calendar.getInstance();
		String ts = df.format(c.getTime());

		JSONObject head_obj = new JSONObject();
		try {
			head_obj.put("type", "event");
			head_obj.put("s", session_id);
			head_obj.put("ts", ts);
			head_obj.put("e", e);
			head_obj.put("c", acc);
			if (labels.length >= 1) {
				JSONObject json = new JSONObject();
				putLables(json, labels);
				head_obj.put("l", json);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			return;
		}
		ProcessThread.mHandler.post(new SendMessage(context, head_obj));
	}

	/**
	 * The caller's json is added under ex after the labels. JSONObject.put with a null value
	 * removes the key, so a null json leaves ex out instead of failing.
	 */
	public static void prepareEvent(Context context, SharedPreferences sp_data,
			String e, int acc, JSONObject json, String... labels) {
		String session_id = sp_data.getString("dralalix_session_id",
				"");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c = Calendar.getInstance();
		String ts = df.format(c.getTime());
		JSONObject head_obj = new JSONObject();
		try {
			head_obj.put("type", "event");
			head_obj.put("s", session_id);
			head_obj.put("ts", ts);
			head_obj.put("e", e);
			head_obj.put("c", acc);
			if (labels.length >= 1) {
				JSONObject json1 = new JSONObject();
				putLables(json1, labels);
				head_obj.put("l", json1);
			}
			head_obj.put("ex", json);
		} catch (JSONException ex) {
			ex.printStackTrace();
			return;
		}

		ProcessThread.mHandler.post(new SendMessage(context, head_obj));
	}

	/**
	 * Message of type pv carrying p, built the same way as the event overloads, with the same
	 * empty-string session fallback.
	 */
	public static void preparePv(Context context, SharedPreferences sp_data,
			String p, String... labels) {
		String session_id = sp_data.getString("dralalix_session_id",
				"");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c = Calendar.getInstance();
		String ts = df.format(c.getTime());

		JSONObject json = new JSONObject();
		try {
			json.put("type", "pv");
			json.put("s", session_id);
			json.put("ts", ts);
			json.put("p", p);
			if (labels.length >= 1) {
				JSONObject json1 = new JSONObject();
				putLables(json1, labels);
				json.put("l", json1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		ProcessThread.mHandler.post(new SendMessage(context, json));
	}

	/**
	 * Same as the plain pv overload, plus acc under c.
	 */
	public static void preparePv(Context context, SharedPreferences sp_data,
			String p, int acc, String... labels) {
		String session_id = sp_data.getString("dralalix_session_id",
				"");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c = Calendar.getInstance();
		String ts = df.format(c.getTime());

		JSONObject json = new JSONObject();
		try {
			json.put("type", "pv");
			json.put("s", session_id);
			json.put("ts", ts);
			json.put("p", p);
			json.put("c", acc);
			if (labels.length >= 1) {
				JSONObject json1 = new JSONObject();
				putLables(json1, labels);
				json.put("l", json1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		ProcessThread.mHandler.post(new SendMessage(context, json));
	}

	/**
	 * The outgoing object is named json0 because json is already the parameter that ends up nested
	 * under ex.
	 */
	public static void preparePv(Context context, SharedPreferences sp_data,
			String p, int acc, JSONObject json, String... labels) {
		String session_id = sp_data.getString("dralalix_session_id",
				"");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c = Calendar.getInstance();
		String ts = df.format(c.getTime());

		JSONObject json0 = new JSONObject();
		try {
			json0.put("type", "pv");
			json0.put("s", session_id);
			json0.put("ts", ts);
			json0.put("p", p);
			json0.put("c", acc);
			if (labels.length >= 1) {
				JSONObject json1 = new JSONObject();
				putLables(json1, labels);
				json0.put("l", json1);
			}
			json0.put("ex", json);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		ProcessThread.mHandler.post(new SendMessage(context, json0));
	}

	// Labels are key/value pairs; a single label is stored under "df".
	public static void putLables(JSONObject json, String... labels) {
		// Stepping by two pairs labels[i] with labels[i+1], so ("a","1","b","2") gives {a:1,b:2}.
		// With an odd count above one, such as three, the last label has no partner and is
		// skipped. A repeated key keeps the later value because put replaces it.
		for (int i = 0; i < labels.length; i += 2) {
			// JSONException is caught per pair, so a null key skips only that pair and the loop
			// goes on.
			try {
				if (labels.length == 1) {
					json.put("df", labels[0]);
				} else if (i + 1 < labels.length) {
					json.put(labels[i], labels[i + 1]);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when no device id or appkey is available, or when any step outside the inner
	 * try blocks throws. The resolution, access and carrier fields fall back to Unknown instead,
	 * so their failures don't discard the whole object.
	 */
	public static JSONObject getDeviceInfo(Context context) {
		JSONObject json = new JSONObject();
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = Common.getDeviceId(context);
			if (deviceId == null || deviceId.equals("")) {
				Log.e("wowclickagent", "No device id");
				return null;
			}
			json.put("id", deviceId);
			json.put("model", android.os.Build.MODEL);
			String appkey = Common.getAppkey(context);
			if (appkey == null) {
				Log.e("wowclickagent", "No appkey");
				return null;
			}
			json.put("appkey", appkey);
			json.put("ch", Common.getChannel(context));
			json.put("libv", "1.0");
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Calendar c = Calendar.getInstance();
			String ts = df.format(c.getTime());
			json.put("ts", ts);
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				String versioName = pi.versionName;
				int versionCode = pi.versionCode;
				json.put("avn", versioName);
				json.put("avc", versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// When the package is not found, avc holds the string unknown, although it
				// otherwise holds an int.
				json.put("avn", "unknown");
				json.put("avc", "unknown");
			}
			json.put("ossdkv", android.os.Build.VERSION.SDK_INT);
			json.put("osv", android.os.Build.VERSION.RELEASE);
			Configuration cfg = new Configuration();
			Settings.System.getConfiguration(context.getContentResolver(), cfg);
			if (cfg != null && cfg.locale != null) {
				json.put("country", cfg.locale.getCountry());
				json.put("lang", cfg.locale.toString());
				Calendar cal = Calendar.getInstance(cfg.locale);
				if (cal != null) {
					// Calendar.getInstance with a locale still uses the default time zone.
					// getRawOffset excludes daylight saving, and the integer division truncates
					// toward zero: an offset of 19800000 ms gives 5, and -12600000 ms gives -3.
					TimeZone timezone = cal.getTimeZone();
					if (timezone != null) {
						// raw offset in whole hours
						json.put("tz", timezone.getRawOffset() / (60 * 60 * 1000));
					} else {
						json.put("tz", 8);
					}
				} else {
					json.put("tz", 8);
				}
			} else {
				// With no locale, country and lang become Unknown and tz takes the same fallback
				// as the inner branches.
				json.put("country", "Unknown");
				json.put("lang", "Unknown");
				json.put("tz", 8);
			}
			try {
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay().getMetrics(dm);
				// Sent as width*height, so a 1080 by 1920 display gives 1080*1920.
				int screenWidth = windowManager.getDefaultDisplay().getWidth();
				int screenHeight = windowManager.getDefaultDisplay().getHeight();
				json.put("resolution", String.valueOf(screenWidth) + "*"
						+ String.valueOf(screenHeight));
			} catch (Exception e) {
				e.printStackTrace();
				json.put("resolution", "Unknown");
			}
			try {
				// Only the first element of the array from Common.getConnectedNetInfo is sent. A
				// null or empty array throws here and the field becomes Unknown.
				json.put("access", Common.getConnectedNetInfo(context)[0]);
			} catch (Exception e) {
				e.printStackTrace();
				json.put("access", "Unknown");
			}
			try {
				// If getNetworkOperatorName throws, including when the telephony service is absent
				// and tm is null, the field becomes Unknown.
				json.put("carrier", tm.getNetworkOperatorName());
			} catch (Exception e) {
				e.printStackTrace();
				json.put("carrier", "Unknown");
			}

			// This call has no inner fallback, so an exception here reaches the outer handler and
			// the method returns null.
			json.put("cpu", Common.getCpuInfo());

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}

	/**
	 * Reads the whole cache file named by Common.getCacheFilename into a string and parses it as
	 * one JSON object. A missing file, a read error or an empty file returns null and leaves the
	 * file untouched.
	 */
	public static JSONObject getBodyCacheInfo(Context context) {
		String file_name = Common.getCacheFilename(context);
		FileInputStream fis = null;
		String data = "";
		try {
			fis = context.openFileInput(file_name);
			byte[] buffer = new byte[16384];
			// Reads chunks of up to 16384 bytes until read returns -1, decoding each chunk with
			// the default charset and appending it.
			while (true) {
				int read = fis.read(buffer);
				if (read == -1) {
					break;
				}
				data += new String(buffer, 0, read);
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		if (data.length() == 0)
			return null;
		try {
			return new JSONObject(data);
		} catch (JSONException e) {
			// unparsable cache: drop it
			try {
				// The stream is closed before Common.delHeadAndCacheFile runs. If close fails, the
				// method returns null without deleting anything.
				fis.close();
			} catch (IOException e1) {
				return null;
			}
			Common.delHeadAndCacheFile(context);
			e.printStackTrace();
			return null;
		}
	}
}
