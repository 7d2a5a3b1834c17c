/*
 * Downloads one image by HTTP GET and writes its bytes to a local file, reporting each status
 * change to a listener. The constructor escapes the URL. If the target file exists and the file
 * handler refuses to override it, the task starts out cancelled and failed. A pool thread calls
 * run, which starts the transfer only from the pending status, moving it to running and then to
 * successful or failed. Notification switches itself off after the first final status, so the
 * listener hears at most one.
 */
package com.syvorio.wowsearch.utils.n.util.network.concurrent.miniresource;

import com.syvorio.wowsearch.utils.n.util.EncodeUtils;
import com.syvorio.wowsearch.utils.n.util.FileUtils;
import com.syvorio.wowsearch.utils.n.util.LogUtils;
import com.syvorio.wowsearch.utils.n.util.network.concurrent.IDownloadStatusChangedListener;
import com.syvorio.wowsearch.utils.n.util.network.concurrent.IDownloadable;
import com.syvorio.wowsearch.utils.n.util.network.concurrent.IFileHandler;
import com.syvorio.wowsearch.utils.n.util.network.simple.SimpleHttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IconResourceDownload implements IMiniResourceDownloadable {
    private static final String TAG = "IconResourceDownload";
    private static final MEDIA_TYPE mMediaType = MEDIA_TYPE.IMAGE;

    private volatile int mDownloadStatus = STATUS_PENDING;
    private boolean mIsCancelled = false;
    /**
     * Cleared after the first notification sent in a final status, so later changes no longer
     * reach the listener.
     */
    private boolean mNotifiable = true;
    /**
     * Holds an ERROR_ code only once the status is STATUS_FAILED, and is never set on success.
     */
    private volatile int mDownloadReason;
    private String mDownloadUrl;
    private File mCachedFile;
    private String mCachedFilePath;

    private IDownloadStatusChangedListener<IconResourceDownload> mDownloadStatusChangedListener;
    private IFileHandler mFileHandler;

    public IconResourceDownload(String downloadUrl, String localIconPath, IFileHandler fileHandler, IDownloadStatusChangedListener<IconResourceDownload> downloadStatusChangedListener) {
        this.mDownloadStatusChangedListener = downloadStatusChangedListener;
        this.mDownloadUrl = EncodeUtils.escapeUrl(downloadUrl);
        this.mCachedFile = new File(localIconPath);
        this.mCachedFilePath = mCachedFile.getPath();
        this.mFileHandler = fileHandler;

        boolean fileExisted = mCachedFile.exists();
        // The handler is consulted only when the file exists; an existing icon plus a false answer
        // gives STATUS_FAILED with ERROR_FILE_ALREADY_EXISTS before any request is made.
        if( fileExisted && !mFileHandler.overrideFile(mMediaType, mCachedFilePath)){
            this.mIsCancelled = true;
            mDownloadStatus = STATUS_FAILED;
            mDownloadReason = ERROR_FILE_ALREADY_EXISTS;
        }
        // The listener hears the starting status, pending or already failed, from inside the
        // constructor.
        notifyDownloadStatusChanged();
    }

    private void notifyDownloadStatusChanged() {
        if (mDownloadStatusChangedListener != null && mNotifiable) {
            // The flag is updated before the callback, so a final status is delivered once and
            // every later call is dropped.
            this.mNotifiable = isNotifiable();
            mDownloadStatusChangedListener.onDownloadStatusChanged(this);
        }
    }

    @Override
    public void run() {
        // A task cancelled in the constructor, or by cancel before a thread picked it up, returns
        // without making a request.
        if (isCancelled()) {
            LogUtils.d(TAG, "the download already be cancelled.");
            return;
        }

        // Only a pending task downloads; calling run again after the status has moved on just
        // logs.
        switch (mDownloadStatus) {
            case STATUS_PENDING:
                startDownload();
                break;
            default:
                LogUtils.e(TAG, "unexpect download status when run method be called " + mDownloadStatus);
                break;
        }
    }

    private void startDownload() {
        byte[] imgBinary;

        // do the http get here.
        mDownloadStatus = STATUS_RUNNING;
        notifyDownloadStatusChanged();

        // A null or empty result counts as a failed request and gives ERROR_HTTP_DATA_ERROR.
        imgBinary = SimpleHttpRequest.requestImageWithGet(mDownloadUrl);

        if (imgBinary != null && imgBinary.length > 0) {
            // create the cached file.
            if (FileUtils.createEmptyFile(mCachedFile, imgBinary.length)) {
                mCachedFile.setLastModified(System.currentTimeMillis());

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mCachedFile);
                    fos.write(imgBinary);
                    fos.flush();

                    // Success is set only after write and flush; a failing close in the finally
                    // block below turns it back into STATUS_FAILED with ERROR_FILE_ERROR.
                    mDownloadStatus = STATUS_SUCCESSFUL;
                } catch (Exception e) {
                    LogUtils.e(TAG, "fail to save image binary to file " + mCachedFilePath, e);

                    mDownloadStatus = STATUS_FAILED;
                    mDownloadReason = ERROR_FILE_ERROR;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {

                            LogUtils.e(TAG, "fail to close fos " + mCachedFilePath, e);

                            mDownloadStatus = STATUS_FAILED;
                            mDownloadReason = ERROR_FILE_ERROR;
                        }
                    }
                }
                // One notification covers both outcomes of the write and is sent after the stream
                // is closed.
                notifyDownloadStatusChanged();

            } else {//create file failed.
                LogUtils.e(TAG, "fail to create empty file " + mCachedFilePath);

                mDownloadStatus = STATUS_FAILED;
                mDownloadReason = ERROR_FILE_ERROR;
                notifyDownloadStatusChanged();
            }
        } else {//request failed
            mDownloadStatus = STATUS_FAILED;
            mDownloadReason = ERROR_HTTP_DATA_ERROR;
            notifyDownloadStatusChanged();
        }
    }

    @Override
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    @Override
    public void cancel() {
        // Only unfinished tasks can be cancelled, and they end as failed with ERROR_UNKNOWN. A
        // transfer already inside startDownload is not stopped: it still writes the file and sets
        // its status, but its final notification is dropped because this call already reported a
        // final status.
        switch (mDownloadStatus) {
            case STATUS_PENDING:
            case STATUS_RUNNING:
            case STATUS_PAUSED:
                mDownloadStatus = STATUS_FAILED;
                mDownloadReason = ERROR_UNKNOWN;
                mIsCancelled = true;
                notifyDownloadStatusChanged();
                break;
            case STATUS_SUCCESSFUL:
            case STATUS_FAILED:
                break;
            default:
                LogUtils.e(TAG, "unexpect download status when cancel method be called " + mDownloadStatus);
                break;
        }
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Returns false for the two final statuses and true for every other status.
     */
    private boolean isNotifiable() {
        boolean result = true;
        switch (mDownloadStatus) {
            case STATUS_SUCCESSFUL:
            case STATUS_FAILED:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onAddToDownloadPool() {
        // Only checks the status: a task being added to the pool should still be pending, and
        // anything else is logged.
        switch (mDownloadStatus) {
            case STATUS_PENDING:
                break;
            default:
                LogUtils.e(TAG, "unexpect download status when onAddToDownloadPool method be called " + mDownloadStatus);
                break;
        }
    }

}
