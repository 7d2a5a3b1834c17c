/*
 * Builds video list rows with the same recycled ViewHolder pattern, showing an icon and a name per
 * item. An item without an icon is asked to update its thumbnail once before drawing, and the
 * fresh marker comes from the LtVideoItem the item wraps. Any exception while building a row is
 * logged and the method returns null instead of a view.
 */
package com.syvorio.wowsearch.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.data.letou.LtVideoItem;
import com.syvorio.wowsearch.widget.HdImageView;

public class VideoViewAdapter extends ThumbUpdateAdapter<ThumbAdapterListItem> {
	
	public VideoViewAdapter(Context context) {
		super(context);
	}

	public VideoViewAdapter(WowSearchMainProxy ctx){
		super(ctx.getContext());
	}
	
	/**
	 * Minimum row height in pixels, 0 until setRowHeight is called.
	 */
	private int mRowHeight;
	@Override
	public void setRowHeight(int pixels) {
		mRowHeight = pixels;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						2130903128, null);

				holder.icon = (HdImageView) convertView.findViewById(2131624315);
				holder.name = (TextView) convertView.findViewById(2131624267);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The fresh check happens before the null check, so a null item throws here and the
			// outer catch returns null.
			ThumbAdapterListItem tItem = getItem(position);
			boolean fresh = isFresh(tItem);
			if(tItem != null){
				// Only one thumbnail update is tried; if the icon is still null afterwards, the
				// default image is shown.
				if(tItem.icon == null)
					tItem.updateThumbnail();
				
				if(tItem.icon == null){
					holder.icon.setImageResource(2130837720);
					// The marker is reset first on both branches so a recycled row never keeps
					// another item's marker.
					holder.icon.setHdResId(-1);
				}else{
					holder.icon.setImageDrawable(tItem.icon);
					holder.icon.setHdResId(-1);
					if(fresh)
						holder.icon.setHdResId(2130837678);
				}
				
				// Without a wrapped item the name is left untouched, so a recycled row keeps its
				// old text.
				if(tItem.item != null)
					holder.name.setText(tItem.item.getName());
			}
			
			convertView.setMinimumHeight(mRowHeight);
		}catch(Exception e){
			Log.e("ThumbUpdateAdapter",Log.getStackTraceString(e));
			convertView = null;
		}
		
		return convertView;
	}

	/**
	 * Whether the item gets the fresh marker; the items here are videos.
	 */
	protected boolean isFresh(ThumbAdapterListItem tItem) {
		// Assumes getItem() returns an LtVideoItem or null; a null wrapped item simply counts as
		// not fresh. Subclasses may override this to choose the marker differently.
		LtVideoItem ltItem = (LtVideoItem)tItem.getItem();
		return ltItem != null && ltItem.getFresh();
	}

	static class ViewHolder{
		HdImageView icon;
		TextView name;
	}
}
