package com.syvorio.android.update;

import android.content.Context;

/**
 * Receives update progress callbacks and supplies the download directory and context.
 */
public interface UpdateHandler {


    /**
     * Downloading a new update.
     */
    void onUpdateDownloading(UpdateInfo update);

    /**
     * Downloading is finished.
     */
    void onUpdateInstalling(UpdateInfo update);


    /**
     * The new update is failed.
     */
    void onUpdateError(UpdateInfo update);

    /**
     * Directory where downloaded update files are written.
     */
    String getUpdateDir();

    Context getContext();

}
