/*
 * Downloads thumbnails for widget items through the inherited icon download manager. Each time a
 * download reports success, it asks the widget data manager to broadcast a widget refresh. The
 * listener keeps the context passed to executeListItems, and that context is used for the refresh
 * broadcast.
 */
package com.syvorio.wowsearch.appwidget;

import android.content.Context;

import com.syvorio.wowsearch.IconDownloadManager;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.utils.n.util.LogUtils;
import com.syvorio.wowsearch.utils.n.util.network.concurrent.IDownloadStatusChangedListener;
import com.syvorio.wowsearch.utils.n.util.network.concurrent.miniresource.IconResourceDownload;

import java.util.Collection;

public class AppWidgetImageDownloadManager extends IconDownloadManager {
	private static final String TAG = AppWidgetImageDownloadManager.class.getName();
	/**
	 * May be null, in which case a finished download triggers no refresh.
	 */
	private WowSearchAppWidgetDataManager mAppWidgetDataManger;
	
	public AppWidgetImageDownloadManager(WowSearchAppWidgetDataManager manager){
		this.mAppWidgetDataManger = manager;
	}
	
	private void updateAppWidget(Context context){
		if(mAppWidgetDataManger != null)
			mAppWidgetDataManger.updateAppWidget(context);
	}
	
	public void executeListItems(Collection<ThumbnailListItem> items,final Context context){
		// A null or empty collection starts no downloads and registers no listener.
		if(items != null && items.size() > 0){
			IDownloadStatusChangedListener<IconResourceDownload> listener = new IDownloadStatusChangedListener<IconResourceDownload>() {
				@Override
				public void onDownloadStatusChanged(
						IconResourceDownload downloadable) {
					switch (downloadable.getDownloadStatus()) {
					// download finished successfully
					case 8:
						LogUtils.td(TAG, "success to download icon " + downloadable.getDownloadUrl());
						// One refresh broadcast is sent per finished icon, so a batch of N icons
						// can cause N widget updates.
						updateAppWidget(context);
						break;
					// Every other status is ignored, so failed or in-progress downloads never
					// refresh the widget.
					default:
						break;
					}

				}
			};
			super.executeListItems(items, listener);
		}
	}
}
