package com.syvorio.wowsearch.adapter;

import android.content.Context;

import com.syvorio.wowsearch.WowSearchMainProxy;

/**
 * Picture grid of the picture list and of picture topics: the same thumbnail-and-name cells as the
 * video grid. Pictures carry no fresh flag, so no cell gets the fresh marker.
 */
public class PictureViewAdapter extends VideoViewAdapter {

    public PictureViewAdapter(Context context) {
        super(context);
    }

    public PictureViewAdapter(WowSearchMainProxy proxy) {
        super(proxy);
    }

    /**
     * Overridden rather than read from the item, because picture items carry no fresh flag.
     */
    @Override
    protected boolean isFresh(ThumbAdapterListItem tItem) {
        return false;
    }
}
