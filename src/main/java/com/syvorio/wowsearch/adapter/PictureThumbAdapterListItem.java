package com.syvorio.wowsearch.adapter;

import android.graphics.drawable.Drawable;

import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.utils.Helper;

/**
 * Item for one part of a picture album or video: its thumbnail is the part's own thumb, not the
 * wrapped ListItem's thumbnail link.
 */
public class PictureThumbAdapterListItem extends ThumbAdapterListItem {
    /**
     * May be null. Then the item has no thumbnail url, and updateThumbnail keeps whatever icon it
     * has.
     */
    SourcesPartItem mSourcesPartItem = null;

    public PictureThumbAdapterListItem(ListItem item, SourcesPartItem sourcesPartItem) {
        super(item);
        mSourcesPartItem = sourcesPartItem;
    }

    public SourcesPartItem getSourcesPartItem() {
        return mSourcesPartItem;
    }

    @Override
    public String getThumbnailUrl() {
        // Null without a part, even when the wrapped ListItem has a thumbnail link.
        return (null != mSourcesPartItem) ? mSourcesPartItem.getThumb() : null;
    }

    @Override
    public void updateThumbnail() {
        if (mSourcesPartItem != null) {
            // Same key scheme as the parent: thumb URL plus the size suffix; a failed load keeps
            // the old icon.
            Drawable draw = Helper.getDrawable(mSourcesPartItem.getThumb() + thumbSize);
            if (draw != null)
                icon = draw;
        }
    }
}
