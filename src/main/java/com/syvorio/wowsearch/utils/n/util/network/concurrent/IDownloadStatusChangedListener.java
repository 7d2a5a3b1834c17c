/*
 * Callback that receives a download object whenever its status changes.
 */
package com.syvorio.wowsearch.utils.n.util.network.concurrent;

public interface IDownloadStatusChangedListener<T extends IDownloadable> {

    void onDownloadStatusChanged(T downloadable);
}
