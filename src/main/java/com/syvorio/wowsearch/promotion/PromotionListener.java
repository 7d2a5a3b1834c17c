/*
 * Handles a tap on one promotion thumbnail. It reads the promotion's type and click action and
 * records the click through DralaLix. It then either opens the link URL in an external activity or
 * builds a detail or topic URI and hands it to the proxy's dispatchUri. The activity, proxy, item
 * and list position are fixed at construction, so one instance serves one thumbnail.
 */
package com.syvorio.wowsearch.promotion;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;
import com.syvorio.wowsearch.uri.impl.AppDetailUri;
import com.syvorio.wowsearch.uri.impl.PictureDetailUri;
import com.syvorio.wowsearch.uri.impl.TopicDetailUri;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.view.PictureDetailPageView;

public class PromotionListener implements View.OnClickListener{
	private static final String TAG = "wowSearch:" + PromotionListener.class.getSimpleName();
	
	/**
	 * Category ids passed as the fifth argument of dispatchUri, one for each kind of page this
	 * listener can open.
	 */
	public static final int CATEGORY_ID_SOFT = 0;
	public static final int CATEGORY_ID_GAME = 1;
	public static final int CATEGORY_ID_VIDEO = 2;
	public static final int CATEGORY_ID_PICTURE = 3;
	public static final int CATEGORY_ID_TOPIC = 4;
	
	private WowSearchMain mWowSearchMain = null;
	private WowSearchMainProxy mProxy;
	private PromotionThumbAdapterListItem mItem = null;
	private int mPosition = 0;
	
	/**
	 * Package-private. SidePromotion builds one per thumbnail and passes the loop index as
	 * position, so click reports can tell the items apart.
	 */
	PromotionListener(WowSearchMain main, WowSearchMainProxy proxy, PromotionThumbAdapterListItem item, int position){
		mWowSearchMain = main;
		mProxy = proxy;
		mItem = item;
		mPosition = position;
	}

	@Override
	public void onClick(View v) {
		String type = null;
		String url = null;
		String actionId = null;
		String actionType = null;
		// If the item, its promotion or its click action is missing, all four strings stay null.
		// None of the type branches below then match, and the tap only records the side click.
		if (null != mItem && null != mItem.getPromotion()
				&& null != mItem.getPromotion().getClickAction()){
			type = mItem.getPromotion().getType();
			url = mItem.getPromotion().getClickAction().getActionLinkUrl();
			actionId = mItem.getPromotion().getClickAction().getActionId();
			actionType = mItem.getPromotion().getClickAction().getActionType();
		}
		
		// Runs before the type checks, so the click is recorded even when the URL is empty or the
		// ids are missing.
		DralaLix.sidePromotionClick(mWowSearchMain, mItem, mPosition);
		
		if ("link".equals(type)){
			if (null == url || "".equals(url)){
				Log.d(TAG, "illegal url");
			}else{
				Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse(url));
		        // NEW_TASK lets the view intent start a new task. The ad click is reported only
		        // after startActivity returns without throwing.
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        mWowSearchMain.startActivity(intent);
		        DralaLix.adClick(mProxy.getContext(), mItem, mPosition);
			}
		}else if ("detail".equals(type)){
			// Every detail URI needs both the id and the action type. An action type other than
			// the four below is silently ignored.
			if (null == actionId || null == actionType){
				return;
			}
			if ("soft".equals(actionType)){
				AppDetailUri uri = new AppDetailUri(actionType, actionId);
				mProxy.dispatchUri(uri, 1, false,
						null, CATEGORY_ID_SOFT, -1);
			} else if ("game".equals(actionType)){
				AppDetailUri uri = new AppDetailUri(actionType, actionId);
				mProxy.dispatchUri(uri, 1, false,
						null, CATEGORY_ID_GAME, -1);
			} else if ("video".equals(actionType)){
				// The video detail URI takes a SubscribeItem rather than the raw pair, so the id
				// and type are wrapped as thumb id and thumb category.
				PictureDetailPageView.SubscribeItem subItem = new PictureDetailPageView.SubscribeItem();
				subItem.setThumbId(actionId);
				subItem.setThumbCategory(actionType);
				VideoDetailUri uri = new VideoDetailUri(subItem);
				mProxy.dispatchUri(uri, 1, false, 
						null, CATEGORY_ID_VIDEO, -1);
			} else if ("picture".equals(actionType)){
				PictureDetailUri uri = new PictureDetailUri(actionType, actionId);
				mProxy.dispatchUri(uri, 1, false, 
						null, CATEGORY_ID_PICTURE, -1);
			}
		}else if ("topic".equals(type)){
			if (null == actionId || null == actionType){
				return;
			}
			
			TopicDetailUri uri = new TopicDetailUri(actionType, actionId);
			mProxy.dispatchUri(uri, 1, false, null, 
					CATEGORY_ID_TOPIC, -1);
		}
	}
}
