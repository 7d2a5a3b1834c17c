/*
 * Callback for download status changes, keyed either by category and id or by package name.
 */
package com.syvorio.wowsearch.observer;

public interface DownloadStatusObserver {
    
    public void updateDownloadStatus(String category, String id, int status);
    public void updateDownloadStatus(String pkgName, int status);

}
