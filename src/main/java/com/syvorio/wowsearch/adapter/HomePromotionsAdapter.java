package com.syvorio.wowsearch.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvorio.wowsearch.R;

/**
 * Slide-flow adapter: each item is shown as its image alone, the placeholder until the image is
 * loaded.
 */
public class HomePromotionsAdapter extends ThumbUpdateAdapter<ThumbAdapterListItem> {
    static final String TAG = "HomePromotionsAdapter";

    public HomePromotionsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ImageView image;
            if (convertView == null) {
                image = (ImageView) LayoutInflater.from(getContext()).inflate(
                        R.layout.home_promotion_item, null);
            } else {
                image = (ImageView) convertView;
            }

            // updateThumbnail stores the drawable on the item, so later binds of the same item
            // skip the cache read.
            ThumbAdapterListItem item = getItem(position);
            // Missing images are read from the thumbnail cache while binding, then checked again
            // for the placeholder.
            if (item.getIcon() == null) {
                item.updateThumbnail();
            }
            if (item.getIcon() == null) {
                image.setImageResource(R.drawable.thumb_placeholder);
            } else {
                image.setImageDrawable(item.getIcon());
            }
            return image;
        } catch (Exception e) {
            // A failure while binding is logged, and null is returned in place of a view.
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }
}
