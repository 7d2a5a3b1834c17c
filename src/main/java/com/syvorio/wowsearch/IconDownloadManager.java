package com.syvorio.wowsearch;

import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;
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

/**
 * Fetches list thumbnails into the image cache, under the names Helper.getDrawable reads them by,
 * before the page that shows them opens. The app widget's manager extends it to refresh the
 * widget as each icon arrives.
 */
public class IconDownloadManager extends MiniResourceDownloadManager {

    /**
     * Runs without a status listener.
     */
    public void executeListItems(Collection<? extends ThumbnailListItem> items) {
        executeListItems(items, null);
    }

    /**
     * Starts icon downloads for every item; a null or empty collection leaves running tasks
     * untouched. The listener, which may be null, hears every status change of every icon.
     */
    protected void executeListItems(Collection<? extends ThumbnailListItem> items,
            IDownloadStatusChangedListener<IconResourceDownload> listener) {
        // A null or empty collection does nothing at all, not even a cancel.
        if (items != null && items.size() > 0) {
            // Cancels earlier downloads only when a new batch replaces them.
            super.cancelAllTask();
            List<IMiniResourceDownloadable> tasks = new ArrayList<IMiniResourceDownloadable>();
            // One handler is shared by every task in the batch.
            IFileHandler fileHandler = new IFileHandler() {
                @Override
                public boolean overrideFile(IDownloadable.MEDIA_TYPE mediaType,
                        String absoluteFilePath) {
                    // Existing cache files are always overwritten.
                    return true;
                }
            };

            for (ThumbnailListItem item : items) {
                // A null URL or size turns into the text "null" in both the file name and the URL.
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

            // The whole batch goes in one execute call, after the cancel above.
            super.execute(tasks);
        }
    }
}
