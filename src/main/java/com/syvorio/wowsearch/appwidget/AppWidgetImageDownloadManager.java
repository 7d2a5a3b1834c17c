package com.syvorio.wowsearch.appwidget;

import android.content.Context;

import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.n.util.LogUtils;
import com.syvorio.wowsearch.utils.n.util.network.concurrent.IDownloadStatusChangedListener;
import com.syvorio.wowsearch.utils.n.util.network.concurrent.IDownloadable;
import com.syvorio.wowsearch.utils.n.util.network.concurrent.IFileHandler;
import com.syvorio.wowsearch.utils.n.util.network.concurrent.miniresource.IMiniResourceDownloadable;
import com.syvorio.wowsearch.utils.n.util.network.concurrent.miniresource.IconResourceDownload;
import com.syvorio.wowsearch.utils.n.util.network.concurrent.miniresource.MiniResourceDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppWidgetImageDownloadManager extends MiniResourceDownloadManager {
	private static final String TAG = AppWidgetImageDownloadManager.class.getName();
	private WowSearchAppWidgetDataManager mAppWidgetDataManger;
	
	public AppWidgetImageDownloadManager(WowSearchAppWidgetDataManager manager){
		this.mAppWidgetDataManger = manager;
	}
	
	private void updateAppWidget(Context context){
		if(mAppWidgetDataManger != null)
			mAppWidgetDataManger.updateAppWidget(context);
	}
	
	/**
	 * Starts icon downloads for every item; a null or empty collection leaves running tasks
	 * untouched.
	 */
	public void executeListItems(Collection<ThumbnailListItem> items,final Context context){
		if(items != null && items.size() > 0){
			// Cancels earlier downloads only when a new batch replaces them.
			super.cancelAllTask();
			List<IMiniResourceDownloadable> tasks = new ArrayList<IMiniResourceDownloadable>();
			IFileHandler fileHandler = new IFileHandler() {
				@Override
				public boolean overrideFile(IDownloadable.MEDIA_TYPE mediaType,
						String absoluteFilePath) {
					// Existing cache files are always overwritten.
					return true;
				}
			};
			IDownloadStatusChangedListener<IconResourceDownload> listener = new IDownloadStatusChangedListener<IconResourceDownload>() {
				@Override
				public void onDownloadStatusChanged(
						IconResourceDownload downloadable) {
					switch (downloadable.getDownloadStatus()) {
					// download finished successfully
					case 8:
						LogUtils.td(TAG, "success to download icon " + downloadable.getDownloadUrl());
						updateAppWidget(context);
						break;
					default:
						break;
					}

				}
			};

			for (ThumbnailListItem item : items) {
				String urlString = item.getThumbnailUrl();
				String sizeString = item.getThumbSize();
				String cacheDir = Config.getImageTempDir();

				// Cache name hashes URL plus size, so one URL at two sizes gets two files.
				String fileName = Helper.md5Encode(urlString + sizeString);
				String cacheFilePath = new File(cacheDir, fileName).getPath();

				// The URL is assumed to already hold a query string, since the size is appended
				// with "&".
				String downloadUrl = urlString + "&size=" + sizeString;
				IconResourceDownload iconResourceDownload = new IconResourceDownload(
						downloadUrl, cacheFilePath, fileHandler, listener);

				tasks.add(iconResourceDownload);
			}
			
			super.execute(tasks);
		}
	}
}
