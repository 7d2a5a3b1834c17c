package com.syvorio.wowsearch.adapter;

import android.graphics.drawable.Drawable;

import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.PromotionInfoItem;
import com.syvorio.wowsearch.utils.Helper;

/**
 * Item whose thumbnail is the promotion's image, not the wrapped ListItem's thumbnail link.
 */
public class PromotionThumbAdapterListItem extends ThumbAdapterListItem {
    /**
     * May be null. Then getThumbnailUrl is null, and updateThumbnail keeps the current icon.
     */
    PromotionInfoItem mPromotion = null;

    public PromotionThumbAdapterListItem(ListItem item, PromotionInfoItem promotion) {
        super(item);
        mPromotion = promotion;
    }

    public PromotionInfoItem getPromotion() {
        return mPromotion;
    }

    @Override
    public String getThumbnailUrl() {
        // The wrapped ListItem's own thumbnail link is never used here.
        return (null != mPromotion) ? mPromotion.getImgUrl() : null;
    }

    @Override
    public void updateThumbnail() {
        if (mPromotion != null) {
            // Same key scheme as the parent: image URL plus the size suffix; a failed load keeps
            // the old icon.
            Drawable draw = Helper.getDrawable(mPromotion.getImgUrl() + thumbSize);
            if (draw != null)
                icon = draw;
        }
    }
}
