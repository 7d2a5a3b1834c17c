/*
 * A pool task bound to one adapter row; the downloader reads that row when the task finishes and
 * stops the task through quit.
 */
package com.syvorio.wowsearch.network;

import com.syvorio.wowsearch.adapter.ThumbUpdateAdapter;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;

public interface ThumbnailLoadWorker extends Runnable{
	public ThumbUpdateAdapter<? extends ThumbnailListItem> getAdapter();
	public int getPosition();
	public void quit();
}
