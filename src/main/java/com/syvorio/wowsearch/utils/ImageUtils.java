package com.syvorio.wowsearch.utils;

import android.graphics.BitmapFactory;

/**
 * Decoding helpers for the picture gallery.
 */
public class ImageUtils {

    /**
     * The inSampleSize for decoding the bitmap whose bounds are in options: a power of two, the
     * smallest that keeps the decoded pixels within maxNumOfPixels, raised while the shorter side
     * still stays at least minSideLength. -1 leaves either bound out. For example 2000x1500 with a
     * budget of 800x600 pixels gives 4.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int sampleSize = 1;
        if (maxNumOfPixels != -1) {
            while ((w / sampleSize) * (h / sampleSize) > maxNumOfPixels) {
                sampleSize <<= 1;
            }
        }
        if (minSideLength != -1) {
            while (Math.min(w, h) / (sampleSize << 1) >= minSideLength) {
                sampleSize <<= 1;
            }
        }
        return sampleSize;
    }
}
