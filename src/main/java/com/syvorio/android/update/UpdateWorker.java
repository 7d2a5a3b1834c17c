/*
 * Downloads an application package over HTTP, checks its MD5 digest against the manager's expected
 * value, and hands the file to the system installer. Progress is reported by writing status, size,
 * offset and speed into the shared info object and then calling the manager's notify methods. run
 * drives the sequence: a finished file already in the update directory with a matching digest goes
 * straight to install. Otherwise downloadApk fetches into a ".part" file over up to five attempts,
 * resuming with a Range header, and renames it on completion, after which verifyChecksum and
 * installApk follow. Setting mQuit from another thread stops the transfer between reads.
 */
package com.syvorio.android.update;

import android.content.Intent;
import android.net.Uri;
import android.os.FileUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Each instance serves one UpdateInfo, and that info's file name fixes every path this class reads
 * or writes.
 */
class UpdateWorker implements Runnable {
    private final static String TAG = "update:UpdateWorker";
    private final UpdateManager mManager;
	private final UpdateInfo mInfo;
    /**
     * Volatile so a write from another thread reaches the download loop without locking; it is
     * checked before the file is opened, on each read, after the read loop, and in the finally
     * block to choose between aborting the request and closing the stream.
     */
    volatile boolean mQuit = false;

    
    public UpdateWorker(UpdateManager manager, UpdateInfo info) {
        mManager = manager;
		mInfo = info;
    }

    @Override
    public void run() {
        Log.d(TAG, "UpdateWorker is running for " + mInfo.getTitle());
		try {
		    // The same path is rebuilt in installApk and verifyChecksumInternal, and downloadApk
		    // produces it by stripping ".part", so all four must stay in step.
		    File apkFile = new File(mManager.mUpdateHandler.getUpdateDir() + "/" + mInfo.mFilename);
		    // A file that exists but fails the digest falls through to a fresh download rather
		    // than being installed.
		    if (apkFile.exists() && this.verifyChecksumInternal()) {
		        // bypass downloading process if apk file previously exists
                this.installApk();
		    } else {
    			// Both helpers report their own failure or cancel before returning false, so
    			// nothing more is done here.
    			if (this.downloadApk()) {
    				if(this.verifyChecksum()) {    				
                        this.installApk();
    				}
    			}
		    }
		} catch (Exception e){
		    // This also catches failures from installApk, such as startActivity throwing, and
		    // turns them into the generic failed status.
		    e.printStackTrace();
		    Log.w(TAG, "Exception happened in update worker thread: "+e);
		    mInfo.mStatus = -1; // update failed
		    mInfo.mDownSpeed = 0;
		    mManager.notifyErrorHappened();
		}
		Log.d(TAG, "UpdateWorker terminated for " + mInfo.getTitle());
    }

    private void installApk () {
		// A VIEW intent with the package-archive MIME type asks the system installer to open the
		// file; FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
		// is not an Activity.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(mManager.mUpdateHandler.getUpdateDir() + "/" + mInfo.mFilename);
		Uri data = Uri.fromFile(file);
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		mManager.mUpdateHandler.getContext().startActivity(intent);
		mManager.notifyInstalling();    	
    }
    
	/**
	 * 效验Apk包
	 */
	private boolean verifyChecksum() {
		Log.d(TAG, "Download successfully, verify check sum now");
		// Status is published before hashing so observers see the verifying state while the whole
		// file is read.
		mInfo.mStatus = 103; // verifying
		mManager.notifyStatusChange();
		if (this.verifyChecksumInternal()) {
		    return true;
		} else {
		    mInfo.mStatus = -2; // check sum mismatch
		    mManager.notifyErrorHappened();
		    return false;
		}
	}
	
	/**
	 * Streams the file in 8 KB chunks through MD5, hex-encodes the digest with Helper and compares
	 * it with the manager's checksum. A missing file, an unavailable algorithm or a read error all
	 * yield false instead of throwing, which lets run use it as a plain existence-and-integrity
	 * test.
	 */
	private boolean verifyChecksumInternal() {
        boolean pass;					
        FileInputStream fi = null;
        try {
            File saveFile = new File(mManager.mUpdateHandler.getUpdateDir() + "/" + mInfo.mFilename);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            fi = new FileInputStream(saveFile);
            byte[] buffer = new byte[8192];
            int size;
            while ((size = fi.read(buffer)) > 0) {
                digest.update(buffer, 0, size);
            }
            byte[] digestBytes = digest.digest();
            String myCheckSum = Helper.bytesToHex(digestBytes);
            
            // Check sums are compared case-insensitively
            if (mManager.mCheckSum.equalsIgnoreCase(myCheckSum)) {
                Log.d(TAG, "Check sum verification passed");
                pass = true;
            } else {
                Log.d(TAG, "Check sum verifying failed, Right: "
                        + mManager.mCheckSum + " Wrong: " + myCheckSum);
                pass = false;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            pass = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pass = false;
        } catch (IOException e) {
            e.printStackTrace();
            pass = false;
        } finally {
            // The stream is closed on every path; a failure while closing is ignored because the
            // result is already decided.
            if (fi != null)
                try {
                    fi.close();
                } catch (IOException e) {
                }
        }
        
        return pass;
	}
	

    /**
	 * 下载apk包
     */
	private boolean downloadApk() {
		boolean result = false;

		InputStream is = null;
		HttpGet get = null;
		
        // Bytes land in this ".part" file until the transfer completes, so a leftover file from an
        // earlier attempt or run is the resume point.
        String downloadPartfilePath = mManager.mUpdateHandler.getUpdateDir() + "/"+this.mInfo.mFilename + ".part";
        RandomAccessFile downloadingFile = null;

        Log.d(TAG, "apk download path: " + mManager.mUpdateHandler.getUpdateDir());
        // Every pass counts as one attempt, whether it ended in an exception, a 416, a non-2xx
        // code or a null body; success and a wrong content type leave the loop early, so at most
        // five requests are made.
        int nRetry = 0;
        while (nRetry < 5) {
            try {
                boolean bContinue = false;
                long beginPos = 0, fileLen = 0;

                File saveFilePart = new File(downloadPartfilePath);

                if (saveFilePart.exists()) {
                    bContinue = true;
                    // For example, 300000 bytes on disk produce a "bytes=300000-" range header
                    // below.
                    beginPos = saveFilePart.length();
                }

                // A fresh client per attempt with 10-second connect and read timeouts, so a
                // stalled read throws and becomes a failed attempt.
                DefaultHttpClient httpClient = new DefaultHttpClient();
                String uri = Helper.escapeUrl(mManager.mUrl);
                get = new HttpGet(uri);
                HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
                HttpConnectionParams.setSoTimeout(params, 10 * 1000);
                httpClient.setParams(params);

                // Seek to specific position to continue downloading if not finished
                if (bContinue) {
                    get.addHeader("RANGE", "bytes=" + beginPos + "-");
                }

                HttpResponse httpResponse = httpClient.execute(get);
                if (null != httpResponse && !get.isAborted()) {// Connection established
                    int retCode = httpResponse.getStatusLine().getStatusCode();
                    // bContinue in case of connection made but retCode return error.
                    // e.g. download pauses in the middle, while bContinue is true, beginPos not zero
                    // retCode turns to be 416, Requested Range Not Satisfiable: discard the partial file and retry.
                    if (retCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                        saveFilePart.delete();
                    } else if (retCode >= HttpStatus.SC_OK && retCode < HttpStatus.SC_MULTIPLE_CHOICES) {
                        HttpEntity entity = httpResponse.getEntity();
                        // String.valueOf gives the header's text, or "null" when there is no
                        // header, and that string passes the type check.
                        String contentType = String.valueOf(entity.getContentType());
                        Log.d(TAG, "Connection established successfully, ContentType:"
                                + contentType);
                        if (contentType.contains("text/html")
                                || contentType.contains("text/xml")) {
                            Log.d(TAG, "ContentType Error!!!");
                            // Wrong content type: stop retrying
                            break;
                        } else {
                            if (mQuit) {
                                mManager.notifyDownloadCanceled();
                                return false;
                            } else {
                                // Begin to download
                                fileLen = entity.getContentLength();
                                // Mode "rwd" makes each write reach storage synchronously, so the
                                // file length stays a usable resume point.
                                downloadingFile = new RandomAccessFile(
                                                                        saveFilePart, "rwd");

                                // A 206 body holds only the remaining bytes: with 300000 on disk
                                // and a 700000-byte reply, mSize becomes 1000000 and writing
                                // starts at offset 300000. Any other 2xx holds the whole file, so
                                // the part file is truncated and written from zero.
                                if (bContinue && retCode == HttpStatus.SC_PARTIAL_CONTENT) {
                                    mInfo.mSize = downloadingFile.length() + fileLen;
                                    mInfo.mOffset = downloadingFile.length();
                                    downloadingFile.seek(mInfo.mOffset);
                                } else {
                                    downloadingFile.setLength(0);
                                    mInfo.mSize = fileLen;
                                    mInfo.mOffset = 0;
                                }
                                is = entity.getContent();
                  
                                // A null body ends this attempt and the loop retries.
                                if (null != is) {
                                    byte[] httpBuffer = new byte[8192];
                                    byte[] ioBuffer = new byte[40960];
                                    int iocurPos = 0;
                                    int httpLen = 0;
                                    
                                    long totalCountStart = 0;
                                    long beginTime = System.currentTimeMillis();
                                    
                                    // Network reads of up to 8 KB are gathered into a 40 KB
                                    // buffer, which is flushed only when the next chunk would
                                    // overflow it; for example 36864 buffered plus 8192 read is
                                    // 45056, over 40960, so 36864 bytes are written and the new
                                    // chunk starts the buffer again. mOffset therefore lags the
                                    // bytes received by up to one buffer.
                                    while(!mQuit) {
                                        if ((httpLen = is.read(httpBuffer)) == -1) {
                                            //Finished
                                            break;
                                        }
                                        
                                        if(httpLen <= 0) {
                                            continue;
                                        } else {
                                            totalCountStart += httpLen;
                                        }
                                    
                                        if ((iocurPos + httpLen) > ioBuffer.length) {
                                            downloadingFile.write(ioBuffer, 0, iocurPos);
                                            mInfo.mOffset += iocurPos;
                                            iocurPos = 0;
                                            System.arraycopy(httpBuffer, 0, ioBuffer, iocurPos, httpLen);
                                            iocurPos += httpLen;
                                            
                 
                                            long timeNow = System.currentTimeMillis() ;
                                            long timeCost = timeNow - beginTime;
                                            // Speed is refreshed only at flush points after the
                                            // first second: 2000000 bytes in 4000 ms gives 500000
                                            // bytes per second, counted from the start of this
                                            // attempt.
                                            if (timeCost > 1000){
                                                mInfo.mDownSpeed = (long) (totalCountStart / (timeCost / 1000.0));
                                            }    
                                        
                                        } else {
                                            // Copy to buffer for IO writing later
                                            System.arraycopy(httpBuffer, 0, ioBuffer, iocurPos, httpLen);
                                            iocurPos += httpLen;
                                        }
                                    }

                                    if(!mQuit) {
                                        // Write remainning parts for IO writing
                                        downloadingFile.write(ioBuffer, 0, iocurPos);
                                        downloadingFile.close();
                                        downloadingFile = null;

                                        // Strip the ".part" suffix
                                        File file = new File(downloadPartfilePath);
                                        // Cutting at the last '.' removes exactly the ".part"
                                        // suffix appended when the path was built.
                                        File apkFile = new File(downloadPartfilePath
                        							.substring(0,
                        							        downloadPartfilePath.lastIndexOf('.')));
                                        file.renameTo(apkFile);
                                        
                                        // Owner and group may read and write, others may only
                                        // read; the two -1 arguments leave the file's owner and
                                        // group unchanged.
                                        final int perms = FileUtils.S_IRUSR
                                                | FileUtils.S_IWUSR
                                                | FileUtils.S_IRGRP
                                                | FileUtils.S_IWGRP
                                                | FileUtils.S_IROTH;

                                        FileUtils.setPermissions(
                                                                  apkFile.getPath(),
                                                                  perms, -1, -1);
                                        mInfo.mDownSpeed = 0;
                                        mInfo.mStatus = 2; // download finished
                                        mManager.notifyStatusChange();
                                        result = true;
                                        break;
                                    } else {
                                        // Cancelling mid-transfer keeps the part file, which the
                                        // finally block closes, so a later run resumes from its
                                        // length.
                                        mManager.notifyDownloadCanceled();
                                        return false;
                                    }
                                }
                                // No content from the entity: retry
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The bytes already written stay in the part file, so the next attempt sends a
                // range request from its length.
                Log.e(TAG, "Download failed[" + e + "]"+ mInfo.mFilename);
                e.printStackTrace();
                mInfo.mDownSpeed = 0;
            } finally {
                if (downloadingFile != null) {
                    try {
                        downloadingFile.close();
                    } catch (IOException e) {
                    }
                    downloadingFile = null;
                }

                // On quit the request is aborted to drop the connection; otherwise only the body
                // stream is closed.
                if (mQuit) {
                    if (get != null) {
                        try {
                            get.abort();
                        } catch (Exception e) {
                        }
                    }
                } else {
					// Close connection
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                        is = null;
                    }
                }
            }
            // Increase retry count
            nRetry++;
        } // End of retry while loop

        if (!result) {
            // Once all attempts fail, or the content type was rejected, the failure is reported as
            // lack of space only when a size is known and Helper judges the update directory
            // unable to hold it.
            if(mInfo.mSize > 0 && Helper.isDiskFull(mManager.mUpdateHandler.getUpdateDir(),mInfo.mSize)){
                mInfo.mStatus = -4; // no space left
            }else{
                mInfo.mStatus = -1; // download failed
            }
            mInfo.mDownSpeed = 0;
            mManager.notifyErrorHappened();
        }
        return result;
    }

}
