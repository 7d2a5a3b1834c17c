/*
 * Runs one chapter download task on a worker thread. Each pass of the loop asks the task for its
 * next link, fetches it with an HTTP GET into a .part file for that chapter and buffers the
 * writes. Once the body is complete the file is renamed, and connecting, start, steps, cancel,
 * failure and finish are reported to the DownloadManager. The volatile quit flag, set from another
 * thread, is checked between stages and while reading. If the loop ends with chapters still
 * unfinished, the worker throws so that the catch reports failure.
 */
package com.syvorio.wowsearch.download;

import android.util.Log;

import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * Download the Chapters data in the background.
 */
class ChaptersDownloadWorker implements DownloadWorker {

    private static final String TAG = "wowSearch:ChaptersDownloadWorker";

    /**
     * Volatile so the running loop sees a quit set from another thread.
     */
    volatile boolean quit = false;
    final ChaptersDownloadTaskInfo task;
    RandomAccessFile downloadingFile = null;
    private final DownloadManager manager;

    public ChaptersDownloadWorker(DownloadManager manager, DownloadTaskInfo downloadTaskInfo) {
        this.manager = manager;
        task = (ChaptersDownloadTaskInfo) downloadTaskInfo;
    }

    @Override
    public DownloadTaskInfo getTask() {
        return task;
    }

    @Override
    public boolean isQuit() {
        return quit;
    }

    @Override
    public void quit() {
        quit = true;
    }

    private void checkPartFile(String partFilePath) {
        // A leftover partial file holds bytes already added to task.offset, so its length is
        // subtracted before it is deleted and the chapter restarts from zero.
        File pFile = new File(partFilePath);
        if (pFile.exists()) {
            if (!pFile.isDirectory()) {
                task.offset -= pFile.length();
            }
            pFile.delete();
        }
    }

    @Override
    public void run() {
        InputStream in = null;
        HttpGet request = null;

        try {
            Log.d(TAG, "ChaptersDownloadWorker running for " + task.getSaveToName()
                    + ", " + task.subTasks.size() + " chapters to download.");

            String downLink;
            DefaultHttpClient httpClient;
            // totalRead and start span all chapters in this run, so speed is an average over the
            // whole run.
            long totalRead = 0;
            long start = System.currentTimeMillis();

            while ((downLink = task.getNextLink()) != null) {
                // currentSubTask was just set inside getNextLink, so this lookup must come after
                // that call.
                ChapterSubTask subTask = task.subTasks.get(task.currentSubTask);
                // For saveToName "show_1" and chapter "3" the name passed is "show_1/3.lts", with
                // ".part" appended while downloading.
                String pFilePath = Config.getFilePath(task.category, task.mSaveToPath,
                        task.saveToName + "/" + subTask.mSequenceNum + ".lts") + ".part";

                checkPartFile(pFilePath);

                // A new client is built for each chapter, with connect and socket-read timeouts
                // both taken from the manager.
                httpClient = new DefaultHttpClient();
                String url = Helper.escapeUrl(downLink);
                request = new HttpGet(url);

                HttpParams httpParameters = new BasicHttpParams();

                httpParameters.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                        manager.mConnectionTimeout);
                httpParameters.setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
                        manager.mConnectionTimeout);
                httpClient.setParams(httpParameters);

                if (task.getDHeaders() != null) {
                    for (Map.Entry<String, String> entry : task.getDHeaders().entrySet()) {
                        request.addHeader(entry.getKey(), entry.getValue());
                    }
                }

                manager.notifyConnecting(this);
                HttpResponse httpResponse = httpClient.execute(request);

                // A missing response or aborted request ends the whole run as a failure, not just
                // this chapter.
                if (httpResponse == null || request.isAborted()) {
                    Log.d(TAG, "request aborted");
                    manager.notifyDownloadFailed(this);
                    return;
                }

                int retCode = httpResponse.getStatusLine().getStatusCode();
                // Only accept 2xx or HTTP_REQUESTED_RANGE_NOT_SATISFIABLE
                if ((retCode < 200 || retCode >= 300)
                        && retCode != HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    Log.d(TAG, "Wrong return code: " + retCode + " for chapter: "
                            + subTask.mSequenceNum);
                    // Any other status fails the whole task at once instead of retrying this
                    // chapter.
                    manager.notifyDownloadFailed(this);
                    return;
                }

                HttpEntity httpEntity = httpResponse.getEntity();
                String contentType = String.valueOf(httpEntity.getContentType());
                Log.d(TAG, "Connection established successfully, ContentType:" + contentType);

                // A quit during connection is reported as a cancellation before any file is
                // opened.
                if (quit) {
                    manager.notifyDownloadCanceled(this);
                    return;
                }

                // getContentLength gives -1 when the length is unknown. The total is set before
                // this chapter's size is stored, because that method skips the current index and
                // uses the passed value. The estimate is updated afterwards so this chapter counts
                // in the average.
                long totalSize = httpEntity.getContentLength();
                task.setTotalSizeIfLastSubTask(totalSize);
                subTask.size = totalSize;
                task.updateProgressSize();

                // Mode "rwd" writes content to the device synchronously. Since checkPartFile
                // removed any old file, writing starts at position 0.
                downloadingFile = new RandomAccessFile(pFilePath, "rwd");

                if (!quit)
                    task.status = 1;

                manager.notifyStartDownload();

                int len = -1;
                in = httpEntity.getContent();

                if (in == null) {
                    Log.d(TAG, "in is null");
                    manager.notifyDownloadFailed(this);
                    return;
                }

                // Each read fills a block-sized buffer that is packed into a write buffer five
                // blocks long. With 8192-byte blocks the write buffer holds 40960 bytes and is
                // flushed only when the next read would overflow it.
                byte[] downloadBuffer = new byte[manager.mStepBlockSize];
                byte[] writeBuffer = new byte[manager.mStepBlockSize * 5];
                int writeBufferOffset = 0;

                while (!quit) {
                    len = in.read(downloadBuffer);

                    if (len == -1) {
                        break;
                    }

                    if (len > 0) {

                        totalRead += len;

                        if (writeBufferOffset + len > writeBuffer.length) {
                            //write buffer saves into the disk
                            downloadingFile.write(writeBuffer, 0, writeBufferOffset);
                            // offset and step notices advance only on flushes, so they lag behind
                            // reading by up to one write buffer. The read that did not fit then
                            // starts the emptied buffer.
                            task.offset += writeBufferOffset;
                            writeBufferOffset = len;
                            System.arraycopy(downloadBuffer, 0, writeBuffer, 0, len);

                            long now = System.currentTimeMillis();
                            // Speed is bytes per second since start and is only set once a second
                            // has passed. For example, 3,000,000 bytes over 2000 ms give
                            // 1,500,000.
                            if (now - start > 1000) {
                                task.downloadSpeed = (long) (totalRead / (((double)(now - start))/1000));
                            }
                            manager.notifyDownloadStep();
                        } else {
                            System.arraycopy(downloadBuffer, 0, writeBuffer, writeBufferOffset, len);
                            writeBufferOffset += len;
                        }
                    }
                }

                // On quit the .part file stays behind, and the next run's checkPartFile deletes it
                // and corrects offset.
                if (quit) {
                    task.downloadSpeed = 0;
                    manager.notifyDownloadCanceled(this);
                    return;
                }

                // Flushes the remaining bytes before the chapter is marked finished and offset is
                // updated.
                downloadingFile.write(writeBuffer, 0, writeBufferOffset);
                downloadingFile.close();

                Log.d(TAG, "SubTask: " + task.saveToName + "/" + subTask.mSequenceNum + " down finished");
                subTask.mIsTaskFinished = true;
                task.offset += writeBufferOffset;

                long now = System.currentTimeMillis();
                task.downloadSpeed = (long)(totalRead / (((double)(now - start)) / 1000));
                manager.notifyDownloadStep();

                File partFile = new File(pFilePath);
                // Cutting at the last dot drops ".part", so "3.lts.part" becomes "3.lts".
                int index = pFilePath.lastIndexOf('.');
                String fileName = pFilePath.substring(0, index);
                File saveToFile = new File(fileName);
                partFile.renameTo(saveToFile);

                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            // The loop also stops when the task budget runs out or every open chapter is out of
            // tries. Unfinished chapters then remain, and this exception is reported as a failure
            // by the catch below.
            if (!task.isAllSubTaskDownloadFinished()) {
                Log.w(TAG, "Not all subTask finished, need re-schedule the thread");
                throw new RuntimeException("re-schedule the download thread");
            }
            Log.d(TAG, "All subTask for " + task.saveToName + " downloaded!");
            // A quit after the last chapter gives no finished notice.
            if (!quit) {
                manager.notifyDownloadFinished(this);
            }
        } catch (Exception ex) {
            // Any exception, including I/O errors and the one thrown above, resets speed and
            // reports failure. Errors from that notice itself are ignored.
            ex.printStackTrace();
            Log.e(TAG, "Download failed[" + ex + "]" + task);
            try {
                task.downloadSpeed = 0;
                manager.notifyDownloadFailed(this);
            } catch (Exception e1) {
            }
        } finally {
            if (downloadingFile != null) {
                try {
                    downloadingFile.close();
                } catch (IOException e) {
                }
            }
            // On quit the request is aborted to cut the connection; otherwise only the last stream
            // is closed.
            if (quit) {
                if (request != null) {
                    try {
                        request.abort();
                    } catch (Exception e) {
                    }
                }
            } else {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
            }

            Log.d(TAG, "Download worker for " + task.saveToName + " terminated");
        }
    }
}
