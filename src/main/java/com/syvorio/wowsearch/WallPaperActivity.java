/*
 * Applies an image file as the system wallpaper after the user crops it. onCreate decodes the file
 * named in the "wallpaper" extra and writes it as a JPEG to a timestamped temp file. It then
 * launches an external crop activity that reads that file and writes back to it. onActivityResult
 * decodes the cropped file, passes it to WallpaperManager, shows a toast, deletes the temp file
 * and finishes. The two decoded bitmaps are static fields, recycled before each reuse and again in
 * onDestroy. mTempFile is the state that links the save, the crop request and the result handling.
 */
package com.syvorio.wowsearch;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.widget.image.BitmapTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WallPaperActivity extends Activity {

    private static final String IMAGE_UNSPECIFIED = "image/*";
    private static final int PHOTO_CROP = 1;
    /**
     * Set by saveWallPaper. It is then used as both the crop input and the crop output URI, and in
     * onActivityResult it is decoded and deleted.
     */
    private File mTempFile;//存储BitMap的file文件
    private final static String TAG = "wowSearch:WallPaperActivity";
    /**
     * Static, so the decoded bitmaps outlive a single activity instance; the code releases them
     * only through BitmapTools.recycleBitmap.
     */
    private static Bitmap sBitmap = null;
    private static Bitmap sShowBitmap = null;
    /**
     * Base name only; onCreate adds the current time in milliseconds, giving a path that ends in
     * wallpaper followed by that number.
     */
    private String wallpaperTemp = Config.getImageTempDir() + "/wallpaper";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String wallpaperFile = getIntent().getStringExtra("wallpaper");
        // finish only marks the activity to close, so the rest of onCreate still runs after this
        // branch.
        if (wallpaperFile == null || wallpaperFile.trim().length() == 0) {
            finish();
        }

        // Frees any bitmap left by an earlier launch before the static field is overwritten.
        BitmapTools.recycleBitmap(sBitmap);

        try {
            sBitmap = BitmapFactory.decodeFile(wallpaperFile);
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        } catch (OutOfMemoryError e) {
            // On running out of memory the file is decoded again with inSampleSize 2, which halves
            // each side. For example, a 4000x3000 image loads as 2000x1500, a quarter of the
            // pixels.
            Log.d("XXX", "wall paper-------------------out of memory--------------------------");
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inSampleSize = 2;
            sBitmap = BitmapFactory.decodeFile(wallpaperFile, op);
            Log.d(TAG, Log.getStackTraceString(e));
        }
        // The temp copy needs mounted external storage. Without it, only a toast is shown and the
        // activity stays open.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (sBitmap != null) {
                // The millisecond suffix gives each launch its own temp file name.
                wallpaperTemp = wallpaperTemp + System.currentTimeMillis();
                Log.d(TAG, "wallpaperTemp = " + wallpaperTemp);
                // Re-encoding to a file gives the crop activity a file URI to read from and write
                // its output to.
                saveWallPaper(wallpaperTemp, sBitmap);
                try {
                    Log.d(TAG, "-----------intent process-------------------");

                    Uri uri = Uri.fromFile(mTempFile);
                    int wallpaperDesiredMinimumWidth = getWallpaperDesiredMinimumWidth();
                    int wallpaperDesiredMinimumHeight = getWallpaperDesiredMinimumHeight();
                    // Asks an external crop activity for a region with the wallpaper's desired
                    // minimum aspect, scaled to exactly that size. A desired 1440x1280 gives
                    // aspectX 1440, aspectY 1280 and a 1440x1280 output written over the temp
                    // file.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", wallpaperDesiredMinimumWidth);
                    intent.putExtra("aspectY", wallpaperDesiredMinimumHeight);
                    intent.putExtra("outputX", wallpaperDesiredMinimumWidth);
                    intent.putExtra("outputY", wallpaperDesiredMinimumHeight);
                    intent.putExtra("scale", true);
                    intent.putExtra("noFaceDetection", true);
                    intent.putExtra("outputformat", Bitmap.CompressFormat.PNG.name());
                    intent.putExtra("output", Uri.fromFile(mTempFile));
                    // The result comes back in onActivityResult with request code PHOTO_CROP.
                    startActivityForResult(intent, PHOTO_CROP);
                } catch (Exception e) {
                    Log.d("XXX", "-------------------sent intent error------------, can't process--------------");
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }

        } else {
            Toast.makeText(this, getResources().getString(2131099990), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes src to filePath as a quality-100 JPEG and records the file in mTempFile. A null or
     * empty path or a null bitmap does nothing, so mTempFile keeps its earlier value. IO errors
     * are logged, not thrown.
     */
    protected void saveWallPaper(String filePath, Bitmap src) {

        if (filePath != null && filePath.length() > 0 && src != null) {
            FileOutputStream fOut = null;
            try {
                //实例化该路径下的文件
                mTempFile = new File(filePath);
                //若文件未创建则创建该文件，若文件已存在则执行写入
                mTempFile.createNewFile();
                Log.d("XXX", "------------------------create New File SUCCESSED----------------------");
                fOut = new FileOutputStream(mTempFile);
                //将BitMap压缩写入该文件
                src.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                Log.d("XXX", "------------------------SAVE WallPaper SUCCESSED----------------------");
            } catch (IOException e) {
                //路径不可达或IO过程产生错误
                Log.e(TAG, "saveWallPaper error,", e);
            } finally {
                //若IO过程未结束关闭IO过程
                if (fOut != null) {
                    try {
                        // Flush and close run even when file creation or compression fails
                        // partway.
                        fOut.flush();
                        fOut.close();
                    } catch (IOException e) {
                        Log.e(TAG, "OutputStream error,", e);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "************resultCode*************************" + resultCode);
        // Only a successful crop with this request code is applied. data must be non-null, even
        // though the image itself is read from mTempFile.
        if (resultCode == RESULT_OK
                && data != null
                && requestCode == PHOTO_CROP) {
            Log.d(TAG, "************begin to handle result*****************");
            try {
                InputStream is = new FileInputStream(mTempFile);

                // Frees the previous preview bitmap before the new decode replaces the static
                // reference.
                BitmapTools.recycleBitmap(sShowBitmap);

                try {
                    sShowBitmap = BitmapFactory.decodeStream(is);
                    if (sShowBitmap != null) {
                        try {
                            WallpaperManager wpm = WallpaperManager.getInstance(this);
                            // On IOException a failure toast is shown and finish is called; on
                            // success a confirmation toast is shown.
                            wpm.setBitmap(sShowBitmap);
                            Toast.makeText(this, getResources().getString(2131099992), Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            Log.e(TAG, "setWallpaper error,", e);

                            Toast.makeText(this, getResources().getString(2131099993), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                } catch (OutOfMemoryError e) {
                    Log.d("XXX", "----------------------decode stream out of memory------------------------");
                    // Retries the decode at half width and height, like the retry in onCreate.
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inSampleSize = 2;
                    try {
                        sShowBitmap = BitmapFactory.decodeStream(is, null, op);
                        if (sShowBitmap != null) {
                            try {
                                WallpaperManager wpm = WallpaperManager.getInstance(this);
                                wpm.setBitmap(sShowBitmap);
                                Toast.makeText(this, getResources().getString(2131099992), Toast.LENGTH_LONG).show();
                            } catch (IOException eio) {
                                Log.e(TAG, "setWallpaper error,", eio);

                                Toast.makeText(this, getResources().getString(2131099993), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } catch (OutOfMemoryError e1) {
                        Log.d("XXX", "----------------------decode stream out of memory again------------------------");
                    }
                } finally {
                    // The stream is closed and the temp file deleted whether or not the wallpaper
                    // was set.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.d(TAG, Log.getStackTraceString(e));
                        }
                    }

                    mTempFile.delete();
                }
            } catch (FileNotFoundException e) {
                Log.d(TAG, Log.getStackTraceString(e));
            } catch (Resources.NotFoundException e) {
                Log.d(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.d("XXX", "-------------------------------------set wallpaper failed ------------------------------");
        }

        super.onActivityResult(requestCode, resultCode, data);
        // Every result, applied or not, ends the activity.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first, non-repeated Back press finishes the activity, and the event still goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish ();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Frees both static bitmaps when the activity goes away.
        BitmapTools.recycleBitmap(sBitmap);
        BitmapTools.recycleBitmap(sShowBitmap);
        super.onDestroy();
    }
}
