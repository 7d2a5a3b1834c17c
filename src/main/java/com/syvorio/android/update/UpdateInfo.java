package com.syvorio.android.update;

/**
 * Progress record for one update download; fields are package-private so the update code can
 * change them in place.
 */
public class UpdateInfo {
    /**
     * Successfully downloaded.
     */
    public static final int STATUS_DOWNLOAD_FINISHED = 2;
    /**
     * Downloading now.
     */
    public static final int STATUS_DOWNLOADING = 1;
    /**
     * Failed to download.
     */
    public static final int STATUS_DOWNLOAD_FAILED = -1;
    /**
     * Invalid package.
     */
    public static final int STATUS_CHECKSUM_FAILED = -2;
    /**
     * Checksum is verifying.
     */
    public static final int STATUS_CHECKSUM_VERIFYING = 103;
    /**
     * When start to download the file,disk space is not enough.
     */
    public static final int STATUS_NO_AVAILABLE_SPACE = -4;
    /**
     * Download is cancelled
     */
    public static final int STATUS_DOWNLOAD_CANCELED = -5;
    /**
     * Update is prepared after download successful.
     */
    public static final int STATUS_INSTALLING = 104;
    /**
     * File size to be download.
     */
    long mSize;
    /**
     * Downloading speed (byte)
     */
    long mDownSpeed;
    /**
     * file downloading offset
     */
    long mOffset;
    /**
     * See static STATUS_XXX definition.
     */
    int mStatus;
    /**
     * Translated title shows in UI.
     */
    String mTitle;
    /**
     * Local path after file is downloaded.
     */
    String mFilename;

    /**
     * New updates begin in STATUS_DOWNLOADING, with size, offset and speed at zero.
     */
    UpdateInfo(String title, String filename) {
        mTitle = title;
        mFilename = filename;
        mStatus = STATUS_DOWNLOADING;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getFilename() {
        return mFilename;
    }

    public long getSize() {
        return mSize;
    }

    /**
     * Bytes received so far; offset divided by size gives progress, for example 512 of 2048 is
     * 25%.
     */
    public long getOffset() {
        return mOffset;
    }

    public long getDownSpeed() {
        return mDownSpeed;
    }

    /**
     * Status of a downloading file.
     * 
     * @see #STATUS_DOWNLOAD_FAILED
     * @see #STATUS_DOWNLOAD_FINISHED
     * @see #STATUS_DOWNLOADING
     */
    public int getStatus() {
        return mStatus;
    }
}
