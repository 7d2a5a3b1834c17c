package com.syvorio.wowsearch.adapter;

import android.content.Context;

/**
 * Parts of a picture album on its detail page: PictureThumbAdapterListItems shown in the same
 * thumbnail-and-name cells as the parts of a video.
 */
public class PictureDetailAdapter extends VideoListAdapter {

    /**
     * Cells are VideoListAdapter's unchanged; only the items differ.
     */
    public PictureDetailAdapter(Context context) {
        super(context);
    }
}
