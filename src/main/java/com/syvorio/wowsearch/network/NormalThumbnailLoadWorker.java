/*
 * Fetches the thumbnail for one adapter position and caches it as a file, either reusing an
 * existing cached copy or downloading it over HTTP. run() resolves the item's URL and size and
 * builds a cache path from an MD5 of URL plus size under the image temp directory. A non-empty
 * cached file counts as a hit; otherwise the body is fetched and written there. quit(), which may
 * come from another thread, sets a volatile flag and aborts the request in flight, so most exits
 * report cancelled instead of finished or failed.
 */
package com.syvorio.wowsearch.network;

import android.util.Log;

import com.syvorio.wowsearch.adapter.ThumbUpdateAdapter;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NormalThumbnailLoadWorker implements ThumbnailLoadWorker {
	private final static String TAG = "wowSearch:NormalThumbnailLoadWorker";

	ThumbUpdateAdapter<? extends ThumbnailListItem> mThumbnailAdapter;
	int mPosition;
	HttpGet mRequest = null;
	/**
	 * Written by quit() and read by run(); volatile makes a write from the quitting thread visible
	 * to the thread executing run().
	 */
	volatile boolean quit = false;
	private ThumbnailDownloader mThumbnailDownloader;
	
	public NormalThumbnailLoadWorker(ThumbnailDownloader d, ThumbUpdateAdapter<? extends ThumbnailListItem> adapter, int position) {
		mThumbnailDownloader = d;
		mThumbnailAdapter = adapter;
		mPosition = position;
	}
	
	@Override
	public void run() {
		// A position not below the adapter count returns without notifying the downloader at all.
		if (mPosition >= mThumbnailAdapter.getCount()) return;
		
		ThumbnailListItem it = mThumbnailAdapter.getItem(mPosition);
		if (it == null) {
			mThumbnailDownloader.notifyThumbLoadFailed(this);
			return;
		}
		String imageUrl = it.getThumbnailUrl();
		String sizeStr = it.getThumbSize();
				
		// 尝试从文件读取
		InputStream in = null;
		FileOutputStream out = null;
		String dir = Config.getImageTempDir();
		
		// The size is part of the key, so one URL at two sizes gets two files; a null size is
		// concatenated as the text "null".
		String fileName = Helper.md5Encode(imageUrl+sizeStr);
		fileName = dir+"/"+fileName;
		
		File file = new File(fileName);
		if (quit) {
			mThumbnailDownloader.notifyThumbLoadCancelled(this);
			return;
		}
		// remove a directory or empty file left in the way
		if (file.exists()) {
			if (file.isDirectory()) {
				file.delete();				
			} else if (file.length() > 0) {
				if (!quit) {
					file.setLastModified(System.currentTimeMillis());
					mThumbnailDownloader.notifyThumbLoadFinished(this);
				} else {
					mThumbnailDownloader.notifyThumbLoadCancelled(this);
				}
				return;
			}
			else {
				file.delete();
			}
		}

		
		// 从网络下载
		try {
			if (sizeStr!=null){
				// The parameters are appended with "&", so imageUrl must already carry a query
				// string; size "128x80" gives
				// imageUrl&size=128x80&fit=c&zoomin=1&bgc=e6f0f8&format=jpg.
				mRequest = new HttpGet(imageUrl + "&size=" + sizeStr + "&fit=c&zoomin=1&bgc=e6f0f8&format=jpg");
				Log.d(TAG, "@@@relative icon url:"+imageUrl+"&size="+sizeStr+"&fit=c&zoomin=1&bgc=e6f0f8&format=jpg");
			}
            else
            	mRequest = new HttpGet(imageUrl);            		
            
			// Each run builds its own client and connection manager, so no connection is shared
			// between workers; the connect and read timeouts are 15000 ms.
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters,timeoutConnection);

			SchemeRegistry sr = new SchemeRegistry();
			sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			SSLSocketFactory ssfFactory = SSLSocketFactory.getSocketFactory();
			sr.register(new Scheme("https", ssfFactory, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, sr);
			DefaultHttpClient httpClient = new DefaultHttpClient(ccm,httpParameters);       

			httpClient.setParams(httpParameters);
	
			// Blocks until headers arrive; an abort from quit() during this call usually surfaces
			// as an exception, which leads to the cancelled report after the finally block.
			HttpResponse res = httpClient.execute(mRequest);

			if (mRequest.isAborted()) {
				mThumbnailDownloader.notifyThumbLoadCancelled(this);
				return;
			}
			
			HttpEntity entity = res.getEntity();
            int statusCode = res.getStatusLine().getStatusCode();

			// The body is saved when its length equals the declared Content-Length or when no
			// length is declared (-1); a short read leaves no file and is reported as failed.
			if (statusCode == 200 || statusCode == 202) {
                // The whole body is buffered in memory before checking; e.g. Content-Length 5120
                // with 5120 bytes read is saved, 4000 bytes read is not.
                byte[] datas = EntityUtils.toByteArray(entity);
                long contentLength = entity.getContentLength();
                if (contentLength < 0 || datas.length == contentLength) {
                    file = new File(fileName);
                    out = new FileOutputStream(file);
                    out.write(datas, 0, datas.length);
                }
            }

			// Reaching here reports failed when nothing was written, including for other status
			// codes.
			if (out == null && !quit) {
				mThumbnailDownloader.notifyThumbLoadFailed(this);
			} else if (!quit) {
				mThumbnailDownloader.notifyThumbLoadFinished(this);
			} else {
				mThumbnailDownloader.notifyThumbLoadCancelled(this);
			}
			// The finally block still runs after this return, closing the file and aborting the
			// request so its connection is released.
			return;
		} catch (final Exception e) {
			Log.d(TAG, Log.getStackTraceString(e));
		} finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }

            try {
                if (mRequest != null && !mRequest.isAborted()) {
                    mRequest.abort();
                }
            } catch (Exception e) {
                Log.d(TAG, Log.getStackTraceString(e));
            }

            if (in != null)
				try	{
					in.close();
				} catch (IOException e)	{}		
		}
		// Reached only when the try block threw, so the outcome is failed unless quit() was
		// called.
		if (!quit) {
			mThumbnailDownloader.notifyThumbLoadFailed(this);
		} else {
			mThumbnailDownloader.notifyThumbLoadCancelled(this);
		}
	}	
	
	@Override
	public void quit() {
		// The abort comes before the flag is set; if no request exists yet, only the flag is set,
		// and run() checks it before and after the download.
		if (mRequest != null && !mRequest.isAborted())
			try	{
				mRequest.abort();
			} catch (Exception e) {
				Log.e(TAG,Log.getStackTraceString(e));
			}
		quit = true;		
	}
	
	@Override
	public int getPosition() {
		return mPosition;
	}
	
	@Override
	public ThumbUpdateAdapter<? extends ThumbnailListItem> getAdapter() {
		return mThumbnailAdapter;
	}	
}
