/*
 * Supplies the gallery with one MultiTouchView per ImageData and gives each a new MyBitmapHolder,
 * which starts loading the full image and reports back through a static Handler that shows or
 * hides the loading view and an error toast. The handler, toasts and pinned first view are static,
 * so each new adapter replaces them for all holders. getView also records the current position in
 * ImageGalleryStatus, and finish() clears the pinned view.
 */
package com.syvorio.wowsearch.widget.image;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.syvorio.wowsearch.ImageGalleryActivity;
import com.syvorio.wowsearch.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
    private static final String TAG = "wowSearch:ImageAdapter";

    private ImageGalleryActivity mContext = null;

    private static ProgressDialog sProgressDialog = null;
    private ArrayList<ImageData> mImageDatas = null;
    private BitmapDrawable mDefaultDrawable;
    private static MultiTouchView sFirstView = null;
    private View mLoadingView = null;
    private static Toast sErrorToast = null;
    private static Toast sNetworkToast = null;

    public static final int MSG_LOAD_FULL_IMAGE_FINISHED = 0;
    public static final int MSG_LOADING = 1;
    public static final int MSG_ERROR = 2;
    public static final int MSG_ERROR_WITHOUT_TOAST = 3;
    private static Handler sHandler = null;

    public ImageAdapter(ImageGalleryActivity context,
            ArrayList<ImageData> imageDatas) {
        // Created without a Looper argument, so it binds to the constructing thread's Looper; the
        // adapter must be built on the UI thread for these messages to touch views. Senders put
        // the image position in arg1.
        sHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any exception while updating the views is logged and does not propagate out of
                // handleMessage.
                try {
                    int position = msg.arg1;
                    Log.d(TAG, "position = " + position
                            + ",current position = "
                            + ImageGalleryStatus.getCurrentPosition());

                    switch (msg.what) {
                    case MSG_LOAD_FULL_IMAGE_FINISHED:
                        sErrorToast.cancel();
                        mLoadingView.setVisibility(View.GONE);
                        break;

                    case MSG_LOADING:
                        sErrorToast.cancel();
                        mLoadingView.setVisibility(View.VISIBLE);
                        break;

                    case MSG_ERROR:
                        String errorMessage = (String) msg.obj;
                        Log.e(TAG, "error message: " + errorMessage);
                        // only show error toast if the loading image equals the
                        // current selected image
                        if (position == ImageGalleryStatus.getCurrentPosition()) {
                            mLoadingView.setVisibility(View.GONE);
                            sErrorToast.cancel();
                            // A null or empty message falls back to the generic error string.
                            if (errorMessage != null
                                    && errorMessage.length() > 0) {
                                sErrorToast.setText(errorMessage);
                            } else {
                                sErrorToast
                                        .setText(R.string.image_gallery_error);
                            }
                            sErrorToast.show();
                        }
                        break;
                    case MSG_ERROR_WITHOUT_TOAST:
                        errorMessage = (String) msg.obj;
                        Log.e(TAG, "error message: " + errorMessage);
                        break;
                    }

                } catch (Exception ex) {
                    Log.e(TAG, Log.getStackTraceString(ex));
                }
            };
        };
        mContext = context;
        mImageDatas = imageDatas;
        sProgressDialog = new ProgressDialog(mContext);
        sProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mLoadingView = mContext.findViewById(R.id.image_loading);
        sErrorToast = Toast.makeText(mContext, R.string.image_gallery_error,
                Toast.LENGTH_SHORT);
        sNetworkToast = Toast.makeText(mContext, R.string.network_error,
                Toast.LENGTH_SHORT);
        initThumbs();
    }

    private void initThumbs() {
        // The placeholder is decoded once and only when there is at least one image; with an empty
        // list it stays null, and getView is not called when getCount is 0.
        if (mImageDatas != null && mImageDatas.size() > 0) {
            if (null == mDefaultDrawable) {
                InputStream is = mContext.getResources().openRawResource(
                        R.drawable.bg_gallery_first);
                // BitmapDrawable(InputStream) decodes the stream in its constructor, so the stream
                // can be closed right after.
                mDefaultDrawable = new BitmapDrawable(is);
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mImageDatas != null ? mImageDatas.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is assumed to be a MultiTouchView; when null a new one is created.
        MultiTouchView mtv = (MultiTouchView) convertView;
        if (null == mtv) {
            mtv = new MultiTouchView(mContext);
            Log.d(TAG, "new MultiTouchView(mContext) " + mtv);
        }
        // 启动位置的view始终复用同一个MultiTouchView
        if (ImageGalleryStatus.isLaunchedStatus()) {
            // While launch status is set, the launch position is pinned to one view: the first
            // call stores it, later calls return it instead of convertView. E.g. launched at 5,
            // the first getView(5) stores view A and every later getView(5) returns A.
            if (ImageGalleryStatus.getLaunchedPosition() == position) {
                if (sFirstView == null) {
                    Log.d(TAG, "init first view");
                    sFirstView = mtv;
                } else {
                    Log.d(TAG, "first view set mtv");
                    mtv = sFirstView;
                }
            }
        }

        // A fresh holder every call, attached to the view before its load starts, so results for
        // this position reach this view.
        MyBitmapHolder thumb = new MyBitmapHolder(mContext, mDefaultDrawable,
                position, sHandler, mImageDatas);
        mtv.initBitmapHolder(thumb);
        thumb.beginAsyncGetFullBitmap(0, position);

        // This check must come before setCurrentPosition below; e.g. with current 2, getView(3)
        // sets the changed flag, then current becomes 3.
        if (position != ImageGalleryStatus.getCurrentPosition()) {
            // 图片切换后，是否正在加载全图的标志终止
            ImageGalleryStatus.setIsPositionChanged(true);
        }
        ImageGalleryStatus.setCurrentPosition(position);
        return mtv;
    }

    /**
     * Drops the static pinned view so the next launch pins a fresh one instead of the previous
     * session's view.
     */
    public static void finish() {
        sFirstView = null;
    }
}
