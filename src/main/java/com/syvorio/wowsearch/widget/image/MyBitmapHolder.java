/*
 * Loads full-size gallery images on a background thread and keeps the decoded results in two
 * static slots, chosen by whether the position is even or odd. A holder starts from a thumbnail.
 * beginAsyncGetFullBitmap either reuses the slot's live bitmap or starts a LoadFullBitmapThread.
 * That thread finds a local file or downloads to a temp file, decodes it subsampled to the
 * screen's pixel area, stores it in the slot and reports through the shared Handler. The handler,
 * data list, position, slots and thread reference are static, so all holders share them, and each
 * new holder overwrites the handler, list and position.
 */
package com.syvorio.wowsearch.widget.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.ImageGalleryActivity;
import com.syvorio.wowsearch.network.HttpUtil;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.ImageDownloader;
import com.syvorio.wowsearch.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;

public class MyBitmapHolder extends BaseBitmapHolder {
    private static String TAG = "wowSearch:MyBitmapHolder";

    /**
     * Both fields stay -1 until run decodes a full bitmap, and then hold its decoded size.
     */
    private int mRawHeight = -1;
    private int mRawWidth = -1;
    private ImageGalleryActivity mContext = null;
    /**
     * The product of the screen width and height is the pixel budget that run passes to
     * ImageUtils.computeSampleSize.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    // 默认大小为屏幕的x倍
    private int SAMPLE_SIZE_RATE = 1;
    /**
     * The flag is per instance and is set by the worker thread itself; while it is true,
     * beginAsyncGetFullBitmap on this holder starts no new thread.
     */
    private boolean mIsLoading = false;

    /**
     * Static lock, so the check-and-replace of sCurrentThread is serialized across all holders.
     */
    private static Object sLock = new Object();
    private static Handler sHandler;
    private static ArrayList<ImageData> sImageDatas;

    /**
     * Static despite its prefix: each constructor overwrites it, so the one-argument
     * beginAsyncGetFullBitmap uses the position of the most recently built holder.
     */
    private static int mPosition;
    /**
     * Number of slots; position % BITMAP_CNT picks sImageBitmap_0 or sImageBitmap_1.
     */
    private static final int BITMAP_CNT = 2;
    private Bitmap mBitmap;
    private static Bitmap sImageBitmap_0;
    private static Bitmap sImageBitmap_1;

    private static LoadFullBitmapThread sCurrentThread = null;
    private static long sThreadId = -1;

    /**
     * Starts true and is refreshed only when a download is needed, so it stays true when a cached
     * temp file already exists.
     */
    private boolean mNetworkConnected = true;

    /**
     * 初始化缩略bitmap
     * 
     * @param activity
     * @param drawable
     * @param position
     * @param handler
     *            绘制图片的handler
     * @param datas
     *            图片集
     */
    public MyBitmapHolder(ImageGalleryActivity activity, BitmapDrawable drawable,
            int position, Handler handler, ArrayList<ImageData> datas) {
        mContext = activity;
        mPosition = position;
        sHandler = handler;
        sImageDatas = datas;
        // With a null drawable the thumbnail stays null and the inherited raw size is left
        // untouched.
        if (drawable != null) {
            mBitmap = drawable.getBitmap();
        }

        mPosition = position;
        if (mBitmap != null) {
            // The size is the drawable's intrinsic size, not the bitmap's pixel size;
            // prepareThumbnail hands it to RotateBitmap as the display size.
            mImageRawWidth = drawable.getIntrinsicWidth();
            mImageRawHeight = drawable.getIntrinsicHeight();
            Log.d(TAG, "MyBitmapHolder " + mImageRawWidth + "x" + mImageRawHeight);
        }

        mScreenWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
        mScreenHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * 初次加载小图片
     */
    @Override
	public void prepareThumbnail(RotateBitmap rotateBitmap) {
        // RotateBitmap scales the thumbnail's pixels up to the intrinsic size, and the rotation is
        // reset to 0 for the new image.
        rotateBitmap.setBitmap(mBitmap, mImageRawWidth, mImageRawHeight);
        rotateBitmap.setRotation(0);
    }

    @Override
	public void stopBackgroundTask() {
        super.stopBackgroundTask();
    }

    // handler 发送message;listener.onFullBitmapLoadFinished(bitmap);
    private void notifyFullBitmapLoadFinished(int position) {
        Log.d(TAG, "notifyFullBitmapLoadFinished() this = " + this);
        // The slot is chosen by the position that was loaded.
        Bitmap imageBitmap = getCurrentBitmap(position);

        // The listener is called only when a listener exists and the slot holds a live bitmap;
        // otherwise message 3 goes to the handler with an error text.
        if (mListener != null && imageBitmap != null && !imageBitmap.isRecycled()) {
            Log.d(TAG, "mListener = " + mListener);
            mListener.onFullBitmapLoadFinished(imageBitmap);
        } else {
            Message msg = sHandler.obtainMessage(3);
            Log.e(TAG, "mListener = " + mListener);
            Log.e(TAG, "imageBitmap = " + imageBitmap);
            if (imageBitmap != null) {
                Log.e(TAG, "imageBitmap.isRecycled = " + imageBitmap.isRecycled());
                // A recycled bitmap means the slot was replaced by a load of another position with
                // the same parity, or finish ran. The position is then reloaded, and the method
                // returns before the obtained message is sent.
                if (imageBitmap.isRecycled()) {
                    beginAsyncGetFullBitmap(0, position);
                    return;
                }
            }
            msg.obj = "notifyFullBitmapLoadFinished error";
            sHandler.sendMessage(msg);
        }
    }

    @Override
	public void beginAsyncGetFullBitmap(int delayMilliseconds) {
        // Uses the static mPosition, that is, the last constructed holder's position, which need
        // not be this holder's own.
        int position = mPosition;
        beginAsyncGetFullBitmap(delayMilliseconds, position);
    }

    @Override
	public void beginAsyncGetFullBitmap(int delayMilliseconds, final int position) {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>> beginAsyncGetFullBitmap(int delayMilliseconds,int position)"
                + this);
        Bitmap imageBitmap = getCurrentBitmap(position);
        // Reuse needs both ImageGalleryStatus reporting no position change and a live bitmap in
        // the slot for this position.
        if (!ImageGalleryStatus.isPositionChanged() && imageBitmap != null
                && !imageBitmap.isRecycled()) {
            Log.d(TAG, "reuse bitmap " + imageBitmap);
            // 已有可复用的bitmap，直接使用
            mImageRawWidth = imageBitmap.getWidth();
            mImageRawHeight = imageBitmap.getHeight();

            // 通知加载完毕
            sHandler.sendEmptyMessage(0);

            // Posted rather than called directly, so the listener runs on the handler's thread,
            // queued after message 0.
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFullBitmapLoadFinished(position);
                }
            });
        } else {
            // Nothing is started while this holder is loading. Otherwise the old thread reference
            // goes to cancelThread, which only logs it, and is replaced by a new thread.
            synchronized (sLock) {
                if (!mIsLoading) {
                    if (sCurrentThread != null) {
                        cancelThread(sCurrentThread);
                        sCurrentThread = null;
                    }

                    // When sImageDatas is non-empty, the position must be a valid index into it,
                    // because run calls get on it directly.
                    sCurrentThread = new LoadFullBitmapThread(position);
                    sCurrentThread.start();
                }
            }
        }
        Log.d(TAG, "<<<<beginAsyncGetFullBitmap position end ");
    }

    private void cancelThread(LoadFullBitmapThread thread) {
        if (thread != null) {
            Log.d(TAG, "cancelThread , " + thread);
        }
    }

    /**
     * 加载大图的线程
     * 
     */
    private class LoadFullBitmapThread extends Thread {
        private int mThreadPosition = mPosition;

        public LoadFullBitmapThread(int position) {
            Log.d(TAG, "LoadFullBitmapThread(int position)");
            mThreadPosition = position;
        }

        /**
         * run calls this on its exit paths so that a later beginAsyncGetFullBitmap on the same
         * holder can start a new thread.
         */
        private void executeFinish() {
            mIsLoading = false;
        }

        @Override
        public void run() {
            Bitmap imageBitmap = null;
            String fileName;

            mIsLoading = true;
            sThreadId = this.getId();

            // 当传递的全局变量imageData大于0,表示需要下载,解析图片
            if ((sImageDatas != null) && (sImageDatas.size() > 0)) {
                ImageData image = sImageDatas.get(mThreadPosition);

                // 发送加载中状态
                Message loadingMsg = sHandler.obtainMessage(1);
                // Message 1 carries the position in arg1 and the image name in obj.
                loadingMsg.arg1 = mThreadPosition;
                loadingMsg.obj = image.getName();
                sHandler.sendMessage(loadingMsg);

                if (!image.isNativeFile) {
                    try {
                        // 是否已经下载过
                        String downloadUrl = image.getDownloadUrl();
                        fileName = ImageDownloader.getImageSaveTempFileName(downloadUrl);
                        // A temp file that already exists is reused; the network check, URL check
                        // and download run only when no name is derived or the file is missing.
                        if (fileName == null || !new File(fileName).exists()) {
                            mNetworkConnected = HttpUtil.getNetWorkStatus(mContext);
                            Log.d(TAG, "networkConnected = " + mNetworkConnected);
                            if (!mNetworkConnected) {// 网络不可用,发送出错信息
                                Message msg = sHandler
                                        .obtainMessage(2);
                                msg.arg1 = mThreadPosition;
                                msg.obj = mContext
                                        .getString(com.syvorio.wowsearch.R.string.title_loadnetwork_error);
                                sHandler.sendMessage(msg);
                                executeFinish();
                                return;
                            }

                            // 图片不存在
                            boolean isValid = HttpUtil.checkUrlValidity(image.getDownloadUrl());
                            if (!isValid) {
                                Message msg = sHandler
                                        .obtainMessage(2);
                                msg.arg1 = mThreadPosition;
                                msg.obj = mContext
                                        .getString(com.syvorio.wowsearch.R.string.title_loadimage_error);
                                sendMessage(msg);
                                executeFinish();
                                return;
                            }

                            // 下载大图
                            fileName = getImageFromOnline(image, mThreadPosition);
                        }

                        // 下载图片的地址
                        if (fileName == null) {
                            // When the download failed, getImageFromOnline has already sent
                            // message 2 with a description, so this sends a second message 2
                            // carrying only the position.
                            if (mNetworkConnected) {
                                Message msg = sHandler
                                        .obtainMessage(2);
                                msg.arg1 = mThreadPosition;
                                sendMessage(msg);
                                executeFinish();
                            }
                            return;
                        }
                    } catch (Exception e) {
                        // Exceptions from the name lookup, the network checks or the download
                        // become message 2, with the stack trace as its text.
                        Log.e(TAG, Log.getStackTraceString(e));
                        Message msg = sHandler.obtainMessage(2);
                        msg.arg1 = mThreadPosition;
                        msg.obj = Log.getStackTraceString(e);
                        sendMessage(msg);
                        executeFinish();
                        return;
                    }
                } else {
                    // 如果是本地目录
                    fileName = getImageFromNative(image);
                }

                // 未下载到图片
                if ((fileName == null) || (fileName.length() <= 0) || !Helper.isImage(fileName)) {
                    // Native paths arrive here unchecked, so a null or empty path, or one that
                    // Helper.isImage rejects, is reported as message 2.
                    Message msg = sHandler.obtainMessage(2);
                    msg.arg1 = mThreadPosition;
                    Log.e(TAG, fileName + " is null");
                    sendMessage(msg);
                    executeFinish();
                    return;
                }

                try {
                    // 对图片进行解析
                    System.gc();
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass reads only the dimensions into opts, without allocating
                    // pixels.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fileName, opts);

                    // decodeFile can't parse image, error
                    if (opts.mCancel || (opts.outWidth == -1) || (opts.outHeight == -1)) {
                        Message msg = sHandler.obtainMessage(2);
                        msg.arg1 = mThreadPosition;
                        sendMessage(msg);
                        executeFinish();
                        return;
                    }

                    // The budget is the screen's pixel count times SAMPLE_SIZE_RATE; for a
                    // 1080x1920 screen that is 2,073,600 pixels, and ImageUtils picks the sample
                    // size from this budget and the bounds.
                    int sampleSize = ImageUtils.computeSampleSize(opts, -1, mScreenWidth
                            * mScreenHeight * SAMPLE_SIZE_RATE);

                    // 设置缩放比率
                    opts.inSampleSize = sampleSize;
                    // This must be cleared, because with inJustDecodeBounds set, decodeFile
                    // returns no bitmap.
                    opts.inJustDecodeBounds = false;

                    // 开始解析图片
                    imageBitmap = BitmapFactory.decodeFile(fileName, opts);
                } catch (OutOfMemoryError e) {
                    // Running out of memory is reported as message 3, unlike the other failures,
                    // which send message 2.
                    Log.e(TAG, Log.getStackTraceString(e));
                    // 图片需要缩放，而且当前手机可用内存不足
                    Message msg = sHandler.obtainMessage(3);
                    msg.arg1 = mThreadPosition;
                    msg.obj = Log.getStackTraceString(e);
                    sendMessage(msg);

                    // 强制回收内存资源
                    System.gc();
                    executeFinish();
                    return;
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    Message msg = sHandler.obtainMessage(2);
                    msg.arg1 = mThreadPosition;
                    msg.obj = Log.getStackTraceString(e);
                    sendMessage(msg);
                    executeFinish();
                    return;
                }

                // 如果没有取得数据或者已经释放
                if ((imageBitmap == null) || imageBitmap.isRecycled()) {
                    Message msg = sHandler.obtainMessage(2);
                    msg.arg1 = mThreadPosition;
                    Log.e(TAG, "imageBitmap is null");
                    sendMessage(msg);
                    executeFinish();
                    return;
                }

                // The decoded, subsampled size is stored, not the file's size: a 4000x3000 file
                // decoded with sample size 2 records 2000x1500 and the measurement "2000x1500".
                mImageRawWidth = imageBitmap.getWidth();
                mImageRawHeight = imageBitmap.getHeight();
                mRawWidth = mImageRawWidth;
                mRawHeight = mImageRawHeight;
                image.setImageRawHeight(mImageRawHeight);
                image.setImageRawWidth(mImageRawWidth);
                String measurement = mImageRawWidth + "x" + mImageRawHeight;
                Log.d(TAG, "measurement = " + measurement);
                image.setMeasurement(measurement);
                // Storing the bitmap recycles the bitmap previously held in the same parity slot.
                setCurrentBitmap(mThreadPosition, imageBitmap);
                sHandler.sendEmptyMessage(0);
                System.gc();
            }

            // Reached after a successful decode, or when the list is null or empty; in that case
            // whatever the slot already holds, possibly null, is reported.
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFullBitmapLoadFinished(mThreadPosition);
                }
            });
            executeFinish();
        }

        private void sendMessage(Message msg) {
            sHandler.sendMessage(msg);
        }

        /**
         * Downloads to the same temp name that run checked. On failure it sends message 2 with a
         * description itself and returns null.
         */
        private String getImageFromOnline(final ImageData image, int position) throws Exception {
            // 在线下载
            ImageDownloader downloader = new ImageDownloader(false);
            String downloadUrl = image.getDownloadUrl();
            final String fileName = ImageDownloader.getImageSaveTempFileName(downloadUrl);
            boolean downloadFlag = downloader.loadImageWithFilename(image.getDownloadUrl(),
                    fileName);
            if (!downloadFlag) {
                Log.e(TAG, "download image fail! " + image.getDownloadUrl());
                // 图片不存在
                Message msg = sHandler.obtainMessage(2);
                msg.arg1 = position;
                msg.obj = mContext.getString(com.syvorio.wowsearch.R.string.title_downloadingDesc);
                sHandler.sendMessage(msg);
                return null;
            } else {
                return fileName;
            }
        }

        /**
         * The path is returned as stored; run checks it later with Helper.isImage and the bounds
         * decode.
         */
        private String getImageFromNative(ImageData image) {
            return image.getNativeFile();
        }
    }

    /**
     * Position 6 goes to slot 0 and recycles whatever an earlier even position left there.
     * Neighbours n and n+1 always fall in different slots, so both stay alive.
     */
    private synchronized void setCurrentBitmap(int position, Bitmap bitmap) {
        if ((position % BITMAP_CNT) == 0) {
            BitmapTools.recycleBitmap(sImageBitmap_0);
            sImageBitmap_0 = bitmap;
        } else {
            BitmapTools.recycleBitmap(sImageBitmap_1);
            sImageBitmap_1 = bitmap;
        }
    }

    /**
     * The result may be null or recycled, and callers check for both.
     */
    private synchronized Bitmap getCurrentBitmap(int position) {
        return ((position % BITMAP_CNT) == 0) ? sImageBitmap_0 : sImageBitmap_1;
    }

    /**
     * Afterwards both slots are null, so the next beginAsyncGetFullBitmap cannot reuse a bitmap
     * and starts a load.
     */
    public static void finish() {
        Log.d(TAG, "MyBitmapHolder finish()");
        BitmapTools.recycleBitmap(sImageBitmap_0);
        BitmapTools.recycleBitmap(sImageBitmap_1);
        sImageBitmap_0 = null;
        sImageBitmap_1 = null;
        sCurrentThread = null;

        BitmapPool.reset();
    }
}
