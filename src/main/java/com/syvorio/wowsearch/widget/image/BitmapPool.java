/*
 * Keeps static free and used lists of bitmap slots, seeded with two empty free slots when the
 * class loads.
 */
package com.syvorio.wowsearch.widget.image;

import android.graphics.Bitmap;

import java.util.LinkedList;

public class BitmapPool {

    private static final String TAG = "wowSearch:BitmapPool";

    static class BitmapSlot {
        Bitmap bitmap;
    }

    static LinkedList<BitmapSlot> mFreeSlots = new LinkedList<BitmapSlot>();
    static LinkedList<BitmapSlot> mUsedSlots = new LinkedList<BitmapSlot>();
    static Object mLock = new Object();

    static {
        mFreeSlots.add(new BitmapSlot());
        mFreeSlots.add(new BitmapSlot());
    }

    /**
     * Recycles the bitmap in every non-null slot of both lists, empties them, then puts back two
     * empty free slots so the pool has the same shape as after class loading; recycleBitmap skips
     * null bitmaps, so empty slots need no check.
     */
    public static void reset() {
        if (mFreeSlots != null && mFreeSlots.size() > 0) {
            for (int i = 0; i < mFreeSlots.size(); i++) {
                BitmapSlot bitmapSlot = mFreeSlots.get(i);
                if (bitmapSlot != null) {
                    BitmapTools.recycleBitmap(bitmapSlot.bitmap);
                }
            }
            mFreeSlots.clear();
        }
        if (mUsedSlots != null && mUsedSlots.size() > 0) {
            for (int i = 0; i < mUsedSlots.size(); i++) {
                BitmapSlot bitmapSlot = mUsedSlots.get(i);
                if (bitmapSlot != null) {
                    BitmapTools.recycleBitmap(bitmapSlot.bitmap);
                }
            }
            mUsedSlots.clear();
        }
        
        mFreeSlots.add(new BitmapSlot());
        mFreeSlots.add(new BitmapSlot());
    }

}
