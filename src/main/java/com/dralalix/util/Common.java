/*
 * Utility methods for an analytics agent: they read settings from the manifest meta-data, derive a
 * hashed device identifier and network or CPU facts, track sessions in per-package
 * SharedPreferences, and send queued messages to a list of server URLs. postToServer is the
 * central path: it merges a new message into the cached body, asks isNeedReport whether to send,
 * posts through getResponseInfo to each URL until one answers, and either deletes the cache on
 * errcode "0" or writes the merged body back so it goes out with the next message. Sessions follow
 * getSessionStartInfo, then getSessionExtendInfo on each pause, with isNewSession deciding when a
 * gap starts a new one.
 */
package com.dralalix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Common {
	
	/**
	 * All members are static, so this instance carries no state; the private constructor below
	 * keeps it the only one.
	 */
	public static final Common INSTANCE = new Common();

	private Common() {	}
	
	/**
	 * get appkey
	 * @param Context
	 * @return String
	 */
	public static String getAppkey(Context mContext) {
		// Any exception, including a missing meta-data bundle that makes metaData null, is caught
		// and leaves key null, so callers get null rather than a crash.
		String key = null;
		try {
			PackageManager mPackageManager = mContext.getPackageManager();
			ApplicationInfo mApplicationInfo = mPackageManager.getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			if (mApplicationInfo != null) {
				key = mApplicationInfo.metaData.getString("LETOU_APPKEY");
				if (key==null) {
					Log.i("wowclickagent", "Could not read LETOU_APPKEY meta-data from AndroidManifest.xml.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Surrounding whitespace is removed so a manifest value like " k " compares as "k".
		return key == null ? null : key.trim();
	}

	/**
	 * get channel
	 * @param Context
	 * @return String
	 */
	public static String getChannel(Context mContext) {
		String channel = "Unknown";
		try {
			PackageManager mPackageManager = mContext.getPackageManager();
			ApplicationInfo mApplicationInfo = mPackageManager.getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			if (mApplicationInfo != null) {
				if (mApplicationInfo.metaData != null) {
					// Read with get rather than getString so a numeric channel value also works;
					// its toString becomes the channel, and an empty string keeps "Unknown".
					Object objct = mApplicationInfo.metaData.get("LETOU_CHANNEL");
					if (objct != null && objct.toString().length() > 0) {
						channel = objct.toString();
					} else {							
						Log.i("wowclickagent", "Could not read LETOU_CHANNEL meta-data from AndroidManifest.xml.");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	

		return channel;
	}
	
	/**
	 * get report flag
	 * @param Context
	 * @return String
	 */
	 public static String getReportFlag(Context mContext) {
		String mReportFlag = "0";
		try {
			PackageManager mPackageManager = mContext.getPackageManager();
			ApplicationInfo mApplicationInfo = mPackageManager.getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			if (mApplicationInfo != null) {
				if (mApplicationInfo.metaData != null) {
					// getInt returns 0 when the key is absent or not an int, so a missing flag
					// yields "0", which isNeedReport treats as report everything.
					String reportFlag =String.valueOf(mApplicationInfo.metaData.getInt("LETOU_REPORT"));
					if (reportFlag != null) {
						mReportFlag  = reportFlag;
					} else {							
						Log.i("wowclickagent", "Could not read LETOU_REPORT meta-data from AndroidManifest.xml.");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	

		return mReportFlag;	
	}
	

	 /**
	  * get Common SharedPreferences
	  * @param Context
	  * @return SharedPreferences
	  */
	public static SharedPreferences getStatePreferences(Context context) {
		String packagename = context.getPackageName();
		// One private preferences file per package; it holds the session keys, the "header" string
		// and "req_time".
		return context.getSharedPreferences("dralalix_agent_state_" + packagename, Context.MODE_PRIVATE);
	}
	
	/**
	 * if testMode means new session or check within 30 sec
	 * @param mStatePreferences
	 * @return boolean
	 */
	public static boolean isNewSession(SharedPreferences mStatePreferences) {
		// With no recorded end the default -1 makes the gap huge, so the first check always
		// reports a new session. Example: end at 1000 ms, now 20000 ms gives 19000, not over
		// 30000, so the old session continues.
		long previousEndMillis = mStatePreferences.getLong("end_millis", -1);
		long now = System.currentTimeMillis();
		boolean flag = LetouConstants.testMode || (now - previousEndMillis) > 30000L;
		return flag;
	}
	
	/**
	 * add session and header
	 * @param mContext
	 * @param appkey
	 * @param mStatePreferences
	 * @return String
	 */
	public static String getSessionStartInfo(Context mContext,String appkey,SharedPreferences mStatePreferences) {
		// Runs before the state is overwritten, so the terminate record can still read the
		// previous session's values.
		ToJsonObject.prepareTerminateJson(mContext, mStatePreferences);  //添加AppTerminate

		
		long ctime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append(appkey);
		sb.append(String.valueOf(ctime));
		// The id is the appkey followed by the start time in milliseconds, e.g. appkey "k" at
		// 12345 gives "k12345".
		String mSessionId = sb.toString();
		Log.e("wowclickagent", "session_id is "+mSessionId);
		
		Editor mEditor = mStatePreferences.edit();
		mEditor.putString("appkey", appkey);		
		mEditor.putString("dralalix_session_id", mSessionId);		
		mEditor.putLong("start_millis", ctime);
		// end_millis is reset to -1, so until getSessionExtendInfo stamps an end, isNewSession
		// treats any later check as a new session.
		mEditor.putLong("end_millis", -1);
		mEditor.putLong("duration", 0);
		mEditor.putString("activities", "");	
		// commit writes synchronously, so prepareLaunch below sees the new session id and start
		// time.
		mEditor.commit();
		
		ToJsonObject.prepareLaunch(mContext, mStatePreferences);   //添加AppLaunch
		return mSessionId;
		
	}
	
	/**
	 * extend session time
	 * @param mContext
	 * @param mStatePreferences
	 * @return String
	 */
	public static String getSessionExtendInfo(Context mContext,SharedPreferences mStatePreferences) {
		
		// Only the end time is updated; the session id and start time stay as getSessionStartInfo
		// left them, and null is returned when no session was ever started.
		Long now = System.currentTimeMillis();
		Editor mEditor = mStatePreferences.edit();
		mEditor.putLong("end_millis", now);
		mEditor.commit();
		
		String session = mStatePreferences.getString("dralalix_session_id", null);
		
		return session;		
	}
	
	/**
	 * get message and send to url
	 * @param mContext
	 * @param message
	 * @return void
	 */
	public static void postToServer(Context mContext,JSONObject message) {
		SharedPreferences mSharedPreferences = getStatePreferences(mContext);
		JSONObject mHeader = ToJsonObject.getDeviceInfo(mContext);
		
		// A stored 0 means no measurement and is left out of the header; any other value,
		// including -1, is sent.
		long req_time = mSharedPreferences.getLong("req_time", 0);
		if (req_time != 0) {
			try {
				mHeader.put("req_time", req_time);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The header is also kept as a string under "header" in the state preferences.
		mSharedPreferences.edit().putString("header", mHeader.toString()).commit();
		
		JSONObject mBody = ToJsonObject.getBodyCacheInfo(mContext);

		JSONObject mMessage = new JSONObject();
		String type;
		try {
			// getString throws when "type" is missing; the catch below then deletes the cached
			// files and returns, so the pending body is dropped along with the message.
			type = message.getString("type");
			if (type == null) {
				return;
			}
			// The type becomes the key in the body instead of a field of the message. Example:
			// {"type":"event","id":"x"} on an empty body gives {"event":[{"id":"x"}]}.
			message.remove("type");
			
			if (mBody != null) {    
				if (mBody.isNull(type)) {     //body有值，但是无此type值项
					JSONArray mArray = new JSONArray();
					mArray.put(message);//get message
					mBody.put(type, mArray);
				} else {          			   //body有值,并有此type值项
					mBody.getJSONArray(type).put(message);//get message
				}
			} else {                          //第一次进入body为空，无任何json值
				mBody = new JSONObject();
				JSONArray array = new JSONArray();
				array.put(message);//get message
				mBody.put(type, array);
			}
		
			mMessage.put("header", mHeader);
			mMessage.put("body", mBody);
			
		} catch (JSONException e) {
			Log.e("wowclickagent", "Fail to construct json message." );
			e.printStackTrace();
			delHeadAndCacheFile(mContext);
			return ;
		}
		
		// When reporting is skipped, control falls through to writeToCachedFile, so the message
		// stays queued.
		if (isNeedReport(type , mContext)) {
			String response = null;
			// URLs are tried in order and the loop stops at the first non-null response;
			// getResponseInfo returns null for non-200 status and I/O failures.
			for (int index = 0; index < LetouConstants.APPLOG_URL_LIST.length; index++) {				
				response = getResponseInfo(mContext, mMessage, LetouConstants.APPLOG_URL_LIST[index]);
				Log.i("wowclickagent", "return message is " + response);
				if (response != null) {
					break;
				}		
			}
			
			if (response != null) {
				JSONObject json = null;
				try {
					json = new JSONObject(response);
					String errorName = json.getString("errcode");
					// Only errcode "0" clears the cache; any other code, an unparsable reply or no
					// reply at all leads to the body being cached below.
					if (errorName != null && errorName.equals("0")) {
						Log.i("wowclickagent", "send message succeed, clear cache");
						delHeadAndCacheFile(mContext);
						return;
					} else {
						String errormessage = json.getString("errmsg");
						Log.i("wowclickagent", "send message failed, errcode is " + errorName+ ", errmsg is " + errormessage);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			}
		}
		// The whole merged body, old entries plus the new message, replaces the cache file, so it
		// is sent again with the next message.
		writeToCachedFile(mContext, mBody);
	} 
	
	/**
	 * get DeviceId
	 * @param context
	 * @return String
	 */
	public static String getDeviceId(Context context) {
		// A null manager is only logged; the getDeviceId call below then throws, the catch absorbs
		// it and the MAC fallback is used.
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		if (null == telephonyManager) {
			Log.w("wowclickagent", "No IMEI." );
		}
		String imei = "";
		String device_id = "";
		try {
			if (Common.checkPermission(context,"android.permission.READ_PHONE_STATE")) {
				imei = telephonyManager.getDeviceId();
				device_id = telephonyManager.getDeviceId();
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		// The MAC address is used when the two reads are empty or disagree, and also when
		// READ_PHONE_STATE is not granted, because both values then stay empty.
		if (TextUtils.isEmpty(imei) || !imei.equals(device_id)) {			
			Log.w("wowclickagent", "No IMEI." );
			String mac = getMacAddress(context);
			if (mac == null) {
				imei = null;
				Log.w("wowclickagent", "Failed to take mac as IMEI.");
			} else {
				imei = mac;
			}
		}
		
		if (imei == null) {
			return null;
		}

		// The raw identifier is never returned; callers get its MD5 hex, or null when neither IMEI
		// nor MAC was available.
		return md5Hex(imei);
	}
	
	/**
	 * get PackageManager info
	 * @param context
	 * @param permission
	 * @return boolean
	 */
	public static boolean checkPermission(Context context, String permission) {
        PackageManager localPackageManager = context.getPackageManager();
        // Asks the package manager about this app's own package rather than about the calling
        // process.
        if (localPackageManager.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

	/**
	 * get First MAC info
	 * @param context
	 * @return String
	 */
	private static String getMacAddress(Context context) {
		String mac = null;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// Any exception here, such as a missing Wi-Fi permission, leaves mac null, which
			// getDeviceId treats as no identifier.
			mac = wifiInfo.getMacAddress();
		} catch (Exception e) {
			Log.i("wowclickagent", "Could not read MAC, forget to include ACCESS_WIFI_STATE permission?", e);
		}
		
		return mac;
	}
	
	/**
	 * MD5 for special string
	 * @param text
	 * @return String
	 */
	public static String md5Hex(String text) {
		MessageDigest digest;
		String hexStr = "";
		try {
			digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input depends on it.
			digest.update(text.getBytes());
			byte[] hash = digest.digest();
			StringBuffer _sb = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// Masking with 0xFF turns the signed byte into 0..255 before hex conversion, so a
				// byte of -1 becomes "ff" rather than a negative value.
				_sb.append(Integer.toHexString(hash[i] & 0xFF));
			}
			hexStr = _sb.toString();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		return hexStr;
	}	
	
	 /**
	  * get net status as String
	  * @param context
	  * @return String[]
	  */
	public static String[] getConnectedNetInfo(Context context) {		
		// Index 0 holds the network kind and index 1 the mobile subtype; both stay "Unknown"
		// unless a connected network is found.
		String[] netStatus = new String[2];
		netStatus[0] = "Unknown";
		netStatus[1] = "Unknown";
		PackageManager localPackageManager = context.getPackageManager();
		int res = localPackageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName());
		if (res != PackageManager.PERMISSION_GRANTED) {
			netStatus[0] = "Unknown";
			return netStatus;
		}

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			netStatus[0] = "Unknown";
			return netStatus;
		}

		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi is checked first, so when Wi-Fi and mobile are both connected the result is
		// "Wi-Fi" with an unknown subtype.
		if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
			netStatus[0] = "Wi-Fi";
			return netStatus;
		}

		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED){
			netStatus[0] = "2G/3G";
			// The subtype name comes from NetworkInfo, e.g. "LTE"; the kind label stays "2G/3G"
			// whatever the subtype.
			netStatus[1] = mobile.getSubtypeName();
			return netStatus;
		}
		return netStatus;
	}
	
	/**
	 * get hardware cpu info
	 * @return String
	 */
	public static String getCpuInfo() {
		String str1 = null;
		FileReader fr;
		try {
			fr = new FileReader("/proc/cpuinfo");
			try {
				BufferedReader localBufferedReader = new BufferedReader(fr, 1024);
				// Only the first line is read, which usually names the processor.
				str1 = localBufferedReader.readLine();
				localBufferedReader.close();
				fr.close();
			} catch (IOException e) {
				Log.e("wowclickagent", "Could not read from file /proc/cpuinfo", e);
			}
		} catch (FileNotFoundException e) {
			Log.e("wowclickagent", "Could not open file /proc/cpuinfo", e);
		}
		if (str1 != null) {
			// Keeps the text after the first colon, e.g. "Processor : ARMv7" gives "ARMv7"; with
			// no colon indexOf returns -1 and substring(0) keeps the whole line.
			int j = str1.indexOf(':');
			str1 = str1.substring(j + 1);
			return str1.trim();
		}
		return null;
	}
	
	/**
	 * get local NoSubmit log file name
	 * @param mContext
	 * @return String
	 */
	public static String getCacheFilename(Context mContext) {
		return "dralalix_agent_cached_" + mContext.getPackageName();
	}
	
	/**
	 * del local Noreport log file
	 * @param Context
	 */
	public static void delHeadAndCacheFile(Context mContext) {
		// deleteFile returns false for a missing file rather than throwing, so this works whether
		// or not the files exist.
		mContext.deleteFile(getHeaderFilename(mContext));
		mContext.deleteFile(getCacheFilename(mContext));
	}
	
	/**
	 * get local heander log file
	 * @param Context
	 * @return String
	 */
	private static String getHeaderFilename(Context context) {
		return "dralalix_agent_header_" + context.getPackageName();
	}
	
	
	/**
	 * is need report
	 * @param Context
	 * @return boolean
	 */
	public static boolean isNeedReport (String type , Context mContext) {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		PackageManager localPackageManager = mContext.getPackageManager();
		int res = localPackageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE",
				mContext.getPackageName());
		
		// Without ACCESS_NETWORK_STATE the Wi-Fi test is skipped and only the flag decides; with
		// it, Wi-Fi being off blocks every report.
		if (res == PackageManager.PERMISSION_GRANTED && !wifiManager.isWifiEnabled()) {
			return false;
		}
		// Flag "0" reports every type, flag "1" reports only "launch", and any other flag reports
		// nothing. Example: flag "1" and type "event" gives false.
		return getReportFlag(mContext).equals("0") ? true : getReportFlag(mContext).equals("1") && "launch".equals(type)? true : false;
	}
	
	/**
	 * get report info from url
	 * @param mObject
	 * @return String
	 */
	private static String getResponseInfo(Context context, JSONObject mObject ,String url) {			
		String response = null;
		HttpResponse localHttpResponse;
		Log.i("wowclickagent", mObject.toString());
		HttpPost mPost = new HttpPost(url);
		HttpParams localHttpParams = new BasicHttpParams();
		// Connecting may take up to 10 seconds and waiting for data up to 30 seconds before an
		// IOException ends the attempt.
		HttpConnectionParams.setConnectionTimeout(localHttpParams, 10000);
		HttpConnectionParams.setSoTimeout(localHttpParams, 30000);
		DefaultHttpClient mDefaultHttpClient = new DefaultHttpClient(localHttpParams);

		try {
			String s = mObject.toString();
			List<BasicNameValuePair> localArrayList = new ArrayList<BasicNameValuePair>(); 
			localArrayList.add(new BasicNameValuePair("data", s));
			// The JSON travels as one url-encoded form field named "data" in UTF-8.
			mPost.setEntity(new UrlEncodedFormEntity(localArrayList, "utf-8"));
			SharedPreferences mSharedPreferences = context.getSharedPreferences(getHeaderFilename(context), 0);
			Editor mEditor = mSharedPreferences.edit();	

			long start_time = new Date().getTime();
			localHttpResponse = mDefaultHttpClient.execute(mPost);
			Log.i("wowclickagent", "localHttpResponse=======>" + localHttpResponse);
			Log.i("wowclickagent", "localHttpResponse state=======>" + localHttpResponse.getStatusLine().getStatusCode());
			long end_time = new Date().getTime();
			// req_time is the round trip in milliseconds, measured around execute only.
			long req_time = end_time - start_time;

			if (localHttpResponse.getStatusLine().getStatusCode() == 200) {
				Log.i("wowclickagent", "Sent message to " + url);
				mEditor.putLong("req_time", req_time);
				mEditor.commit();
	            HttpEntity entity = localHttpResponse.getEntity();
	            if (entity != null) {
	                response = inputStreamToString(entity.getContent());
	            }
			}else {
				// A non-200 status records -1 and leaves response null, so postToServer moves on
				// to the next URL.
				mEditor.putLong("req_time", -1);
				mEditor.commit();
			} 
		} catch (ClientProtocolException e) {
			Log.i("wowclickagent", "ClientProtocolException,Failed to send message.", e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("wowclickagent", "IOException,Failed to send message.", e);
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * get String from param
	 * @param Inputstream
	 * @return String
	 */
	private static String inputStreamToString(InputStream is) {  
		String line = "";  
		String result = null;  
		StringBuilder total = new StringBuilder(); 	
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);  

	    try {
	    	while ((line = rd.readLine()) != null) {
	    		// A newline is appended after every line, including the last, so a one-line reply
	    		// "ok" becomes "ok\n"; JSONObject parsing ignores it.
	    		total.append(line + "\n");
	    	}
	    	result = total.toString();
	    } catch (IOException e) {
	        Log.e("wowclickagent", "Caught IOException in convertStreamToString()", e);
	        e.printStackTrace();
	    } finally {
	    	try {
				is.close();
			} catch (IOException e) {
				Log.e("wowclickagent", "Caught IOException in convertStreamToString()", e);
				e.printStackTrace();
				// A failed close discards even a fully read result, so callers see null.
				result = null;
			}
	    }
	    
	    return result;
	}
	
	/**
	 * write NO Submit log to local file
	 * @return void
	 */
	static void writeToCachedFile(Context context, JSONObject body) {
		String cache = getCacheFilename(context);
		try {
			// MODE_PRIVATE replaces any earlier cache file instead of appending; body must be
			// non-null, which postToServer ensures by creating one.
			FileOutputStream mFileOutputStream = context.openFileOutput(cache, Context.MODE_PRIVATE);
			mFileOutputStream.write(body.toString().getBytes());
			mFileOutputStream.close();
		} catch (FileNotFoundException mFileNotFoundException) {
			 // Write failures are only printed, so the message is lost without any error reaching
			 // the caller.
			 mFileNotFoundException.printStackTrace();
		} catch (IOException mIOException) {
			 mIOException.printStackTrace();
		}
	}
	
	/**
	 * check appkey, context, event id and labels
	 * @param context
	 * @param event_id
	 * @param labels
	 * @return boolean
	 */
	public static boolean checkIllegal(Context context, String event_id, String... labels) {		 
		// The appkey is checked before the context, so a null context makes getAppkey return null
		// and is reported as an empty appkey.
		String appkey = getAppkey(context);
		if (appkey==null || appkey.length()==0) {
			Log.e("wowclickagent","unexpected empty appkey");
			return false;
		}

		if (context == null) {
			Log.e("wowclickagent","unexpected null context");
			return false;
		}
		
		// Event ids must be non-empty and contain no space; other whitespace such as tabs is not
		// checked.
		if (event_id == null || event_id.length() == 0 || event_id.indexOf(" ")>=0) {
			Log.e("wowclickagent", "event_id is null or empty or blanksapce");
			return false;
		}

		// Labels are key-value pairs: 2 or 4 labels pass and 3 fail, while 0 or 1 label also
		// passes because only counts above one are checked.
		if ((labels.length>1) && (labels.length%2!=0)) {
			Log.e("wowclickagent", "labels is not in pairs or blanksapce");
			return false;
		}
		
		// true means every check passed, so callers go ahead with the event only when this returns
		// true.
		return true;

	}
}
