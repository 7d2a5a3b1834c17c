/*
 * Process-wide static state shared with ImageAdapter: whether the selected position changed,
 * whether the gallery is still in launch status along with its launch position, and the current
 * position, where -1 means none yet. Setters are synchronized static methods, while getters read
 * the fields directly.
 */
package com.syvorio.wowsearch.widget.image;

import android.util.Log;

public class ImageGalleryStatus {

    private static final String TAG = "wowSearch:ImageGalleryStatus";
    
    private ImageGalleryStatus() {
    }

    // 选中的图片位置是否已改变
    private static boolean sIsPositionChanged = false;
    public synchronized static void setIsPositionChanged (boolean isPositionChanged) {
        sIsPositionChanged = isPositionChanged;
    }
    public static boolean isPositionChanged () {
        return sIsPositionChanged;
    }
    
    // 是否处于启动状态，以及启动时的位置
    private static boolean sIsLaunchedStatus = false;
    private static int sLaunchedPosition = -1;

    public synchronized static void initLaunchedPosition (int position) {
        Log.d(TAG, "initLaunchedPosition position = " + position);
        sIsLaunchedStatus = true;
        sLaunchedPosition = position;
    }
    
    public static int getLaunchedPosition() {
        return sLaunchedPosition;
    }
    
    /**
     * Clears only the flag; sLaunchedPosition keeps its value, and ImageAdapter checks
     * isLaunchedStatus before using it.
     */
    public synchronized static void resetLaunchedStatus () {
        Log.d(TAG, "resetLaunchedStatus");
        sIsLaunchedStatus = false;
    }
    
    public static boolean isLaunchedStatus() {
        return sIsLaunchedStatus;
    }
    
    // 当前选中的view位置.
    private static int sCurrentPosition = -1;
    
    public static int getCurrentPosition () {
        return sCurrentPosition;
    }
    
    public synchronized static void setCurrentPosition (int position) {
        sCurrentPosition = position;
    }
    
}
