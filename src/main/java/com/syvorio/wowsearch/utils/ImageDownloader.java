/*
 * Downloads an image over HTTP into a local file, or skips the request when that file already
 * exists. Both public entry points pass into loadImage, which uses the given path or derives one
 * from an MD5 of the URL in the thumbnail temp directory. It streams the response into a ".part"
 * file, then renames that file onto the final path, retrying the rename a few times. Each instance
 * keeps one HTTP client, one query suffix chosen at construction, and one read buffer that every
 * call reuses.
 */
package com.syvorio.wowsearch.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    /**
     * Used only when a size is given, for example size "200" turns "U" into
     * "U&size=200&fit=s&zoomin=1".
     */
    private static final String URL_THUMB_SIZE      = "&size=";
	private static final String URL_THUMB_OPERATION = "&fit=s&zoomin=1";
	
	/**
	 * Extra rename attempts after the first one fails, each after a 100 ms pause, so the added
	 * wait is at most about 300 ms.
	 */
	private static final int RENAME_TIMES = 3;
	private static final int SLEEP_MILLISECONDS = 100;
	// so_timeout 2000 ms
	private static final int SO_TIMEOUT = 2000;
	//temp file suffix
	private static final String FILE_SUFFIX = ".part";
	private static final int BUFFER_SIZE = 2048; // 2k
	private String mUrlOption;
	/**
	 * Shared by every download on this instance; each read fills at most 2048 bytes of it.
	 */
	private final byte[] mDownloadBuff = new byte[BUFFER_SIZE];
	private final DefaultHttpClient mHttpClient = new DefaultHttpClient();

	public ImageDownloader () {
		mUrlOption = URL_THUMB_OPERATION;
		HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), SO_TIMEOUT);
	}
	
	// true requests the image in png format
	public ImageDownloader(boolean isVideo) {
		HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), SO_TIMEOUT);
		if (isVideo){
			mUrlOption =URL_THUMB_OPERATION+"&format=png";
        } else {
			mUrlOption =URL_THUMB_OPERATION;
        }
	}
	
	/**
	 * Fetches the URL unchanged into outFileName; a null or blank name falls back to the hashed
	 * thumbnail path.
	 */
	public boolean loadImageWithFilename(String imageUrl, String outFileName) {
		return loadImage(imageUrl, outFileName, null);
	}

	/**
	 * Adds the size and the constructor's query suffix to the URL and saves to the hashed
	 * thumbnail path.
	 */
	public boolean loadImageWithSize(String imageUrl, String size) {

		return loadImage(imageUrl, null, size);
	}
	
	/**
	 * Returns false for a null or blank URL, or when the download or rename fails.
	 */
	private boolean loadImage(String imageUrl, String outFileName, String size) {
		if (imageUrl == null || imageUrl.trim().length() == 0) {
			return false;
		}
		
		if (outFileName == null || outFileName.trim().length() == 0 ){
			outFileName = getImageThumnailTempFileName(imageUrl);
		}
		
		final File imageFile = new File(outFileName);
		// An existing regular file counts as already downloaded and returns true with no request;
		// a directory at the path is deleted and the download goes ahead.
		if (imageFile.exists()) {
			if (imageFile.isDirectory()) {
				imageFile.delete();
			} else {
				// update last modified time
				imageFile.setLastModified(System.currentTimeMillis());
				return true;
			}
		}
		
		// Bytes go to a separate file, so a half-written download never appears under the final
		// name.
		File tempImageFile = new File(outFileName + FILE_SUFFIX);

		InputStream in = null;
		FileOutputStream out = null;
		boolean downloaded = false;

		try {
			HttpGet request;
			if(size!=null){
				request = new HttpGet(imageUrl + URL_THUMB_SIZE + size + mUrlOption);
	    		Log.e(TAG, "Download image["+imageUrl + URL_THUMB_SIZE + size + mUrlOption +"] ok!");
			} else {
				request = new HttpGet(imageUrl); 
	    		Log.e(TAG, "Download image["+imageUrl +URL_THUMB_SIZE + size +"] ok!        xxxxxxxxxxxx");
			}
				
			HttpResponse response = mHttpClient.execute(request);
			HttpEntity en = response.getEntity();
			in = en.getContent();
			// A non-200 status is thrown into the catch block, which leaves downloaded false so
			// the temp file is removed.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("HTTP status " + response.getStatusLine().getStatusCode());
			}
			out = new FileOutputStream(tempImageFile);
			final int startTime = (int) System.currentTimeMillis();

			// Copies until read returns -1 at end of stream, writing only the nbytes actually read
			// each time.
			while (true) {
				int nbytes = in.read(mDownloadBuff);

				if (nbytes == -1) {
					break;
				}

				out.write(mDownloadBuff, 0, nbytes);

			}

			downloaded = true;
		} catch (Exception e) {
			Log.e(TAG, "Download image["+imageUrl+"] failed!");
			Log.e(TAG, Log.getStackTraceString(e));
		} finally {
			// Both streams are closed on every path, before the temp file is deleted or renamed.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
		}
		
		if (!downloaded) {
			tempImageFile.delete();
			return false;
		}

		// Runs only after a complete download, so only a whole ".part" file is moved into place.
		if (tempImageFile.renameTo(new File(outFileName))) {
			Log.d(TAG, "rename image["+imageUrl+"] success");
			return true;
		} else {
			for (int i = 0;i < RENAME_TIMES; ++i) {
				try {
					Thread.sleep(SLEEP_MILLISECONDS);
				} catch (InterruptedException inEx) {
					Log.e(TAG, "sleep ", inEx);
				}

				if (tempImageFile.renameTo(new File(outFileName))) {
					Log.d(TAG, "rename image["+imageUrl+"] success,"+i);
					return true;
				}
			}
			
			Log.e(TAG, "rename image["+imageUrl+"] failed!");
			return false;
		}
		
	}
	
	/**
	 * Same URL always maps to the same name, here under the save temp directory rather than the
	 * thumbnail one.
	 */
	public static synchronized String getImageSaveTempFileName(String thumbnailUrl){
		String parentDir = Config.getImageSaveTempDir();

		final String encodedName = Helper.md5Encode(thumbnailUrl);

		return parentDir + "/" + encodedName;
	}
	
	public static synchronized String getImageThumnailTempFileName(String thumbnailUrl){
		String parentDir = Config.getImageThumnailTempDir();
		
		final String encodedName = Helper.md5Encode(thumbnailUrl);

		return parentDir + "/" + encodedName;
	}
}
