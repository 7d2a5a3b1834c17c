package com.syvorio.wowsearch.adapter;

import android.content.Context;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.utils.DralaLix;

/**
 * App, soft or game widget of the home page: the software and game rows, whose install button is
 * reported as a home operation of that widget's category.
 */
public class HomeAppGameAdapter extends SoftOrGameAdapter {

    /**
     * The category passed with every home operation report; fixed when the adapter is made.
     */
    private String mCategory;

    public HomeAppGameAdapter(Context context, String category, WowSearchMainProxy proxy) {
        super(context, proxy);
        mCategory = category;
    }

    @Override
    protected void reportOperate(ThumbAdapterListItem item, int position) {
        // The row position goes into the report along with the category.
        DralaLix.homeOperate(getContext(), item, mCategory, position);
    }
}
