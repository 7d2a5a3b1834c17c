/*
 * Downloads one task over HTTP into a ".part" file next to the target path, resuming an existing
 * partial file when its first 20 bytes match the task's stored mark, and renames it to the final
 * name once the full size has arrived. In run, checkContinueDownload first decides whether to
 * resume and may open downloadingFile. Then getDownloadLink picks the URL and may drop that
 * partial file. The response body is then buffered and written in chunks, with progress and speed
 * stored on the shared task. Outcomes are reported through the manager's notify calls. quit may be
 * set from another thread and is polled between reads.
 */
package com.syvorio.wowsearch.download;

import android.util.Log;

import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

class NormalDownloadWorker implements DownloadWorker {
    private static final String TAG = "wowSearch:NormalDownloadWorker";

    private final DownloadManager manager;
    /**
     * Volatile because quit() may be called from a thread other than the one looping in run, which
     * must see the change between reads.
     */
    volatile boolean quit = false;
    final DownloadTaskInfo task;
    /**
     * Opened by checkContinueDownload when resuming, otherwise by run for a fresh download; closed
     * in run's finally block.
     */
    RandomAccessFile downloadingFile = null;

    public NormalDownloadWorker(DownloadManager manager,
                                 DownloadTaskInfo task) {
        this.manager = manager;
        this.task = task;
    }

    /**
     * Returns true only when path is a regular file whose length lies between task.offset and
     * task.size and whose first 20 bytes equal task.mark; the file is then left open in
     * downloadingFile, positioned at its end. A directory at path is deleted, a file failing the
     * size checks is deleted with offset reset to 0, and an exception during the check closes and
     * deletes the file. Example: size 1000, offset 400, file length 450 passes, and writing
     * resumes at byte 450.
     */
    private boolean checkContinueDownload( String path ) throws FileNotFoundException {
        boolean ret = false;
        File file = new File(path);
        if( file.exists() ) {
            if( file.isDirectory() ) {
                file.delete();
            } else {
                if( task.size > 0 &&  task.offset > 0 && task.mark!=null && task.offset < task.size && file.length()>= task.offset && file.length() < task.size ) {
                    // Check the file
                    RandomAccessFile rfile = null;
                    try {
                        // "rwd" mode makes every write reach storage synchronously, so the bytes
                        // on disk match what the file length reports after a crash.
                        rfile = new RandomAccessFile( file, "rwd" );
                        byte[] buf = new byte[20];
                        // The mark compared here is the 20-byte array recorded by run from the
                        // first block of the earlier download.
                        rfile.read( buf );
                        int i=0;
                        for( ; i<buf.length; i++ ) {
                            if( task.mark[i] != buf[i] )
                                break;
                        }
                        if( i >= buf.length ) {
                            Log.d(TAG, "Download part file is correct, continue to download task: " + task);
                            downloadingFile = rfile;
                            downloadingFile.seek( downloadingFile.length() );
                            ret = true;
                        } else {
                            // Wrong file
                            task.mark = null;
                        }
                    }catch( Exception ex ) {
                        Log.w(TAG, "Mark check exception["+ex+"]");
                        if( rfile!=null ){
                            try {
                                rfile.close();
                            } catch (IOException e) {
                            }
                        }
                        // Remove the wrong file,and download from start
                        file.delete();
                    }
                } else {
                    Log.v(TAG, "Wrong download part file, delete it! File length["+file.length()+"] " + task);
                    // Remove the wrong file,and download from start
                    task.offset = 0;
                    file.delete();
                }
            }
        }
        return ret;
    }

    @Override
    public void run() {
        HttpGet httpGet = null;
        boolean tryConnect = false;
        InputStream inputStream = null;
        try {
            try {
                boolean continueToDownlaod;
                // The final file name is this path without ".part"; the rename near the end
                // recovers it by cutting at the last dot.
                String downloadPartfilePath = Config.getFilePath( task.category,  task.mSaveToPath,
                                                                  task.saveToName) + ".part";


                continueToDownlaod = checkContinueDownload(downloadPartfilePath);

                // Must run after checkContinueDownload, because a changed link closes and drops
                // the file it opened; continueToDownlaod may then still be true while
                // downloadingFile is null, which is why later checks test both.
                String downLink = getDownloadLink(continueToDownlaod);
                if( downLink != null ) {
                    HttpResponse response = null;
                    DefaultHttpClient client = new DefaultHttpClient();
                    String link = Helper.escapeUrl(downLink);
                    httpGet = new HttpGet(link);
                    tryConnect = true;

                    HttpParams httpParams = new BasicHttpParams();
                    // The same value bounds both connecting and each wait for data on the socket.
                    httpParams.setIntParameter( CoreConnectionPNames.CONNECTION_TIMEOUT, manager.mConnectionTimeout);
                    httpParams.setIntParameter( CoreConnectionPNames.SO_TIMEOUT, manager.mConnectionTimeout );
                    client.setParams(httpParams);

                    if (task.getDHeaders() != null) {
                        for (Map.Entry<String, String> entry : task.getDHeaders().entrySet()) {
                            httpGet.addHeader(entry.getKey(), entry.getValue());
                        }
                    }

                    // If we should continue download?
                    if (continueToDownlaod && downloadingFile != null) {
                        // Asks only for the bytes after those already on disk, e.g. "bytes=450-"
                        // when 450 bytes exist.
                        httpGet.addHeader("RANGE", "bytes=" + downloadingFile.length() + "-");
                    }


                    manager.notifyConnecting(this);
                    response = client.execute(httpGet);

                    if( response!=null && !httpGet.isAborted()) {
                        int retCode = response.getStatusLine().getStatusCode();
                        // Status 416 is accepted alongside any 2xx code.
                        if( ( retCode>=200 && retCode < 300) || (retCode == 416) ) {  // 416 RANGE NOT SATISFIABLE
                            String contentType = null;
                            HttpEntity entity = response.getEntity();
                            // The do/while(false) runs once and lets each break jump past the rest
                            // of the body handling.
                            do {
                                contentType = String.valueOf(entity.getContentType());
                                Log.d(TAG, "Connection established successfully, ContentType:" + contentType);
                                // An HTML or XML body is treated as an error page from the server
                                // rather than the file content.
                                if (contentType.contains("text/html") || contentType.contains("text/xml")) {
                                    Log.d(TAG, "ContentType Error!!!");
                                    manager.notifyDownloadFailed( this );
                                    break;
                                }

                                if (quit) {
                                    manager.notifyDownloadCanceled(this);
                                    break;
                                }

                                long length = entity.getContentLength();
                                // Fresh download: the total size comes from Content-Length, which
                                // HttpClient reports as negative when unknown, and the part file
                                // is truncated to zero.
                                if( !continueToDownlaod || downloadingFile == null || downloadingFile == null ) {
                                    task.size = length;
                                    task.offset = 0;
                                    downloadingFile =  new RandomAccessFile( downloadPartfilePath,"rwd");
                                    downloadingFile.setLength(0);
                                } else {
                                    // If the server sent the whole file, download it again from the start
                                    if( length == task.size ) {
                                        // Seek to the begin of file to download the whole file
                                        Log.d(TAG, "The server doesn't support range download, redownload the file!");
                                        // A body as long as the whole file means the Range header
                                        // was ignored, so writing restarts at byte 0 over the old
                                        // content; otherwise the body is the remainder and offset
                                        // becomes the bytes already on disk.
                                        downloadingFile.seek(0);
                                        task.offset = 0;
                                    } else {
                                        task.offset = downloadingFile.length();
                                    }
                                }
                                if( !quit )
                                    task.status = 1;

                                manager.notifyStartDownload();
                                inputStream = entity.getContent();

                                if( inputStream!=null ) {
                                    // data holds one network read; data_to_file collects up to
                                    // five such blocks so the file is written in larger chunks.
                                    byte[] data = new byte[manager.mStepBlockSize];
                                    byte[] data_to_file = new byte[manager.mStepBlockSize*5];
                                    int memoryOffset = 0;
                                    int  c = 0;
                                    long totalRead=0;
                                    long startTime =  System.currentTimeMillis() ;
                                    while (!quit && (c = inputStream.read(data)) != -1) {
                                        if( c > 0 ) {
                                            // Only the first block longer than 20 bytes sets the
                                            // mark, and a resumed task keeps its existing one;
                                            // checkContinueDownload later compares against it.
                                            if( task.mark == null && c > 20) {
                                                task.mark = new byte[20];
                                                System.arraycopy(data,0,task.mark,0,20);
                                            }
                                            totalRead+=c;
                                            // Flushes when the next block would not fit. With a
                                            // block size of 4096 the buffer holds 20480 bytes: at
                                            // memoryOffset 18000 a 4096-byte read would reach
                                            // 22096, so 18000 bytes are written, offset grows by
                                            // 18000 and the new block starts the buffer at 4096.
                                            if(memoryOffset+ c>data_to_file.length){
                                                downloadingFile.write(data_to_file,0,memoryOffset);
                                                task.offset = task.offset + memoryOffset;
                                                Log.d(TAG, "################percent###############" + (task.offset * 100 / length));
                                                System.arraycopy(data, 0, data_to_file, 0, c);
                                                memoryOffset = c;
                                                long endTime =  System.currentTimeMillis();
                                                if(endTime-startTime >1000){
                                                    // Average speed since the download started
                                                    double speed = totalRead/(((double)(endTime-startTime))/1000);
                                                    task.downloadSpeed= (long)speed;
                                                }


                                                manager.notifyDownloadStep();
                                            }
                                            else{
                                                System.arraycopy(data, 0, data_to_file, memoryOffset, c);
                                                memoryOffset +=  c;
                                            }
                                        }
                                    };

                                    if( !quit ) {
                                        // Writes whatever is still buffered after the last flush.
                                        downloadingFile.write( data_to_file,0,memoryOffset);
                                        // Completeness is judged by the file length against
                                        // task.size; a shorter file is reported as failed and
                                        // stays on disk under its ".part" name.
                                        if(downloadingFile.length() < task.size){
                                            downloadingFile.close();
                                            Log.d(TAG, "Downloaded file size is less than the real size!");
                                            task.downloadSpeed=0;
                                            manager.notifyDownloadFailed(this);
                                            return;
                                        }

                                        downloadingFile.close();

                                        File saveToFile = new File(downloadPartfilePath.substring(0, downloadPartfilePath.lastIndexOf('.')));
                                        File file =  new File(downloadPartfilePath);
                                        file.renameTo(saveToFile);
                                        manager.notifyDownloadFinished(this);
                                    } else {
                                        task.downloadSpeed=0;
                                        manager.notifyDownloadCanceled(this);
                                    }
                                } else {
                                    manager.notifyDownloadFailed(this);
                                }
                            } while(false);
                        }
                        else {

                            // Any other status while resuming discards the partial file and resets
                            // offset, so the next attempt starts from byte 0.
                            if( continueToDownlaod ) {
                                try {
                                    downloadingFile.close();
                                } catch (IOException ex) {
                                    //Nothing need, just to close the file
                                }

                                task.offset = 0;
                                Helper.deleteFile( downloadPartfilePath );
                                downloadingFile = null;
                            }
                            manager.notifyDownloadFailed(this);
                        }

                    } else {
                        manager.notifyDownloadFailed(this);
                    }
                } else {
                    Log.e( TAG, "Wrong logic, shouldn't get here!");
                }
            } catch( Exception ex ) {
                // Any exception in the whole download path ends up here and is reported as a
                // failure; the inner try keeps an exception from the notification itself from
                // escaping run.
                ex.printStackTrace();
                Log.e( TAG, "Download failed[" + ex + "]" + task );
                try {
                    task.downloadSpeed=0;

                    manager.notifyDownloadFailed(this);
                } catch( Exception ex2 ){ }
            }
        } finally {
            // Runs on every exit, including the early return after a short file, so the part file
            // is always released.
            if( downloadingFile != null ) {
                try {
                    downloadingFile.close();
                } catch (IOException ex) {
                    // Do nothing
                }
            }
            // On quit the request is aborted, which drops the connection instead of reading the
            // rest of the body as closing the content stream would.
            if( quit ) {
                if (tryConnect) {
                    try {
                        httpGet.abort();
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }
            } else {
                if( inputStream!= null ) {
                    try {
                        inputStream.close();
                    }catch( IOException ex ) {
                        // Do nothing
                    }
                }
            }
            Log.d( TAG, "Download worker for " + task + " terminated" );
        }
    }

    /**
     * Returns the task's next link. If a current link exists and differs from it, the partial file
     * is closed, deleted and downloadingFile cleared, so bytes from two different URLs never end
     * up in one file. When no current link exists yet, nothing is deleted.
     */
    private String getDownloadLink(boolean continueToDownlaod) {
        String currentLink = task.getCurrentLink();
        String nextLink =  task.getNextLink();
        if( currentLink!= null && !currentLink.equals(nextLink) ) {
            Log.d( TAG, "Task link has been changed, delete former downloaded file.");
            if( downloadingFile != null ) {
                try {
                    downloadingFile.close();
                } catch (IOException ex) {
                    //Nothing need, just to close the file
                }
            }

            Helper.deleteFile(Config.getFilePath( task.category,  task.mSaveToPath,
                    task.saveToName) + ".part");
            downloadingFile = null;
        }

        return nextLink;
    }

    @Override
    public DownloadTaskInfo getTask() {
        return task;
    }
    @Override
    public void quit() {
        quit = true;
    }
    @Override
    public boolean isQuit() {
        return quit;
    }
}
