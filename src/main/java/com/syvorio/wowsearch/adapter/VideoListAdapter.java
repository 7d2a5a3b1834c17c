/*
 * Builds list rows that each show an item's icon and name. When the item's sources part is fresh,
 * a marker drawable is also set through setHdResId. Rows are recycled through a ViewHolder kept in
 * the view's tag, and each row's minimum height comes from setRowHeight.
 */
package com.syvorio.wowsearch.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.widget.HdImageView;

public class VideoListAdapter extends ThumbUpdateAdapter<ThumbAdapterListItem> {
	static final String TAG = "VideoListAdapter";

	/**
	 * Minimum height in pixels applied to every returned row; it stays 0 until setRowHeight is
	 * called.
	 */
	private int mRowHeight;

	@Override
	public void setRowHeight(int pixels) {
		mRowHeight = pixels;
	}
	
	public VideoListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View digitalView, ViewGroup parent) {
		try {
			ViewHolder holder;
			// A new row is inflated once and its child views are cached in the tag, so recycled
			// rows skip findViewById.
			if (digitalView == null) {
				holder = new ViewHolder();
				digitalView = LayoutInflater.from(getContext()).inflate(
						2130903126, null);

				holder.mVideoIcon = (HdImageView) digitalView
						.findViewById(2131623996);
				holder.mVideoName = (TextView) digitalView
						.findViewById(2131623997);

				digitalView.setTag(holder);
			} else {
				holder = (ViewHolder) digitalView.getTag();
			}

			// Items are expected to be PictureThumbAdapterListItem, which carries the
			// SourcesPartItem used for both the fresh check and the name.
			PictureThumbAdapterListItem item = (PictureThumbAdapterListItem)getItem(position);
			SourcesPartItem sItem = item.getSourcesPartItem();
			if (item.icon == null) {
				holder.mVideoIcon.setImageResource(2130837720);
				// The marker is reset on both branches because a recycled row may still hold the
				// previous item's marker.
				holder.mVideoIcon.setHdResId(-1);
			} else {
				holder.mVideoIcon.setImageDrawable(item.icon);
				holder.mVideoIcon.setHdResId(-1);
				if (sItem != null && sItem.getFresh()) {
                    holder.mVideoIcon.setHdResId(2130837678);
                }
			}

			// A failing name lookup, such as a null SourcesPartItem, is only logged, and the row
			// is still returned with its icon and height set.
			try{
				holder.mVideoName.setText(item.getSourcesPartItem().getName());
			}catch(Exception e){
				Log.d(TAG,Log.getStackTraceString(e));
			}
			
			
			
			digitalView.setMinimumHeight(mRowHeight);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, Log.getStackTraceString(e));
		}

		return digitalView;
	}

	static class ViewHolder {
		HdImageView mVideoIcon;

		TextView mVideoName;
	}
}
