package com.syvorio.wowsearch.download;

import java.util.List;

/**
 * DownloadHandler defines the callback interface for download events
 */
public interface DownloadHandler {

    void downloadTaskFinished(DownloadTaskInfo task);

    void updateDownloadingList(List<DownloadTaskInfo> list);

    void notifyServerError(DownloadTaskInfo task);

    void diskFullError();
}
