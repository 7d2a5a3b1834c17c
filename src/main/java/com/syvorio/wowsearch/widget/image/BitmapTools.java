/*
 * Static helper that recycles a bitmap only when it is non-null and not yet recycled, so repeated
 * calls are harmless.
 */
package com.syvorio.wowsearch.widget.image;

import android.graphics.Bitmap;
import android.util.Log;

public class BitmapTools {

    private static final String TAG = "BitmapTools";

    private BitmapTools() {
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            Log.d(TAG, "recycle " + bitmap);
            bitmap.recycle();
        }
    }

}
