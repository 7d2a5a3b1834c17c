package com.syvorio.wowsearch.adapter;

import android.content.Context;

/**
 * Picture search results: the same rows as the video results, keyword highlighted, without the
 * part count that only videos have.
 */
public class SearchResultsPhotoAdapter extends SearchResultsVideoAdapter {

    public SearchResultsPhotoAdapter(Context context) {
        super(context);
    }

    /**
     * Null for every item, since pictures have no part count.
     */
    @Override
    protected String getMaxmask(ThumbAdapterListItem item) {
        return null;
    }
}
