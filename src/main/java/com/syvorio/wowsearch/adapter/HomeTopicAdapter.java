package com.syvorio.wowsearch.adapter;

import android.content.Context;

/**
 * Related topics of a topic detail page in the slide flow, one topic image per item. The items are
 * TopicThumbAdapterListItems, so the image shown is the topic's own.
 */
public class HomeTopicAdapter extends HomePromotionsAdapter {

    /**
     * Binding is HomePromotionsAdapter's unchanged; only the item type differs.
     */
    public HomeTopicAdapter(Context context) {
        super(context);
    }
}
