/*
 * Tracks the candidate URLs of one video part and hands out links under a retry budget. Each URL
 * may be given out three times, and the part as a whole three times the number of URLs.
 * getNextDownloadLink keeps the current URL until its tries run out, then switches. clear resets
 * the counters.
 */
package com.syvorio.wowsearch.download;

import java.util.List;

class VideoPartSubTask {

    final String name; // video part name
    final String filename; // video part file name
    List<String> urls;

    private int[] retryCounters;

    final int maxRetryTimes;
    long offset = 0;
    long size = -1;
    /**
     * Index into urls of the link last handed out, or -1 before any has been chosen.
     */
    int currentLink = -1;
    boolean isTaskFinished = false;
    private int taskRetryCount = 0;

    public VideoPartSubTask(String name, String filename, List<String> urls) {
        this.name = name;
        this.filename = filename;
        this.urls = urls;

        retryCounters = new int[urls.size()];

        // Each url may be tried 3 times
        maxRetryTimes = retryCounters.length*3;

    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public String getNextDownloadLink() {
        String link = null;

        // Yields null once the part is marked finished or the overall budget is spent.
        if( !isTaskFinished && taskRetryCount < maxRetryTimes ) {
            taskRetryCount++;
            int max = -1;

            if( currentLink!=-1 && retryCounters[currentLink]<3 ) {
                retryCounters[currentLink]++;
                link = urls.get(currentLink);
            }else {
                // Change to another link: the first one with the most tries still below the limit
                currentLink = -1;
                // Picks the first URL with the highest count still below 3, e.g. counters [3,1,0]
                // choose index 1, and [1,1] choose index 0 because a later tie does not replace
                // it.
                for (int i = 0; i < retryCounters.length; i++) {
                    if (retryCounters[i] < 3 && retryCounters[i] > max) {
                        currentLink = i;
                        max = retryCounters[i];
                    }
                }

                if (currentLink >= 0) {
                    retryCounters[currentLink]++;
                    link = urls.get(currentLink);
                }
            }
        }

        return link;
    }
    /**
     * currentLink is kept, so the next call continues with the same URL, now with a fresh budget.
     */
    public void clear(){
        taskRetryCount = 0;
        for( int i=0; i<retryCounters.length; i++) {
            retryCounters[i] = 0;
        }
    }
    public boolean isExceedMaxTryTimes(){
        return taskRetryCount >= maxRetryTimes;
    }

    public String getCurrentLink() {
        return (currentLink!=-1)? urls.get(currentLink) : null;
    }
}
