/*
 * Builds a row of banner images from a list of image URLs and returns the layout holding them. It
 * reuses the caller's layout or inflates a new one. Each URL becomes an ImageView sized from
 * dimension resources, and it is added only when Helper.getDrawable yields a drawable for it. No
 * click handling is attached.
 */
package com.syvorio.wowsearch.promotion;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.utils.Helper;

import java.util.List;

public class PublicityBoard {

	private static final String TAG = "wowSearch:PublicityBoard";
	private WowSearchMainProxy mProxy;
	
	/**
	 * The main activity argument is not kept; resources and inflation both go through the proxy.
	 */
	public PublicityBoard(WowSearchMain main, WowSearchMainProxy proxy) {
		mProxy = proxy;
	}
	
	public View createPublicityBoard(LinearLayout publicityBoardLayout, List<String> urlList) {
		LinearLayout adLayout = publicityBoardLayout;
		if (null == adLayout) {
			adLayout = inflatePublicityBoard();
		}
		
		if (null == urlList) {
			Log.d(TAG, "mUrlList is null");
		} else {
			Log.d(TAG, "mUrlList is not null");
		}
		
		// A null or empty list leaves the layout's existing children in place, so an earlier board
		// stays visible. Only a non-empty list clears the layout first.
		if (null != urlList && urlList.size() > 0) {
			adLayout.removeAllViews();
			for (int i = 0; i < urlList.size(); i++) {
				String imgUrl = urlList.get(i);
				ImageView adView = inflatePublicityBoardItem();
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						mProxy.getResources().getDimensionPixelSize(R.dimen.wowsearch_publicity_board_item_width),
						mProxy.getResources().getDimensionPixelSize(R.dimen.wowsearch_publicity_board_item_height));
		
				adView.setLayoutParams(lp);
				adView.setVisibility(View.VISIBLE);
				Drawable drawable = Helper.getDrawable(imgUrl);
				// A URL with no drawable is skipped, so three URLs with one failing give a board
				// of two images.
				if(drawable != null) {
					adView.setBackgroundDrawable(drawable);
					adLayout.addView(adView);
				}
			} 
		}
		
		return adLayout;
	} 
	
	private LinearLayout inflatePublicityBoard() {
		Log.d(TAG, "inflatePublicityBoard");
		return (LinearLayout)mProxy.inflate(R.layout.adbord_item_vertical);
	}
	
	private ImageView inflatePublicityBoardItem() {
		Log.d(TAG, "inflatePublicityBoardItem");
		return (ImageView)mProxy.inflate(R.layout.adbord_item_img);
	}

}
