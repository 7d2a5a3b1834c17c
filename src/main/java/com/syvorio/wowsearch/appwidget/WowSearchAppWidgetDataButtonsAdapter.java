/*
 * Holds the widget's tab buttons and turns each one into RemoteViews. The layout depends on
 * whether the button is last and whether its index equals the highlighted index. Clicking a button
 * broadcasts to the widget provider with that button's index. setData replaces the contents and
 * skips null buttons.
 */
package com.syvorio.wowsearch.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.RemoteViews;

import java.util.List;

public class WowSearchAppWidgetDataButtonsAdapter extends ArrayAdapter<Button> {
	static final String TAG = "WowSearchAppWidgetDataButtonsAdapter";
	
	/**
	 * Compared against Button.getIndex(), not against the adapter position.
	 */
	private int mHlIndex;
	
	public WowSearchAppWidgetDataButtonsAdapter(Context context) {
		super(context, 0);
	}
	
	public void setHlIndex(int index){
		this.mHlIndex = index;
	}
	
	public RemoteViews getRemoteViews(int position){
		int count = getCount();
		RemoteViews rv = null;
		// Out-of-range positions return null.
		if(position > -1 && position < count){
			Button button = getItem(position);
			
			if(position == count - 1){
				// last button uses its own layouts
				if(button.getIndex() == mHlIndex){
					rv = new RemoteViews(getContext().getPackageName(),2130903043);
				}else{
					rv = new RemoteViews(getContext().getPackageName(),2130903045);
				}
			}else{
				if(button.getIndex() == mHlIndex){
					rv = new RemoteViews(getContext().getPackageName(),2130903042);
				}else{
					rv = new RemoteViews(getContext().getPackageName(),2130903044);
				}
			}
			
			if(rv != null){
				rv.setTextViewText(2131623943, button.getName());
				
				Intent intent = new Intent(getContext(),WowSearchAppWidgetProvider.class);
				// A unique action makes each Intent differ under filterEquals, so the
				// PendingIntents with request code 0 are not merged and each keeps its own index
				// extra.
				intent.setAction(""+System.nanoTime());
				intent.putExtra("com.syvorio.wowsearch.appwidget.EXTRA_HL_INDEX", button.getIndex());
				rv.setOnClickPendingIntent(2131623943, PendingIntent.getBroadcast(getContext(), 0, intent, 0));
			}
		}
		
		return rv;
	}
	
	public void setData(List<Button> buttons){
		clear();
		
		if(buttons != null){
			for(Button button : buttons){
				if(button != null)
					add(button);
			}
		}
	}
}
