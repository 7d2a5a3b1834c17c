/*
 * Adapts ThumbUpdateAdapter for the app widget. notifyDataSetChanged only calls the registered
 * OnDataContentChangedListener, if one is set, instead of the base behaviour. setData rebuilds the
 * contents through clear and add.
 */
package com.syvorio.wowsearch.appwidget;

import android.content.Context;
import android.util.Log;

import com.syvorio.wowsearch.adapter.ThumbUpdateAdapter;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;

import java.util.List;

public abstract class WowSearchAppWidgetThumbUpdateAdapter<E extends ThumbnailListItem> extends ThumbUpdateAdapter<E> {

	static final String TAG = "WowSearchAppWidgetThumbUpdateAdapter";
	
	private WowSearchAppWidgetDataManager.OnDataContentChangedListener mOnDataContentChangedListener;
	
	public WowSearchAppWidgetThumbUpdateAdapter(Context context) {
		super(context, "");
	}
	
	public void setOnDataContentChangedListener(WowSearchAppWidgetDataManager.OnDataContentChangedListener listener) {
		mOnDataContentChangedListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		Log.d(TAG, "notifyDataSetChanged");
		// With no listener set, change notifications are dropped.
		if (mOnDataContentChangedListener != null) {
			mOnDataContentChangedListener.onDataContentChanged();
		}
	}

	/** Replaces the contents with the non-null items of data. */
	public void setData(List<E> data) {
		clear();
		// Null data leaves the adapter empty, because clear has already run.
		if (data == null) return;
		
		for (E e : data) {
			if (e == null) continue;
			add(e);
		}
			
	}
}
