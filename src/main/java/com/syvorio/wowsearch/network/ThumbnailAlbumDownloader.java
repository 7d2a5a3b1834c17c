/*
 * Prefetches album icons into the image temp directory on one low-priority background thread
 * created by the eagerly built singleton. loadThumbnail publishes a list and wakes the thread,
 * which downloads each item's thumb at ALBUM_ICON_SIZE in order. A new call stops the current pass
 * before its next item and restarts with the new list. Each body is written to a ".part" file and
 * renamed to the MD5-of-URL name on a 200 response.
 */
package com.syvorio.wowsearch.network;

import android.util.Log;

import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.WoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ThumbnailAlbumDownloader {
	private final static String TAG = "WowSearchThumbnailAlbumDownloader";
	private final static String URL_THUMB_OPERATION = "&fit=c&zoomin=1&bgc=e6f0f8&format=jpg";
	private final static String URL_THUMB_SIZE = "&size=";
	public final static String ALBUM_ICON_SIZE = "128x80";
	
	private boolean mQuit = false;
	private final ThumbDownThread mDownThread;
	private boolean mNewWork = false;
	private boolean mContinue = true;
	/**
	 * Only loadThumbInternal uses this buffer, and it runs solely on the single download thread,
	 * so one shared buffer is enough.
	 */
	private final byte[] mDownloadBuff = new byte[2 * 1024];
	/**
	 * Built at class load, so the download thread is started the first time the class is used.
	 */
	private static ThumbnailAlbumDownloader mInstance = new ThumbnailAlbumDownloader();
	List<SourcesPartItem> mSourceList = null;
	private static final int SO_TIMEOUT = 15*1000;
	private static final String FILE_SUFFIX = ".part";
	private static final int BUFFER_SIZE = 2 * 1024;
	
	private final DefaultHttpClient mHttpClient = new DefaultHttpClient();

	private class ThumbDownThread extends Thread {
		public void run() {
			while (!mQuit) {
				synchronized (this) {
					// Checking mNewWork under the same monitor that loadThumbnail notifies on
					// means a request made before wait() is not lost.
					if (!mQuit && !mNewWork)
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
				try {
					if (mNewWork) {
						mNewWork = false;
						mContinue = true;
						// The list is read once per pass; a later loadThumbnail replaces
						// mSourceList but this pass only stops via mContinue.
						List<SourcesPartItem> tmpList = mSourceList;
						int nCount = tmpList.size();
						for (int i = 0; i < nCount; i++) {
							if (!mContinue)
								break;

							SourcesPartItem item = tmpList.get(i);
							loadThumbInternal(item.getThumb(), ALBUM_ICON_SIZE);
						}
					}
				} catch (Exception e) {
					// nothing to do, wait for the next work
				}
			}// end of while
			Log.d(TAG, "ThumbDownThread quit");
		}// end of run()
	};

	// singleton
	private ThumbnailAlbumDownloader() {
		// we have a time out
		HttpParams params = new BasicHttpParams();
		params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, SO_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		mHttpClient.setParams(params);

		// start to download thumbnail
		mDownThread = new ThumbDownThread();
		mDownThread.setName(TAG);
		mDownThread.setPriority(Thread.MIN_PRIORITY);
		mDownThread.start();
	}

	static public ThumbnailAlbumDownloader getInstance() {
		return mInstance;
	}

	synchronized public void loadThumbnail(List<SourcesPartItem> imagelist) {
		// Cleared first so a pass in progress breaks before its next item; the thread then sees
		// mNewWork and starts over with the new list.
		mContinue = false;
		mSourceList = imagelist;
		synchronized (mDownThread) {
			mNewWork = true;
			mDownThread.notify();
		}
	}

	private boolean loadThumbInternal(String thumbnailUrl, String thumbSize) {
		String dir = Config.getImageTempDir();
		// Unlike the size-keyed worker cache, the name depends on the URL only, and any existing
		// non-directory file, even an empty one, returns true.
		String fileName = Helper.md5Encode(thumbnailUrl);
		fileName = dir + '/' + fileName;
		File file = new File(fileName);
		// 1. 从本地文件加载
		if (file.exists()) {
			if (!file.isDirectory()) {
				file.setLastModified(System.currentTimeMillis());
				return true;
			}
			file.delete();
		}
		// 2. 从网络获取缩略图
		{
			boolean state = false;
			// Downloading into the ".part" name keeps a partial body from appearing under the
			// final cache name.
			file = new File(fileName + FILE_SUFFIX);
			// 开始下载网络文件
			FileOutputStream out = null;
			InputStream in = null;
			try {
				HttpGet httpGet = null;
				HttpResponse res;
				
				if (thumbSize != null) {
					try {
						httpGet = new HttpGet(thumbnailUrl + URL_THUMB_SIZE + thumbSize + URL_THUMB_OPERATION);
						WoLog.e(TAG,"Download thumb[" +thumbnailUrl + URL_THUMB_SIZE + thumbSize + "] ok!");
					} catch (Exception e) {
						Log.e(TAG, "Download thumb[" + thumbnailUrl + "] failed!");
						return false;
					}
				} else {
					try {
						httpGet = new HttpGet(thumbnailUrl);
						WoLog.e(TAG,"Download thumb[" +thumbnailUrl + URL_THUMB_SIZE + thumbSize + "] ok!");
					} catch (Exception e) {
						Log.e(TAG, "Download thumb[" + thumbnailUrl + "] failed!");
						return false;
					}
				}
				
				try {
					res = mHttpClient.execute(httpGet);
					HttpEntity entity = res.getEntity();
					in = entity.getContent();			
					out = new FileOutputStream(file);
					int count = -1;
					while ((count = in.read(mDownloadBuff)) != -1)
						out.write(mDownloadBuff, 0, count);

					out.close();
					// state becomes true once the body is fully written, whatever the status; only
					// a 200 response is renamed to the cache name, other bodies stay in the
					// ".part" file.
					state = true;
					int status = res.getStatusLine().getStatusCode();
					if (status == HttpStatus.SC_OK && !file.renameTo(new File(fileName))) {
						Log.e(TAG, "rename thumb[" + thumbnailUrl + "] failed!");
					}
				} catch (Exception e) {
					Log.e(TAG, "Download thumb[" + thumbnailUrl + "] failed!");
					state = false;
				}
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (Exception e) {
				}

				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
			return state;
		}
	}
}
