/*
 * Receives the current list of downloading tasks, plus a callback whenever a single task finishes.
 */
package com.syvorio.wowsearch.observer;

import com.syvorio.wowsearch.download.DownloadTaskInfo;

import java.util.List;

public interface DownloadTaskManagerObserver {
	public void updateDownloadingTaskStatus(List<DownloadTaskInfo> list);
	public void notifyTaskDownloadFinished(DownloadTaskInfo info);
}
