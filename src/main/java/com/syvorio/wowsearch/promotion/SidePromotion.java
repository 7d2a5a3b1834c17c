/*
 * Builds the side promotion strip. For each PromotionInfoItem it inflates an ImageView, sizes it,
 * loads the image from the item's URL, and attaches a PromotionListener that carries the item and
 * its index. The layout passed in is reused and cleared when there is data; if none is passed, a
 * new one is inflated through the proxy.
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
import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;
import com.syvorio.wowsearch.data.PromotionInfoItem;
import com.syvorio.wowsearch.utils.Helper;

import java.util.List;

public class SidePromotion {
	private static final String TAG = "wowSearch:SidePromotion";
	
	private WowSearchMain mWowSearchMain;
	private WowSearchMainProxy mProxy;
	
	public SidePromotion(WowSearchMain main, WowSearchMainProxy proxy) {
		mWowSearchMain = main;
		mProxy = proxy;
	}
	
	public View createSidePromotion(LinearLayout sidePromotionLayout,
			List<PromotionInfoItem> sidePromotionDataList) {
		
		LinearLayout adLayout = sidePromotionLayout;
		if (adLayout == null) {
			Log.d(TAG, "SidePromotionLayout is null");
			adLayout = inflateSidePromotion();
		}

		if (sidePromotionDataList == null) {
			Log.d(TAG, "mSidePromotionDataList is null");
		} else {
			Log.d(TAG, "mSidePromotionDataList is not null");
		}

		// With a null or empty list, the returned layout keeps any children it already had.
		if (sidePromotionDataList != null && sidePromotionDataList.size() > 0) {
			adLayout.removeAllViews();
			for (int i = 0; i < sidePromotionDataList.size(); i++) {
				PromotionInfoItem data = sidePromotionDataList.get(i);

				ImageView adView = inflateSidePromotionItem();
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						mWowSearchMain.getResources().getDimensionPixelSize(R.dimen.wowsearch_sidepromotion_item_width),
						mWowSearchMain.getResources().getDimensionPixelSize(R.dimen.wowsearch_sidepromotion_item_height));

				adView.setLayoutParams(lp);
				adView.setVisibility(View.VISIBLE);
				// An item whose image cannot be loaded gets no view, but the index i still counts
				// it. Click positions therefore follow the data list, not the visible order: if
				// items 0 and 2 are shown, the second view reports position 2.
				Drawable drawable = Helper.getDrawable(data.getImgUrl());
				if(drawable != null) {
					adView.setBackgroundDrawable(drawable);
					
					// Wraps the data item, with a null first argument, so the listener can read
					// its promotion and click action.
					PromotionThumbAdapterListItem item = new PromotionThumbAdapterListItem(null, data);
					
					adView.setOnClickListener(new PromotionListener(mWowSearchMain, mProxy, item, i));

					adLayout.addView(adView);
				}
				
			}
		}
		return adLayout;
	}
	
	private ImageView inflateSidePromotionItem() {
		return (ImageView)mProxy.inflate(R.layout.ads_item_img);
	}
	
	private LinearLayout inflateSidePromotion() {
		return (LinearLayout)mProxy.inflate(R.layout.ads_item_vertical);
	}
}
