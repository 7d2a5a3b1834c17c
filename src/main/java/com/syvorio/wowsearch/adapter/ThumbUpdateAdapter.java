/*
 * Base ArrayAdapter for thumbnail lists. Subclasses inherit a method that refreshes one item's
 * thumbnail and then redraws the list, a download entry point built on ResourceOperation, and an
 * empty row-height hook.
 */
package com.syvorio.wowsearch.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.local.ResourceOperation;

public class ThumbUpdateAdapter<E extends ThumbnailListItem> extends ArrayAdapter<E> {
    static final String TAG = "ThumbUpdateAdapter";

    protected int mRowsNum; // 每行数量
    
    public void setRowsNum(final int rows)
    {
        mRowsNum = rows;
    }

    public ThumbUpdateAdapter(Context context) {
        // Resource id 0 is passed since subclasses override getView and inflate their own layouts.
        super(context,0);
        // With this set, add, remove and clear call notifyDataSetChanged themselves.
        setNotifyOnChange(true);
    }

    public ThumbUpdateAdapter(Context context,String forAppWidget) {
        super(context,0);
        setNotifyOnChange(true);
    }

    /**
     * Any exception from getItem or the fetch is printed, and notifyDataSetChanged still runs so
     * the list redraws either way.
     */
    public void updateAdapterThumbnail(int position) {
    	try{
	        ThumbnailListItem item = (ThumbnailListItem) getItem(position);
	        item.updateThumbnail();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        notifyDataSetChanged();
    }
    /**
     * Synchronized on the adapter, so concurrent calls run one at a time; each call builds a new
     * ResourceOperation.
     */
    protected synchronized void onDownloadClick(final ThumbAdapterListItem item, final WowSearchMainProxy proxy) {
    	ResourceOperation ro = new ResourceOperation(getContext(), proxy);
    	ro.resourceDownload(item, getContext());
    }

    /**
     * Empty here; SoftOrGameAdapter overrides it to store a height.
     */
    public void setRowHeight(int rowHeight) {
    }
}
