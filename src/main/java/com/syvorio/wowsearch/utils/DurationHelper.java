/*
 * Logs how many milliseconds passed since the previous logDuration call, or since class load for
 * the first call, using one shared static timestamp.
 */
package com.syvorio.wowsearch.utils;

import android.util.Log;

public final class DurationHelper {
    static final String TAG="DurationHelper";
    private static final String PRINT_DATA_LOADING_TIME="DataLoadingTime";
    
    private static long mLastTime=System.currentTimeMillis();
    /**
     * Example: calls at 1000 and 1250 ms log a duration of 250. Every call, whatever its tag,
     * resets the shared mark, so each figure is the gap since the most recent call.
     */
    public static void logDuration(String tag,String msg){
        long curTime=System.currentTimeMillis();
        long duration=curTime-mLastTime;
        mLastTime=curTime;
        Log.d(TAG,"DUR duration["+duration+"],tag["+tag+"],msg["+msg+"]");
    }
}
