package com.syvorio.wowsearch.adapter;

import android.content.Context;

/**
 * Base of the search result adapters: it keeps the searched keyword for the rows to highlight.
 */
public abstract class SearchResultsAdapter extends ThumbUpdateAdapter<ThumbAdapterListItem> {

    /**
     * Null until setKeyword is called; subclass rows read it to highlight matches.
     */
    protected String mKeyword;

    public SearchResultsAdapter(Context context) {
        super(context);
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }
}
