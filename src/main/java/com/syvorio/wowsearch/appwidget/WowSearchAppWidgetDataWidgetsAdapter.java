/*
 * Builds app-widget rows for content items whose kind is chosen by setType before getRemoteViews
 * is called. The types "soft", "game" and "app" produce an app-style row with name, category text
 * and a star image derived from the rating, while "picture" and "video" produce a photo-style row
 * showing only the name. Each recognised type attaches a click that starts WowSearchMain with a
 * detail-screen name, the item id and category ids; any other type gives a row with an image and
 * name but no click action. Thumbnails are loaded on demand, scaled to integer-resource sizes that
 * differ between app and media rows, and replaced by a default image when unavailable.
 */
package com.syvorio.wowsearch.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.RemoteViews;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.data.ListItem;

public class WowSearchAppWidgetDataWidgetsAdapter extends WowSearchAppWidgetThumbUpdateAdapter<ThumbAdapterListItem> {
    static final String TAG="WowSearchAppWidgetDataWidgetsAdapter";

    private String mName;
    /**
     * Selects the layout, click target, thumbnail size and text fields in getRemoteViews; null
     * behaves like an unrecognised type.
     */
    private String mType;
    
    /**
     * Five star images indexed by rating minus one, clamped to 0..4 before use.
     */
    private static final int[] STAR_RES_IDS = new int[]{
	    2130837544, 
	    2130837546, 
	    2130837545, 
	    2130837541, 
	    2130837540
    };
    
    
    public WowSearchAppWidgetDataWidgetsAdapter(Context c) {
        super(c);
    }
    
    
    /**
     * Returns null when the position is out of range or the item is null.
     */
    public RemoteViews getRemoteViews(int position) {
        Log.d(TAG, "getRemoteViews position["+position+"]");
        int count = getCount();
        if ((position > -1) && (position < count)) {
            ThumbAdapterListItem item = getItem(position);
            if (item != null) {
                String category = item.getCategory();
                String id = item.getId();
                
                RemoteViews remoteViews = null;
                // The three app-like types share one layout; "app" is handled exactly like "soft".
                if("soft".equals(mType)||"game".equals(mType)||"app".equals(mType)){
                    remoteViews = new RemoteViews(getContext().getPackageName(), 2130903041);           
                    remoteViews.setInt(R.id.photo_data_item,"setBackgroundResource",2130837531);
                    Intent intent = new Intent(getContext(),WowSearchMain.class);
                    // A unique nanoTime action keeps each row's PendingIntent distinct, since
                    // extras do not take part in PendingIntent matching and every row uses request
                    // code 0.
                    intent.setAction(System.nanoTime()+"");
                    if("game".equals(mType)){
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_URI", "game_detail");
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_FIRST_CATEGORY_ID", "1");
                    }else{
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_URI", "soft_detail");
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_FIRST_CATEGORY_ID", "0");
                    }
                    intent.putExtra("com.syvorio.wowsearch.EXTRA_ID", id);
                    // EXTRA_TYPE carries the item's own category here, not mType.
                    intent.putExtra("com.syvorio.wowsearch.EXTRA_TYPE", category);
                    ListItem middleTitem = item.getItem();
                    if(middleTitem != null)
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_SECOND_CATEGORY_ID", middleTitem.getId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pi=PendingIntent.getActivity(getContext(), 0, intent, 0);
                    remoteViews.setOnClickPendingIntent(R.id.photo_data_item, pi);
                }else{              
                    // Picture and video share this layout and differ only in background, detail
                    // screen and first category id ("3" versus "2").
                    remoteViews = new RemoteViews(getContext().getPackageName(), 2130903050);        
                    if("picture".equals(mType)){
                        remoteViews.setInt(R.id.photo_data_item,"setBackgroundResource",2130837700);
                        Intent intent = new Intent(getContext(),WowSearchMain.class);
                        intent.setAction(System.nanoTime()+"");
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_URI", "picture_detail");
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_ID", id);
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_TYPE", category);
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_FIRST_CATEGORY_ID", "3");
                        ListItem middleTitem = item.getItem();
                        if(middleTitem != null)
                            intent.putExtra("com.syvorio.wowsearch.EXTRA_SECOND_CATEGORY_ID", middleTitem.getId());
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pi=PendingIntent.getActivity(getContext(), 0, intent, 0);
                        remoteViews.setOnClickPendingIntent(R.id.photo_data_item, pi);
                    }else if("video".equals(mType)){
                        remoteViews.setInt(R.id.photo_data_item,"setBackgroundResource",2130837703);
                        Intent intent = new Intent(getContext(),WowSearchMain.class);
                        intent.setAction(System.nanoTime()+"");
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_URI", "video_detail");
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_ID", id);
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_TYPE", category);
                        intent.putExtra("com.syvorio.wowsearch.EXTRA_FIRST_CATEGORY_ID", "2");
                        ListItem middleTitem = item.getItem();
                        if(middleTitem != null)
                            intent.putExtra("com.syvorio.wowsearch.EXTRA_SECOND_CATEGORY_ID", middleTitem.getId());
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pi=PendingIntent.getActivity(getContext(), 0, intent, 0);
                        remoteViews.setOnClickPendingIntent(R.id.photo_data_item, pi);
                    }
                }
                
                Drawable drawable=item.getIcon();
                
                if(drawable == null){
                    item.updateThumbnail();
                    drawable=item.getIcon();
                }
                Log.d(TAG,"widgets image["+drawable+"]");
                if(drawable!= null && (drawable instanceof BitmapDrawable)){
                    BitmapDrawable bdrawable=(BitmapDrawable)drawable;
                    Bitmap bitmap=bdrawable.getBitmap();
                    
                    if(bitmap != null){
                        int scaleWidth;
                        int scaleHeight;
                        
                        // App rows use one pair of integer resources for the target size; media
                        // rows use the same pair as the topics adapter.
                        if("soft".equals(mType)||"game".equals(mType)||"app".equals(mType)){
                            scaleWidth= getContext().getResources().getInteger(2131165198);
                            scaleHeight= getContext().getResources().getInteger(2131165199);
                        }else{
                            scaleWidth= getContext().getResources().getInteger(2131165196);
                            scaleHeight= getContext().getResources().getInteger(2131165197);
                        }
                        Log.d(TAG, "bitmap is not null,width:"+bitmap.getWidth()+",height:"+bitmap.getHeight()+",scale["+scaleWidth+","+scaleHeight+"]");
                        remoteViews.setImageViewBitmap(R.id.photo_data_item, scaleImage(bitmap, scaleWidth, scaleHeight));
                    }else{
                        Log.d(TAG, "widgets bitmap is null");
                        remoteViews.setImageViewResource(R.id.photo_data_item, 2130837720);

                    }
                }else{
                    remoteViews.setImageViewResource(R.id.photo_data_item, 2130837720);
                }
                
                // Picture and video items only show their name
                if(!("soft".equals(mType)||"game".equals(mType)||"app".equals(mType))){
                    ListItem middleTitem = item.getItem();
                    // Unrecognised types also reach this path; a missing inner item or a null name
                    // both show empty text.
                    String name = middleTitem != null ? middleTitem.getName() : "";
                    remoteViews.setTextViewText(R.id.main_name, name == null ? "" : name);
                    return remoteViews;
                }
                
                // Defaults used when there is no inner item: empty name and category, and star
                // index 0 with no decrement.
                String text = "";
                int star = 0;
                String logical_size = "";
                ListItem middleTitem =item.getItem();
                if(middleTitem != null){
                    text = middleTitem.getName();
                    logical_size = middleTitem.getCategory();
                    star = middleTitem.getRating();
                    // The rating is treated as 1-based, so subtracting one gives the array index:
                    // a rating of 5 becomes index 4.
                    star --;
                }
                
                if(text == null)
                    text = "";
                if(logical_size == null)
                    logical_size = "";
                
                // Clamps the index into the array: a rating of 0 gives -1 and becomes 0, and a
                // rating of 7 gives 6 and becomes 4.
                star=Math.max(0, Math.min(star, STAR_RES_IDS.length - 1));
                remoteViews.setTextViewText(R.id.main_name, text);
                remoteViews.setTextViewText(R.id.category, logical_size);
                remoteViews.setImageViewResource(R.id.main_star, STAR_RES_IDS[star]);

               
                return remoteViews;
            }else{
                Log.d(TAG, "widgets item is null");
            }
        }
        return null;
    }
    

    public String getType() {
        return mType;
    }

    /**
     * Affects only rows built after the call; rows already handed out keep their layout and click
     * target.
     */
    public void setType(String type) {
        this.mType = type;
    } 
    
    public void setName(String name){
        this.mName = name;
    }
    
    /**
     * Same per-axis stretch as in the topics adapter: a 64x48 bitmap scaled to 96x96 uses factors
     * 1.5 and 2.0, so the aspect ratio is not kept.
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
