/*
 * Downloads a video that is split into segments, one subtask per segment, into per-segment ".part"
 * files and renames each file when its segment completes. run() first fetches the segment list
 * through DataManager and creates or refreshes the task's subtasks. It then loops, taking the next
 * link from the task and downloading it over HTTP, resuming with a Range header when a usable
 * partial file exists. Progress lives in shared counters on the task and its subtasks (offset,
 * size, speed) and is reported through DownloadManager notifications. The volatile quit flag, set
 * from another thread, stops the loop and changes cleanup.
 */
package com.syvorio.wowsearch.download;

import android.util.Log;

import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.VideoVsegsItem;
import com.syvorio.wowsearch.data.VideoVsegsPartItem;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class VideoPartsDownloadWorker implements DownloadWorker {

	private static final String TAG = "wowSearch:VideoPartsDownloadWorker";

	final VideoPartsDownloadTaskInfo task;
	/**
	 * Written by quit(), possibly from another thread, and polled between reads, so it must stay
	 * volatile for the worker to see the change.
	 */
	volatile boolean quit = false;
	/**
	 * Opened either by checkContinueDownload (resume) or in run (fresh download), and closed again
	 * in finally; when null, no Range header is sent.
	 */
	RandomAccessFile downloadingFile = null;
	private final DownloadManager manager;

	public VideoPartsDownloadWorker(DownloadManager manager, DownloadTaskInfo task) {
		this.manager = manager;
		this.task = (VideoPartsDownloadTaskInfo) task;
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
		this.quit = true;
	}


	/**
	 * Returns true only when an existing part file can be resumed: size > 0, offset > 0, and
	 * offset <= file length < size. For example, size 1000, offset 400 and a 500-byte file resumes
	 * at byte 500. In that case downloadingFile is left open at its end.
	 */
	private boolean checkContinueDownload(String saveToPath, VideoPartSubTask subTask) throws IOException{
		boolean ret = false;
		File deletePartFile = new File(saveToPath);
		if (deletePartFile.exists()) {
			if (deletePartFile.isDirectory()) {
				deletePartFile.delete();
			} else {
				// Can we continue to download?
				Log.d(TAG,"@@@@@@@@@@@@@@@offset@@@@@@@@@@@@@@@@@"+subTask.offset);
				if (subTask.size > 0 && subTask.offset > 0 &&
						deletePartFile.length() >= subTask.offset &&
						deletePartFile.length() < subTask.size){
                    Log.i(TAG, "Continue to down SubTask: " + saveToPath);
                    downloadingFile = new RandomAccessFile(deletePartFile, "rwd");
                    downloadingFile.seek(downloadingFile.length());
                    ret = true;
                } else {
					Log.v(TAG, "Wrong download part file, delete it!" + this.task);
					// Bytes in a rejected part file were already counted in the task total, so
					// they are removed before the file is deleted.
					task.offset -= deletePartFile.length();
					deletePartFile.delete();
				}
			}
		}

        return ret;
    }

	@Override
	public void run() {
		InputStream in = null;
		HttpGet request = null;
		try {
			Log.d(TAG,"VideoPartsDownloadWorker is running");

            // A null segment list is reported as a server error and ends the run.
            VideoVsegsItem videoVsegsItem = DataManager.getInstance().getVideoVsegsPart(task.getRequestUrl());
            List<VideoPartSubTask> subTasks = task.subTasks;

			if(null == videoVsegsItem){
				Log.d(TAG,"VideoVsegsItem is null!");
                manager.notifyDownloadServerError(this);
				return;
			}
			List<VideoVsegsPartItem> vitems = videoVsegsItem.getSegsList();

			if(null != vitems && vitems.size()>0){
                // On a first run there is one subtask per segment, each with a single URL. On
                // later runs the existing subtasks keep their offsets and only get fresh URLs,
                // matched by index, so subTasks must hold at least as many entries as vitems.
                if(subTasks.size() == 0){
                    for(VideoVsegsPartItem item : vitems) {
                        List<String> urllist = new ArrayList<String>();
                        urllist.add(item.getPartUrl());
                        subTasks.add(new VideoPartSubTask(videoVsegsItem.getName(),item.getPartName()+"."+videoVsegsItem.getFormat(),urllist));
                        Log.d(TAG,"@@@we need new new subtask@@@");
                    }
                }else{
                    for(int i = 0; i < vitems.size(); i++){
                        List<String> urllist = new ArrayList<String>();
                        urllist.add(vitems.get(i).getPartUrl());
                        subTasks.get(i).setUrls(urllist);
                        Log.d(TAG,"@@@set new urls to old subtask@@@");
                    }
                }

                task.setSubTasks(subTasks);
                // The task id becomes the decimal string of the whole file size.
                task.setId(""+ videoVsegsItem.getFileSize());
            }

            if(videoVsegsItem.getDheaders()!=null) {
				task.setDHeaders(videoVsegsItem.getDheaders());
			}

			// Each pass downloads one subtask, the one at task.currentSubTask, using the link just
			// returned by getNextLink.
			while(true){
				String lastLink = task.getCurrentLink();
				String downLink = task.getNextLink();
				Log.d(TAG,"@@@ TASK NUM IS "+task.currentSubTask + " AND THE DOWNLOAD URL IS --- "+downLink + " @@@");
				if(null == downLink) {
					// When no links remain but segments are unfinished, a server error is reported
					// and the thrown exception also triggers notifyDownloadFailed in the catch
					// below.
					if(!task.isAllSubTaskDownloadFinished()) {
                        Log.w(TAG, "Not all subTask finished, need re-schedule the thread");
                        manager.notifyDownloadServerError(this);
						throw  new RuntimeException("re-schedule the download thread");
					}
					Log.d(TAG,"All subTask for "+task.saveToName+" downloaded!");
					if (!quit) {
						manager.notifyDownloadFinished(this);
					}
					return;
				}

				VideoPartSubTask subTask = task.subTasks.get(task.currentSubTask);
                String dirName = Config.getCategoryDir(task.category)+"/"+Helper.replaceBlank(task.getSaveToPath());
                Helper.checkDirectory(dirName);
                String fillName = dirName+'/'+Helper.replaceBlank(task.getSaveToName())+".CL";
                String delname = dirName+'/'+Helper.replaceBlank(task.getSaveToName());
                File delfile = new File(fillName);
                // A ".CL" file in the target directory causes both it and the directory named
                // after saveToName to be removed before downloading.
                if(delfile.exists()){
                    Log.d(TAG,"we need to delete the .CL file first!");
                    Helper.deleteFile(fillName);
                    Log.d(TAG,"we need to delete the same dir second!");
                    Helper.deleteDir(delname);

                }
				// Parts go into a hidden directory "." plus saveToName and carry a ".part" suffix
				// until the segment completes.
				String saveToPath = Config.getFilePath(task.category,Helper.replaceBlank(task.getSaveToPath())+"/."+Helper.replaceBlank(task.getSaveToName()),Helper.replaceBlank(subTask.filename))+".part";
				boolean continueToDownlaod = checkContinueDownload(saveToPath,subTask);
				if(continueToDownlaod){
					// If the same subtask is retried with a different link, the partial bytes are
					// discarded. downloadingFile becomes null, so no Range header is sent and a
					// new file is opened below.
					if(task.lastSubTask == task.currentSubTask && null != lastLink && !lastLink.equals(downLink)){
						Log.d(TAG,"SubTask link has been changed, delete former downloaded file.");
						task.offset -= downloadingFile.length();
						try {
							downloadingFile.close();
						} catch (IOException e) {
						}
                        this.downloadingFile = null;
						Helper.deleteFile(saveToPath);
					}
				}

				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = null;
                String escapeUrl = Helper.escapeUrl(downLink);
				request = new HttpGet(escapeUrl);

				HttpParams params = new BasicHttpParams();
				params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, manager.mConnectionTimeout);
				// The same manager timeout is used for both connecting and reading.
				params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, manager.mConnectionTimeout);
				client.setParams(params);
				if(task.getDHeaders() != null){
                    for (Map.Entry<String, String> entry : task.getDHeaders().entrySet()) {
                    	request.addHeader(entry.getKey(), entry.getValue());
                    }
				}

				if(continueToDownlaod){
					if(null != downloadingFile){
						// The range starts at the current file length, e.g. a 500-byte part file
						// sends "bytes=500-".
						request.addHeader("RANGE","bytes=" + downloadingFile.length() + "-");
					}
				}
                manager.notifyConnecting(this);
				response = client.execute(request);
				if (response == null || request.isAborted()) {
                    Log.d(TAG,"request aborted");
                    manager.notifyDownloadFailed(this);
					return;
				}

				int httpStatus     = response.getStatusLine().getStatusCode();
				// Any 2xx status or 416 is accepted; every other status discards a resumed file
				// and fails the task.
				if((httpStatus >= HttpStatus.SC_OK && httpStatus < HttpStatus.SC_MULTIPLE_CHOICES)
						|| (httpStatus == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE)){
					// Now the connection has be established successfully
					HttpEntity entity = response.getEntity();
					String contentType = String.valueOf(entity.getContentType());
					Log.d(TAG,"Connection established successfully, ContentType:"+contentType);

					// An HTML or XML body is treated as an error page, not video data.
					if(contentType.contains("text/html") || contentType.contains("text/xml")){
						Log.d(TAG,"ContentType Error!!!");
                        manager.notifyDownloadFailed(this);
						return;
					}

					if(quit) {
                        manager.notifyDownloadCanceled(this);
						return;
					}

					long contentLength = entity.getContentLength();
					if(continueToDownlaod && null != downloadingFile){
						// A full-length body on a resume means the server ignored the range.
						// Writing then restarts at position 0 and the subtask's earlier bytes are
						// taken off the task total.
						if(contentLength == subTask.size) {
							// Range download not supported, re-download
							Log.d(TAG,"The server doesn't support range download, redownload the file!");
                            downloadingFile.seek(0);
							task.offset -= subTask.offset;
							subTask.offset = 0;
						} else {
                            subTask.offset = downloadingFile.length();
                        }
                    }else{
						// For a fresh download the segment size is taken from this response's
						// content length.
						subTask.size = contentLength;
						subTask.offset = 0;
						downloadingFile   = new RandomAccessFile(saveToPath, "rwd");
					}

					// The estimated total is this segment's length times the segment count, and it
					// only ever grows. For example, 2 MB with 5 subtasks gives 10 MB.
					long newTotalSize = contentLength * task.subTasks.size();
					if (newTotalSize > task.progressSize) {
						task.progressSize = newTotalSize;
					}
					task.setTotalSizeIfLastSubTask(subTask.size);

					if (!quit) {
                        task.status = 1;
					}
                    manager.notifyStartDownload();

					byte[] buffer = new byte[manager.mStepBlockSize];
					in = entity.getContent();
					if(in == null){
						Log.d(TAG,"in is null");
                        manager.notifyDownloadFailed(this);
						return;
					}

					long total = 0;
					int count;
					int bufferOffset = 0;
					// Reads are collected in a larger buffer before being written to the file
					byte[] cacheBuffer = new byte[manager.mStepBlockSize*5];
					long beforeTime = System.currentTimeMillis();
					long afterTime;
					while (!quit && (count = in.read(buffer)) != -1) {
						if (count > 0) {
							total += count;
							if (bufferOffset + count > cacheBuffer.length) {
								downloadingFile.write(cacheBuffer, 0, bufferOffset);
								task.offset += bufferOffset;
								subTask.offset += bufferOffset;
								Log.d(TAG,"########################percent:################"+subTask.offset*100/contentLength);
								System.arraycopy(buffer, 0, cacheBuffer, 0, count);
								bufferOffset = count;

								afterTime = System.currentTimeMillis();
								if (afterTime - beforeTime > 1000) {
									// The speed is total bytes read on this request over elapsed
									// seconds, computed only after one second has passed. For
									// example, 3,000,000 bytes in 2.5 s gives 1,200,000 B/s.
									task.downloadSpeed = (long) (total / ((afterTime - beforeTime)/1000.0));
								}
                                manager.notifyDownloadStep();
							} else {
								System.arraycopy(buffer, 0, cacheBuffer, bufferOffset, count);
								bufferOffset += count;
							}
						}
					}

					if (!quit) {
						// Bytes still held in the cache after the stream ends are written before
						// the file is closed.
						downloadingFile.write(cacheBuffer, 0, bufferOffset);
						downloadingFile.close();
						Log.d(TAG,"SubTask: " + subTask.name + "/" + subTask.filename + " down finished");
						subTask.isTaskFinished = true;
						task.offset += bufferOffset;

						// The SubTask is finished, rename the part file to the correct file name
						File saveToFile = new File(saveToPath.substring(0,saveToPath.lastIndexOf('.')));
						File needDeleteFile = new File(saveToPath);
						needDeleteFile.renameTo(saveToFile);
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    } else {
                        task.downloadSpeed = 0;
                        manager.notifyDownloadCanceled(this);
                        return;
					}
				} else {
					Log.d(TAG,"Wrong return code: "+httpStatus);
					if(continueToDownlaod && null != downloadingFile){
						task.offset -= downloadingFile.length();
						try {
							downloadingFile.close();
						} catch (IOException e) {
						}
						Helper.deleteFile(saveToPath);
						this.downloadingFile = null;
					}
					manager.notifyDownloadFailed(this);
					return;
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Download failed[" + e + "]"+this.task);
            try {
				task.downloadSpeed = 0;
				manager.notifyDownloadFailed(this);
			} catch (Exception e1) {}
		} finally {
			if(null != downloadingFile){
				try {
					downloadingFile.close();
				} catch (IOException e) {}
			}

			// On quit the request is aborted to drop the connection; otherwise the response stream
			// is closed.
			if(quit) {
				if(null != request){
					try{
						request.abort();
					}catch(Exception e){}
				}
			}else if(null != in) {
				try {
					in.close();
				} catch (IOException e){}
			}

			Log.d(TAG,"Download worker for "+this.task.saveToName+" terminated");
		}
	}
}
