package com.syvorio.wowsearch.adapter;

import android.content.Context;

import com.syvorio.wowsearch.R;

/**
 * Videos or pictures on the device that match the search: thumbnail and title per cell, the
 * thumbnail placeholder for a video without a thumbnail. Taps are handled by the search page's
 * grid, which plays the video or opens the picture.
 */
public class NativeVideoOrPicAdapter extends SearchNativeResultsAdapter {

    public NativeVideoOrPicAdapter(Context context) {
        super(context);
    }

    /**
     * Replaces the app icon default, so a video or picture without a thumbnail shows the thumbnail
     * placeholder.
     */
    @Override
    protected int getDefaultIcon() {
        return R.drawable.thumb_placeholder;
    }
}
