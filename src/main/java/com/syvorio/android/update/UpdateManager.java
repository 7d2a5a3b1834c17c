/*
 * Asks a remote update service whether a newer build of a package exists, and can then download
 * and install it while reporting progress. bindUpdateServer checks the connection and makes a
 * fresh manager. A ServerConnectThread fetches and parses the JSON reply, then hands the manager
 * to onConnected. After update(), an EventFireThread starts the worker and reports mUpdateInfo to
 * the handler about once a second. The notify methods set mIsEventFireThreadQuit and wake that
 * thread on its own monitor so it exits.
 */
package com.syvorio.android.update;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	/**
	 *  FLAG_NO_CONNECTION means there's connection problem 
	 */
	public static final int FLAG_NO_CONNECTION = -1;
	/**
	 * FLAG_NO_UPDATE means the app is the latest
	 */
	public static final int FLAG_NO_UPDATE = 15;
	/**
	 *  FLAG_UPDATE_MANDATORY means the app must be updated
	 */
	public static final int FLAG_UPDATE_MANDATORY = 2;
	/**
	 * FLAG_UPDATE_NOT_MANDATORY means the app can be updated
	 */
	public static final int FLAG_UPDATE_NOT_MANDATORY = 1;
	private static final String TAG = "update:UpdateManager";
	private final UpdateConnection mUpdateConnection;
	/**
	 * Stays FLAG_NO_CONNECTION until load succeeds; a non-zero server errcode is stored here as
	 * is, so values outside the four constants can appear.
	 */
	private int mFlag = FLAG_NO_CONNECTION;
	private int mVersionCode;
	private String mVersionName;
	String mUrl;
	String mCheckSum;
	private String mReleaseDate;
	private String mReleaseNote;
	private String mErrMsg;
	UpdateHandler mUpdateHandler;
	UpdateInfo mUpdateInfo = null;
	private EventFireThread mEventFireThread = null;
	private UpdateWorker mUpdateWorker = null;
	/**
	 * Remains -1 when the size field can't be parsed.
	 */
	private long mSize = -1;
	
	protected UpdateManager(UpdateConnection conn){
		mUpdateConnection = conn;
	}

	/**
	 * bind an update server.
	 * 
	 * The process is asynchronous, so after this method 
	 * call, you should get the update result by inquiring 
	 * the UpdateManager object through:
	 * 
	 * {@link #getUpdateFlag()}
	 * {@link #getVersionCode()}
	 * {@link #getVersionName()}
	 * {@link #getReleaseDate()}
	 * {@link #getReleaseNote()}
	 * 
	 * @param conn {@link UpdateConnection} describing the package to check
	 */
	public synchronized static void bindUpdateServer(UpdateConnection conn) {
		if(conn == null) {
			throw new IllegalArgumentException("conn is null");
		}
		if(conn.getPackageName() == null || "".equals(conn.getPackageName().trim())){
			throw new IllegalArgumentException("package name is null or empty string");
		}
		if(conn.getEdition() == null || "".equals(conn.getEdition().trim())){
			throw new IllegalArgumentException("edition is null or empty string");
		}
		if(conn.getVersionCode() < 0){
			throw new IllegalArgumentException("wrong version code");
		}
		// The manager isn't returned; the caller only receives it through onConnected once the
		// server query ends.
		UpdateManager mgr = new UpdateManager(conn);
		mgr.connectToServer();
	}

	/**
	 * @return a integer, which is typically one of the following values:
	 * {@link #FLAG_NO_CONNECTION}<p>
	 * {@link #FLAG_NO_UPDATE}<p>
	 * {@link #FLAG_UPDATE_MANDATORY}<p>
	 * {@link #FLAG_UPDATE_NOT_MANDATORY}
	 * 
	 * <p>
	 * The default value is {@link #FLAG_NO_CONNECTION}.
	 */
	public int getUpdateFlag() {
		// Read without locking while the connect thread may still be writing it, so it is
		// meaningful after onConnected.
		return mFlag;
	}
	
	/**
	 * @return an integer indicate the version code of the available update
	 */
	public int getVersionCode(){
		return mVersionCode;
	}
	
	/**
	 * The version name will be wrapped in a String for customer to understand
	 * @return a String indicate the version name of the available update
	 */
	public String getVersionName(){
		return mVersionName;
	}
	
	/**
	 * Get current update package's release date
	 */
	public String getReleaseDate(){
		return mReleaseDate;
	}

	/**
	 * Get current update release note
	 */
	public String getReleaseNote(){
		return mReleaseNote;
	}
	
	/**
	 * Get current update package's size
	 */
	public long getSize() {
		return mSize;
	}

	/**
	 * update the app, the update progress can
	 * be got by implementing {@link UpdateHandler}
	 * 
	 * Safety: call this function from main thread
	 * @param handler
	 */
	public synchronized void update(UpdateHandler handler) {
		// Nothing starts unless an update was found, and nothing restarts while a run is active
		// (status >= 0); a canceled run (status -5) may be restarted.
		if(handler == null) {
			throw new IllegalArgumentException("handler is null");
		}
		if(handler.getContext() == null) {
			throw new IllegalArgumentException("handler contains null context");
		}
		if(mFlag == FLAG_UPDATE_MANDATORY || mFlag == FLAG_UPDATE_NOT_MANDATORY) {
			if(mUpdateInfo == null || mUpdateInfo.mStatus < 0) {
				mUpdateHandler = handler;
				if(mUpdateInfo == null) {
					// Takes the last URL segment, e.g. ".../files/app.apk" gives "app.apk"; with
					// no '/' the index is -1 + 1 = 0, so the whole URL is kept.
					String title = mUrl.substring(mUrl.lastIndexOf('/') + 1);
					// E.g. package "com.a" with version code 42 gives "com.a_42.apk", the name
					// clearUselessFiles keeps.
					String filename = mUpdateConnection.getPackageName() + "_" + mVersionCode + ".apk";
					mUpdateInfo = new UpdateInfo(title, filename);
				}
				// Must be reset before start, or a quit flag left by a previous run would end the
				// new thread after one report.
				mIsEventFireThreadQuit = false;
				mEventFireThread = new EventFireThread("update:EventFireThread");
				mEventFireThread.start();
			}
		}
	}
	
	/**
	 * Cancel an undergoing update process, this function should be called
	 * from main thread
	 */
	public void cancelUpdate(){
		if(mUpdateWorker != null){
			// Only raises the worker's flag; the worker has to notice it, and the threads here
			// keep running until a notify method ends them.
			mUpdateWorker.mQuit = true;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////
	
	private boolean mIsEventFireThreadQuit;
	
	void notifyErrorHappened() {
		synchronized (mEventFireThread) {
			// The flag is set under the thread's monitor and then notify wakes its one-second
			// wait, so the loop sees it at once and exits.
			mIsEventFireThreadQuit = true;
			mEventFireThread.notify();
		}
		mUpdateHandler.onUpdateError(mUpdateInfo);
	}
	
	void notifyInstalling() {
		synchronized (mEventFireThread) {
			mIsEventFireThreadQuit = true;
			mEventFireThread.notify();
		}
		// 104 is above 100, the range the event thread reports as installing.
		mUpdateInfo.mStatus = 104;
		mUpdateHandler.onUpdateInstalling(mUpdateInfo);
		// Cleared so the next update() builds fresh info instead of reusing a finished run.
		mUpdateInfo = null;
	}

	void notifyDownloadCanceled() {
		synchronized (mEventFireThread) {
			mIsEventFireThreadQuit = true;
			mEventFireThread.notify();
		}
		mUpdateWorker = null;
		// A negative status lets update() restart with the same info, and the event loop skips
		// values at or below zero.
		mUpdateInfo.mStatus = -5;
		mUpdateInfo.mDownSpeed = 0;
		mUpdateHandler.onUpdateDownloading(mUpdateInfo);
	}

	void notifyStatusChange() {
		synchronized (mEventFireThread) {
			// Wakes the event thread early so a change is reported at once, not after up to one
			// second.
			mEventFireThread.notify();
		}
	}
	
	private void connectToServer(){
		// Reset before the thread starts, so a failed fetch leaves this value when onConnected
		// runs.
		mFlag = FLAG_NO_CONNECTION;
		new ServerConnectThread("update:ServerConnectThread").start();
	}
	
	private class ServerConnectThread extends Thread {
		
		public ServerConnectThread(String name){
			super(name);
		}

		public void run(){
			String url = "https://updates.example/device/appupd";
			url += "?package="+mUpdateConnection.getPackageName();
			url += "&vcode=" + mUpdateConnection.getVersionCode();
			url += "&edition="+mUpdateConnection.getEdition();
			url = Helper.escapeUrl(url);
			Log.d(TAG, "Update url: " + url);
			JSONObject obj = getJson(url);
			if(obj != null){
				load(obj);
			}
			// Called whether or not a reply was parsed, so the callback must check getUpdateFlag.
			mUpdateConnection.onConnected(UpdateManager.this);
		}
	}
	
	private class EventFireThread extends Thread {
		
		public EventFireThread(String threadName) {
			super(threadName);
		}

		@Override
		public void run() {
			Log.d(TAG, "Event fire thread started");
			// Set to a positive value before the worker starts so the first loop pass reports
			// downloading.
			mUpdateInfo.mStatus = 1;
			mUpdateWorker = new UpdateWorker(UpdateManager.this, mUpdateInfo);
			new Thread(mUpdateWorker, "update:Updateworker").start();
			// Runs after the worker is started, so old files are removed while the download is
			// already under way.
			clearUselessFiles();
			
			while (true) {
				synchronized (EventFireThread.this) {
					try {
						// Above 100 is reported as installing, 1 to 100 as downloading, and zero
						// or less not at all.
						if (mUpdateInfo.mStatus > 100) {
							mUpdateHandler.onUpdateInstalling(mUpdateInfo);
						} else if (mUpdateInfo.mStatus > 0) {
							mUpdateHandler.onUpdateDownloading(mUpdateInfo);
						} 
					} catch (Exception e) {
						// Handler exceptions are only logged so one failing callback doesn't stop
						// progress reports.
						e.printStackTrace();
						Log.e(TAG, "Event fire exception[" + e + "]");
					}
					// Skips the wait once quit is set, so the loop ends without a further
					// one-second delay.
					if(!mIsEventFireThreadQuit) {
						try {
							this.wait(1000);
						} catch (InterruptedException e) {
							Log.w(TAG, "The event fire thread was interrupted!");
						}
					}
				}
				if (mIsEventFireThreadQuit) {
					// Cleared after the monitor is released; the notify methods synchronize on
					// this field.
					mEventFireThread = null;
					Log.d(TAG, "Event fire thread quit");
					return;
				}
			}
		}
	}
	
	private void load(JSONObject obj){
		try{
			int errcode = obj.getInt("errcode");
			if(errcode == 0){
				JSONObject data = obj.getJSONObject("data");
				// The flag comes as a string, e.g. "2" parses to FLAG_UPDATE_MANDATORY.
				mFlag = Integer.valueOf(data.getString("flag"));
				mVersionCode = Integer.valueOf(data.getString("vcode"));
				mVersionName = data.getString("vname");
				mUrl = data.getString("url");
				mCheckSum = data.getString("checksum");
				mReleaseDate = data.getString("release_at");
				mReleaseNote = data.getString("relnote");
				try {
					// A bad size is only logged, so the remaining fields still count as loaded.
					mSize = Long.parseLong(data.getString("size"));
				} catch (NumberFormatException e) {
					Log.w(TAG, "Wrong number format for package size!");
				}
			} else {
				// No more update
				Log.d(TAG, "No available update for package: " + mUpdateConnection.getPackageName());
				mFlag = errcode;
				mErrMsg = obj.getString("errmsg");
			}
		} catch (Exception e){
			e.printStackTrace();
			Log.e(TAG, "Connection data load failed!!");
			// A missing key or bad number resets the flag, but fields already assigned before the
			// failure keep their new values.
			mFlag = FLAG_NO_CONNECTION;
		}	
	}
	
	private static JSONObject getJson(String url){
		JSONObject object = null;
		try {
            HttpGet request = new HttpGet(url);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // http request timeout: 5s
            HttpParams httpParams = new BasicHttpParams();
            // Both connect and read limits are 5000 ms, so a stalled server gives up after about
            // five seconds on each.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            httpClient.setParams(httpParams);
            // 发送请求
            HttpResponse httpResponse = httpClient.execute(request);
            // 得到应答的字符串，这也是一个 JSON 格式保存的数据
            String retStr = EntityUtils.toString(httpResponse.getEntity());
            // 生成 JSON 对象
            object = new JSONObject(retStr);
        } catch (ClientProtocolException e) {
        	Log.d(TAG, "getJson ClientProtocolException============== " + e.getMessage());
            e.printStackTrace();
        } catch (ParseException e) {
        	Log.d(TAG, "getJson ParseException============== " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
        	Log.d(TAG, "getJson IOException============== " + e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
        	Log.d(TAG, "getJson JSONException============== " + e.getMessage());
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
        	Log.w(TAG, "OOM happened when getJson for: " + e.getMessage());
        	System.gc();
        	System.gc();
        	System.gc();
        }
		// Null on any caught failure, which the caller treats as no connection.
		return object;
	}
	
	private void clearUselessFiles() {
		try {
			// Gets the directory ready through Helper before listing it, since listFiles on a
			// missing folder returns null.
			Helper.checkDirectory(mUpdateHandler.getUpdateDir());
			final File dir = new File(mUpdateHandler.getUpdateDir());
			File[] apks = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir1, String filename) {
					// Deletes every APK in the update directory except the one for this run, e.g.
					// with "com.a_42.apk" kept, "com.a_41.apk" is removed.
					return dir1.getPath().equals(dir.getPath())
							&& filename.endsWith(".apk") && !filename.endsWith(mUpdateInfo.mFilename);
				}
			});
			for (File file : apks) {
				file.delete();
			}

			File[] parts = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir1, String filename) {
					return dir1.getPath().equals(dir.getPath())? filename.endsWith(".part") : false;
				}
			});
			for (File file : parts) {
				// Partial downloads whose names start with the current filename, such as
				// "com.a_42.apk.part", are kept so the download can continue.
				if(!file.getName().startsWith(mUpdateInfo.getFilename())) {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Cleanup failure is only logged; it doesn't stop the update.
			Log.d(TAG, "Encounter exception when clear useless files!");
		}

	}
}
