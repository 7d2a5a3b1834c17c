package com.syvorio.wowsearch.download;

/**
 * The class is used for download Chapters tv videos, it's definition of the subTask.
 */
class ChapterSubTask {
    /**
     * One chapter of a series download: its sequence number, which names the chapter file, and its
     * URL.
     */
    final String mSequenceNum;
    final String mUrl;
    boolean mIsTaskFinished;
    int mTaskRetryCount;
    long size; // size for downloaded of the chapters, used for update progress part of size.

    public ChapterSubTask(String sequenceNum,String url) {
        this.mSequenceNum = sequenceNum;
        this.mUrl = url;
        this.mIsTaskFinished = false;
        this.mTaskRetryCount = 0;
        // -1 means the size is not known yet; only sizes other than -1 count toward the progress
        // estimate.
        this.size = -1;
    }

    /**
     * A chapter gets 3 attempts; the task's total retry budget is this figure times the chapter
     * count.
     */
    public boolean isExceedMaxTryTimes() {
        return mTaskRetryCount >= 3;
    }

    /**
     * Every call counts as one attempt, so call this only when a request is really about to be
     * made.
     */
    public String getDownloadUrl() {
        mTaskRetryCount++;
        return mUrl;
    }
}
