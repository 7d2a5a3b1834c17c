/*
 * Wraps a ListItem for thumbnail lists, adding a loaded icon, a size suffix for the image request
 * and a download flag. updateThumbnail fetches a drawable from the item's thumb link followed by
 * the size suffix, and the adapters read icon and downloadFlag directly when binding rows.
 */
package com.syvorio.wowsearch.adapter;

import android.graphics.drawable.Drawable;

import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.utils.Helper;

public class ThumbAdapterListItem implements ThumbnailListItem {
    ListItem item = null;
    Drawable icon = null;
    String thumbSize;
    /**
     * -1 matches no case in SoftOrGameAdapter's switch, so a new item shows the install button.
     */
    int downloadFlag = -1;

    public int getDownloadFlag() {
        return downloadFlag;
    }

    public void setDownloadFlag(int flag) {
        downloadFlag = flag;
    }

    public ListItem getItem() {
        return item;
    }

    public Drawable getIcon() {
        return icon;
    }

    public ThumbAdapterListItem(ListItem item) {
        this.item = item;
    }

    @Override
    public String getThumbnailUrl() {
        return (null!=item)?item.getThumbLink():null;
    }

    @Override
    public void updateThumbnail() {
        if (item != null) {
            Drawable draw = Helper.getDrawable(item.getThumbLink() + thumbSize);
            // A failed fetch leaves any earlier icon in place.
            if (draw != null)
                icon = draw;
        }
    }

    @Override
    public String getCategory() {
        return (null!=item)?item.getType():null;
    }

    @Override
    public String getId() {
        return (null!=item)?item.getId():null;
    }

    @Override
    public String getThumbSize() {
        return thumbSize;
    }

    public void setThumbSize(int width, int height) {
        // A 120 by 90 request gives "120x90", which updateThumbnail appends directly to the thumb
        // link.
        thumbSize = width + "x" + height;
    }
}
