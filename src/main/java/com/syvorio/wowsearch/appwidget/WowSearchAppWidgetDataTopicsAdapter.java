/*
 * Builds one app-widget row for the promotion at a given position, returning a RemoteViews whose
 * image view gets a click action, a scaled thumbnail and the promotion name. The click target
 * depends on the promotion's type: "link" opens its URL in a viewer activity, while "detail" and
 * "topic" start WowSearchMain with extras naming a detail screen, the action id and type, and
 * category ids. Items and their count come from the inherited thumbnail adapter through getItem
 * and getCount. A missing icon triggers a thumbnail update before the image is chosen. Positions
 * outside the list and null items yield null.
 */
package com.syvorio.wowsearch.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.PromotionInfoItem;

public class WowSearchAppWidgetDataTopicsAdapter extends WowSearchAppWidgetThumbUpdateAdapter<PromotionThumbAdapterListItem> {
    static final String TAG = "WowSearchAppWidgetDataTopicsAdapter";

    public WowSearchAppWidgetDataTopicsAdapter(Context c) {
        super(c);
    }

    /**
     * Returns null when position is negative, at or past getCount(), or the item is null;
     * otherwise it always returns a view, even when no click action could be built for it.
     */
    public RemoteViews getRemoteViews(int position) {
        RemoteViews remoteview = null;
        int count = getCount();
        if ((position > -1) && (position < count)) {
            PromotionThumbAdapterListItem item = getItem(position);
            if (item != null) {
                // The view is created before the click action is resolved, so each branch below
                // can attach its PendingIntent to the same image view.
                remoteview = new RemoteViews(getContext().getPackageName(), 2130903050);
                remoteview.setInt(R.id.photo_data_item,"setBackgroundResource",2130837702);
                
                String actionType = null;
                String actionId = null;
                String actionUrl = null;
                String type = null;
                // All four action fields stay null unless both the promotion and its click action
                // exist; a null type then matches no branch and the row gets no click handler.
                if(item != null && item.getPromotion() != null && item.getPromotion().getClickAction() != null){
                	type = item.getPromotion().getType();
                	actionUrl = item.getPromotion().getClickAction().getActionLinkUrl();
                	actionId = item.getPromotion().getClickAction().getActionId();
                	actionType = item.getPromotion().getClickAction().getActionType();
                }

				if ("link".equals(type) ){
					// A null or empty URL only logs and attaches no click handler.
					if(actionUrl != null && !"".equals(actionUrl)){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri content_url = Uri.parse(actionUrl);
						intent.setData(content_url);
						// NEW_TASK lets the viewer activity start from a widget click, which has
						// no existing activity task to join.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PendingIntent pi = PendingIntent.getActivity(getContext(), 0, intent, 0);
						remoteview.setOnClickPendingIntent(R.id.photo_data_item, pi);
					}else{
						Log.d(TAG, "illegal url");
					}
				}else if ("detail".equals(type)){
					// Both id and type are required, and an actionType other than the four handled
					// below leaves the row without a click action.
					if(actionId != null && actionType != null){
						if ("soft".equals(actionType)){
							Intent intent = new Intent(getContext(),WowSearchMain.class);
							// PendingIntent matching compares action, data, component and
							// categories but not extras. With request code 0 and flags 0, rows
							// with identical intents would share the first row's extras, so a
							// unique action from nanoTime keeps each row's PendingIntent distinct.
							intent.setAction(""+System.nanoTime());
							intent.putExtra("com.syvorio.wowsearch.EXTRA_URI", "soft_detail");
							intent.putExtra("com.syvorio.wowsearch.EXTRA_ID", actionId);
							intent.putExtra("com.syvorio.wowsearch.EXTRA_TYPE", actionType);
							// First category ids per detail kind: soft "0", game "1", video "2",
							// picture "3", and topic "4" further below.
							intent.putExtra("com.syvorio.wowsearch.EXTRA_FIRST_CATEGORY_ID", "0");
							// The second category id is added only when the promotion item wraps
							// an inner ListItem; otherwise the extra is absent.
							ListItem middleTitem = item.getItem();
							if(middleTitem != null)
								intent.putExtra("com.syvorio.wowsearch.EXTRA_SECOND_CATEGORY_ID", middleTitem.getId());
							// SINGLE_TOP reuses a WowSearchMain already on top of its task instead
							// of stacking another copy.
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							PendingIntent pi=PendingIntent.getActivity(getContext(), 0, intent, 0);
							remoteview.setOnClickPendingIntent(R.id.photo_data_item, pi);
						}else if ( "game".equals(actionType)){
							Intent intent = new Intent(getContext(),WowSearchMain.class);
							intent.setAction(""+System.nanoTime());
							intent.putExtra("com.syvorio.wowsearch.EXTRA_URI", "game_detail");
							intent.putExtra("com.syvorio.wowsearch.EXTRA_ID", actionId);
							intent.putExtra("com.syvorio.wowsearch.EXTRA_TYPE", actionType);
							intent.putExtra("com.syvorio.wowsearch.EXTRA_FIRST_CATEGORY_ID", "1");
							ListItem middleTitem = item.getItem();
							if(middleTitem != null)
								intent.putExtra("com.syvorio.wowsearch.EXTRA_SECOND_CATEGORY_ID", middleTitem.getId());
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							PendingIntent pi=PendingIntent.getActivity(getContext(), 0, intent, 0);
							remoteview.setOnClickPendingIntent(R.id.photo_data_item, pi);
						}else if ("video".equals(actionType)){
							Intent intent = new Intent(getContext(),WowSearchMain.class);
							intent.setAction(""+System.nanoTime());
							intent.putExtra("com.syvorio.wowsearch.EXTRA_URI", "video_detail");
							intent.putExtra("com.syvorio.wowsearch.EXTRA_ID", actionId);
							intent.putExtra("com.syvorio.wowsearch.EXTRA_TYPE", actionType);
							intent.putExtra("com.syvorio.wowsearch.EXTRA_FIRST_CATEGORY_ID", "2");
							ListItem middleTitem = item.getItem();
							if(middleTitem != null)
								intent.putExtra("com.syvorio.wowsearch.EXTRA_SECOND_CATEGORY_ID", middleTitem.getId());
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							PendingIntent pi=PendingIntent.getActivity(getContext(), 0, intent, 0);
							remoteview.setOnClickPendingIntent(R.id.photo_data_item, pi);
						}else if ("picture".equals(actionType)){
							Intent intent = new Intent(getContext(),WowSearchMain.class);
							intent.setAction(""+System.nanoTime());
							intent.putExtra("com.syvorio.wowsearch.EXTRA_URI", "picture_detail");
							intent.putExtra("com.syvorio.wowsearch.EXTRA_ID", actionId);
							intent.putExtra("com.syvorio.wowsearch.EXTRA_TYPE", actionType);
							intent.putExtra("com.syvorio.wowsearch.EXTRA_FIRST_CATEGORY_ID", "3");
							ListItem middleTitem = item.getItem();
							if(middleTitem != null)
								intent.putExtra("com.syvorio.wowsearch.EXTRA_SECOND_CATEGORY_ID", middleTitem.getId());
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							PendingIntent pi=PendingIntent.getActivity(getContext(), 0, intent, 0);
							remoteview.setOnClickPendingIntent(R.id.photo_data_item, pi);
						}
					}
				}else if ("topic".equals(type)){
					// Any non-null actionType is accepted here and passed through unchanged as
					// EXTRA_TYPE.
					if(actionId != null && actionType != null){
					Intent intent = new Intent(getContext(),WowSearchMain.class);
					intent.setAction(""+System.nanoTime());
					intent.putExtra("com.syvorio.wowsearch.EXTRA_URI", "topic_detail");
					intent.putExtra("com.syvorio.wowsearch.EXTRA_ID", actionId);
					intent.putExtra("com.syvorio.wowsearch.EXTRA_TYPE", actionType);
					intent.putExtra("com.syvorio.wowsearch.EXTRA_FIRST_CATEGORY_ID", "4");
					ListItem middleTitem = item.getItem();
					if(middleTitem != null)
						intent.putExtra("com.syvorio.wowsearch.EXTRA_SECOND_CATEGORY_ID", middleTitem.getId());
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent pi=PendingIntent.getActivity(getContext(), 0, intent, 0);
					remoteview.setOnClickPendingIntent(R.id.photo_data_item, pi);
					}
				}
               
                // The icon is loaded lazily: if null, updateThumbnail is asked to fill it and the
                // icon is read again, which may still return null.
                Drawable drawable=item.getIcon();
                if(drawable == null){
                    item.updateThumbnail();
                    drawable=item.getIcon();
                }
                Log.d(TAG,"topics image["+drawable+"]");
                // Only a BitmapDrawable can be scaled; null icons and other drawable kinds get the
                // default image below.
                if(drawable!= null && (drawable instanceof BitmapDrawable)){
                    BitmapDrawable bdrawable=(BitmapDrawable)drawable;
                    Bitmap bitmap=bdrawable.getBitmap();
                    
                    if(bitmap != null){
                        // The target size comes from two integer resources, the same pair the
                        // widgets adapter uses for picture and video rows.
                        int scaleWidth= getContext().getResources().getInteger(2131165196);
                        int scaleHeight= getContext().getResources().getInteger(2131165197);
                        
                        Log.d(TAG, "bitmap is not null,width:"+bitmap.getWidth()+",height:"+bitmap.getHeight()
                                +",scale["+scaleWidth+","+scaleHeight+"]");
                        remoteview.setImageViewBitmap(R.id.photo_data_item, scaleImage(bitmap, scaleWidth, scaleHeight));
                    }else{
                        Log.d(TAG, "bitmap is null");
                        remoteview.setImageViewResource(R.id.photo_data_item, 2130837720);
                    }
                }else{
                    remoteview.setImageViewResource(R.id.photo_data_item, 2130837720);
                }
                
                PromotionInfoItem promotionInfoItem=item.getPromotion();
                // A missing promotion or name sets empty text instead of leaving the text view
                // unset.
                if(promotionInfoItem != null && promotionInfoItem.getName() != null ){
                    remoteview.setTextViewText(R.id.main_name, promotionInfoItem.getName());
                }else{
                    remoteview.setTextViewText(R.id.main_name, "");
                }

            }
        }
        return remoteview;
    }
    
    /**
     * Stretches the bitmap to width by height with an independent factor per axis, so the aspect
     * ratio is not kept. For example, 200x100 scaled to 120x120 uses factors 0.6 and 1.2 and gives
     * 120x120. The last argument true turns on filtering when resampling, and a new bitmap is
     * returned.
     */
    private Bitmap scaleImage(Bitmap bitmap, float width, float height){
        int bitWidth = bitmap.getWidth();
         int bitHeight = bitmap.getHeight();
         Matrix matrix = new Matrix();
         matrix.setScale(width/bitWidth, height/bitHeight);
         Bitmap bitTmp = Bitmap.createBitmap( bitmap, 0, 0, bitWidth, bitHeight, matrix, true );
         return bitTmp;
    }
}
