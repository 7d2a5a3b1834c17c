/*
 * A download task that is told when it is handed to a download pool.
 */
package com.syvorio.wowsearch.utils.n.util.network.concurrent.miniresource;

import com.syvorio.wowsearch.utils.n.util.network.concurrent.IDownloadable;

public interface IMiniResourceDownloadable extends IDownloadable {

    void onAddToDownloadPool();

}
