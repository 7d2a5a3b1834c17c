package com.syvorio.wowsearch.adapter;

import android.content.Context;

import com.syvorio.wowsearch.WowSearchMainProxy;

/**
 * App and game search results: the software and game rows, with their install button.
 */
public class SearchResultsApplicationAdapter extends SoftOrGameAdapter {

    /**
     * Does not override reportOperate, so its reports go through SoftOrGameAdapter's own.
     */
    public SearchResultsApplicationAdapter(Context context, WowSearchMainProxy proxy) {
        super(context, proxy);
    }
}
