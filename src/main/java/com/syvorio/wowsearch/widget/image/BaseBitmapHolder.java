/*
 * Base class for bitmap holders whose hooks (thumbnail preparation, asynchronous full-bitmap
 * loading, stopping background work) do nothing here, with orientation 0, so subclasses override
 * only what they need. Raw dimensions and the load listener are protected for subclasses to fill
 * and notify.
 */
package com.syvorio.wowsearch.widget.image;

import android.graphics.Bitmap;
import android.util.Log;

abstract public class BaseBitmapHolder {

    private static final String TAG = "BaseBitmapHolder";
    
    protected int mImageRawWidth; //表示图片的原始宽度
    protected int mImageRawHeight; //表示图片的原始高度

    protected OnLoadListener mListener;
    
    public void stopBackgroundTask(){
    };

    public interface OnLoadListener {
        void onFullBitmapLoadFinished(Bitmap full);
    }

    public void setOnLoadListener(OnLoadListener l){
        Log.d(TAG, "setOnLoadListener(OnLoadListener l),OnLoadListener  = " + l);
        mListener = l;
    }
    
    public void prepareThumbnail(RotateBitmap b) {
    };
    
    public int getOrientation() {
        return 0;
    }

    public int getRawWidth() {
        return mImageRawWidth;
    }

    public int getRawHeight() {
        return mImageRawHeight;
    }
    
    public void beginAsyncGetFullBitmap(int delay) {
    }
    
    public void beginAsyncGetFullBitmap(int delay, int position) {
    }

}
