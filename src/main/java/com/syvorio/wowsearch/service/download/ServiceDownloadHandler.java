/*
 * Receives download events from DownloadManager, does local work for them, then relays each one to
 * the service's registered client handlers. A finished app download goes to the main-thread
 * handler, which installs it, marks its status and deletes its local record. A finished picture or
 * video download writes icon, URL and completion marker files and renames its hidden folder, but
 * only if every path it will touch lies inside the category directory. A failed video download may
 * delete its folder and icon file, under the same check.
 */
package com.syvorio.wowsearch.service.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.download.DownloadHandler;
import com.syvorio.wowsearch.download.DownloadTaskInfo;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.local.LocalItem;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.service.install.InstallManager;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;

import java.io.File;
import java.io.IOException;
import java.util.List;

class ServiceDownloadHandler implements DownloadHandler {
private static final String TAG = "wowSearch:ServiceDownLoadHandler";
	
	private static final int MSG_APK_DOWNLOADED_FINISHED = 1;

	private final DownloadService mDownloadService;

	public ServiceDownloadHandler(DownloadService service) {
		mDownloadService = service;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the test.
	 * The path must lie strictly below baseDir; baseDir itself does not count. With base
	 * "/d/video", "/d/video/a/b" passes and "/d/video/../x" does not. Any IOException counts as
	 * outside.
	 */
	private static boolean isWithin(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix) && target.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Checks the four paths the finish branch builds from the save path and name: with and without
	 * blanks, and in the hidden form with a leading dot. If any of them escapes the category
	 * directory, the file work is skipped.
	 */
	private static boolean isSaveLocationWithin(String type, DownloadTaskInfo task) {
		String base = Config.getCategoryDir(type);
		String saveToPath = base + "/" + task.getSaveToPath();
		String blankFreePath = base + "/" + Helper.replaceBlank(task.getSaveToPath());
		String name = Helper.replaceBlank(task.getSaveToName());
		boolean within = isWithin(base, saveToPath + "/" + name)
				&& isWithin(base, saveToPath + "/" + task.getSaveToName())
				&& isWithin(base, blankFreePath + "/." + name)
				&& isWithin(base, blankFreePath + "/" + name);
		if (!within) {
			Log.d(TAG, "save location outside category dir: " + task.getSaveToPath());
		}
		return within;
	}

	/**
	 * Bound to the main looper, so install and status updates run on the UI thread no matter which
	 * thread reports the finish.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			String category = null;
			String id = null;

			switch (msg.what) {
			case MSG_APK_DOWNLOADED_FINISHED:
				LocalItem item = (LocalItem) msg.obj;
				InstallManager.getInstance().install(item);
				if (item != null) {
					category = item.getCategory();
					id = item.getId();
					Log.d(TAG,"DownLoad Finished Changed Item Status." + category + id);
					// 3 is the status sent to observers for a finished download. The local record
					// is deleted right after, once installation has been handed off.
					DownloadStatusObservable.getInstance().updateDownloadStatus(category, id,
							3);
					LocalDataManager.getInstance().deleteLocalItem(item.getCategory(), item.getId());
				}
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void diskFullError() {
		for (DownloadHandler handler : mDownloadService.mClientDownloadHandlers) {
			handler.diskFullError();
		}
		
	}

	@Override
	public void downloadTaskFinished(DownloadTaskInfo task) {
		
		String type = task.getCategory();
		Log.d(TAG,"downloadTaskFinished >>>>> task type :" + type);
		// App, game and soft downloads go to install; picture and video downloads get file
		// bookkeeping. Any other category, or a picture or video whose paths fail the check, only
		// relays the event.
		if ("app".equals(type) || "game".equals(type) 
				|| "soft".equals(type)) {
			String id = task.getId();
			LocalItem item = LocalDataManager.getInstance().getLocalItem(type, id);
			Message msgDownloadOk = mHandler.obtainMessage(MSG_APK_DOWNLOADED_FINISHED);
			msgDownloadOk.obj = item;
			mHandler.sendMessage(msgDownloadOk);
		} else if (("picture".equals(type) || "video".equals(type))
				&& isSaveLocationWithin(type, task)) {
			// The MD5 of the page URL names a temp image file. If that file exists, it is copied
			// as the folder icon; otherwise a .URL file with the page URL is saved as a marker.
			String filePath = Config.getImageTempDir() + "/" + Helper.md5Encode(task.getPageUrl());
			
			String saveToPath = Config.getCategoryDir(type) + "/" + task.getSaveToPath();
			// 如果下载icon失败，直接把相应的url存到本地，作为一个标志。
			File file = new File(filePath);
			if(file.exists() && (!file.isDirectory())) {
				String destFileName = saveToPath + "/"
						+ Helper.replaceBlank(task.getSaveToName()) + ".WOWICON";
				Log.d(TAG,"dest dir show :" + destFileName);
				Helper.copyFileTo(filePath, destFileName);
			} else {
				Helper.saveFileTo(Helper.replaceBlank(task.getSaveToName()) + ".URL",
															task.getPageUrl(), saveToPath);
			}
			
			String hidePath = Config.getCategoryDir(type) + "/"
					+ Helper.replaceBlank(task.getSaveToPath()) + "/." + Helper.replaceBlank(task.getSaveToName());
			Log.d(TAG,"hideDirName:" + hidePath);
			String newPath = Config.getCategoryDir(type) + "/"
					+ Helper.replaceBlank(task.getSaveToPath()) + "/" + Helper.replaceBlank(task.getSaveToName());
			Log.d(TAG,"newDirName:" + newPath);
			// 将文件夹名字重命名，名字去掉'.'。
			if (hidePath == null || "".equals(hidePath)) {
				throw new IllegalArgumentException("Path is null or empty string!");
			}
			File changeFile = new File(hidePath);
			File newFile = new File(newPath);
			// If the hidden folder is missing, an empty one is created under the hidden name. If
			// it is a directory, it is renamed to the visible name without the dot. A plain file
			// with that name is left alone.
			if (!changeFile.exists()) {
				Log.d(TAG,"not found!!!we need to create new dir");
				changeFile.mkdir();
			}else if (changeFile.isDirectory()){
				//如果存在要隐藏的文件夹,就将隐藏文件夹重命名。
				changeFile.renameTo(newFile);
				Log.d(TAG,"rename new dir name:" + newPath);
			}
			//在下载结束后创建一个name.CL文件，标志着所有图片已经下载完成。
			// A video part's marker is named as its folder, without blanks.
			String clName = "video".equals(type) ? Helper.replaceBlank(task.getSaveToName()) : task.getSaveToName();
			Helper.saveFileTo(clName + ".CL", 
					task.getSaveToName(), saveToPath);
			Log.d(TAG,"create ." + clName + ".CL" + " file ok!!!");
			
		}
		
		// Clients hear of the finish only after the local file work above is done, and on the
		// thread that reported it.
		for (DownloadHandler handler : mDownloadService.mClientDownloadHandlers) {
			handler.downloadTaskFinished(task);
		}
		Log.d(TAG, task.getTitle() + mDownloadService.getString(R.string.wowsearch_download_complete));

	}

	@Override
	public void updateDownloadingList(List<DownloadTaskInfo> list) {
		for (DownloadHandler handler : mDownloadService.mClientDownloadHandlers) {
			handler.updateDownloadingList(list);
		}
		
	}

	@Override
	public void notifyServerError(DownloadTaskInfo task) {
		// isDeleted starts true. It becomes false if the folder is missing, cannot be listed, or
		// holds any subfolder. An exception leaves it at whatever value it had reached.
		String type = task.getCategory();
		boolean isDeleted = true;
		// 如果下载失败，需要判断该文件夹中是否有子文件夹，若没有，则删除该文件夹及其图标文件
		if ("video".equals(type)) {
			String dirPath = Config.getCategoryDir(type) + "/" + Helper.replaceBlank(task.getSaveToPath());
			String filePath =Config.getCategoryDir(type) + "/"
					+ Helper.replaceBlank(task.getSaveToPath()) + ".WOWICON";
			try {
				if (!dirPath.endsWith(File.separator)) {
					dirPath += File.separator;
				}
				File dirFile = new File(dirPath);

				if (dirFile != null && dirFile.exists()) {

					File[] files = dirFile.listFiles();
					isDeleted = files != null;

					for (int i = 0; files != null && i < files.length; i++) {
						if (files[i].isDirectory()) {
							// 若存在文件夹，说明有下载的图片，拒绝删除。
							isDeleted = false;
							break;
						}
					}

				} else {
					isDeleted = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Deletion also requires both the folder and the icon file to lie inside the category
			// directory. A folder holding only plain files is removed together with its icon.
			if (isDeleted && isWithin(Config.getCategoryDir(type), dirPath)
					&& isWithin(Config.getCategoryDir(type), filePath)) {
				Helper.deleteDir(dirPath);
				Helper.deleteFile(filePath);
				Log.d(TAG,"we need to delete the dir" + dirPath);
				Log.d(TAG,"we need to delete the ICON file" + filePath);
			} else {
				Log.d(TAG,"the dir is not empty or have not dir!we can not delete it!!!");
			}

		}
		// Clients are told of the error for every category, after any cleanup.
		for (DownloadHandler handler : mDownloadService.mClientDownloadHandlers) {
			handler.notifyServerError(task);
		}
		Log.d(TAG,task.getTitle() + " download error!!!try again!");
		
	}


}
