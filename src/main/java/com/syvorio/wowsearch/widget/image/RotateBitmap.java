/*
 * Pairs a bitmap with a rotation in degrees and a display size, and builds a Matrix that rotates
 * the bitmap about its centre, moves it back to the origin and scales it to that size. The width
 * and height getters report the display size with its sides swapped for quarter turns.
 */
package com.syvorio.wowsearch.widget.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

public class RotateBitmap {

    public static final String TAG = "RotateBitmap";

    /**
     * This is the unrotated display size, which can differ from the bitmap's pixel size.
     */
    private int mHeight;
    private int mWidth;
    private Bitmap mBitmap;
    private int mRotation;

    public RotateBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mRotation = 0;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public void setBitmap(Bitmap bitmap) {
        if (mBitmap != bitmap) {
            mBitmap = bitmap;
        }

        if (bitmap == null) {
            mHeight = 0;
            mWidth = 0;
        } else {
            mWidth = bitmap.getWidth();
            mHeight = bitmap.getHeight();
        }
    }

    /**
     * The given size is kept even when it differs from the bitmap's own size or the bitmap is
     * null; getRotateMatrix then scales to it.
     */
    public void setBitmap(Bitmap bitmap, int width, int height) {
        Log.d(TAG, "setBitmap this = " + this + ",bitmap = " + bitmap);
        Log.d(TAG, "mBitmap = " + mBitmap);
        Log.d(TAG, "mWidth = " + mWidth + ",mHeight = " + mHeight);
        if (mBitmap != bitmap) {
            mBitmap = bitmap;
        }

        mWidth = width;
        mHeight = height;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (mBitmap != null) {
            float width = mBitmap.getWidth();
            float height = mBitmap.getHeight();

            // Integer truncation: a width of 201 gives a centre of 100.
            int centerX = (int) (width / 2F);
            int centerY = (int) (height / 2F);

            // 是否旋转
            boolean isOrientationChanged = isOrientationChanged();

            // For a 200x100 bitmap at 90 degrees, the centre is (100,50), and the corners end up
            // spanning x 0..100 and y 0..200, because the offsets are swapped. With a display size
            // of 400x200, the swapped scale is 200/100 by 400/200, which is 2 on both axes.
            // Scaling is applied even when the rotation is 0.
            if (mRotation != 0) {
                // 通过pre,post
                // 设置平移和旋转的顺序，pre为前缀，post为后缀
                // 适当的顺序，实现两者位置的统一，中心偏移
                matrix.preTranslate(-centerX, -centerY);// 中心点移到原点

                // 按照图片中心点旋转
                matrix.postRotate(mRotation);

                // 后续旋转顺序不同,中心点不同
                if (isOrientationChanged) {
                    matrix.postTranslate(centerY, centerX);
                } else {
                    matrix.postTranslate(centerX, centerY);
                }
            }

            // 由于图片的大小和显示的大小会出现不一致,所以对图片进行缩放,使得大小和显示大小一致
            if (isOrientationChanged) {
                // 交换宽度和高度
                matrix.postScale(mHeight / height, mWidth / width);
            } else {
                matrix.postScale(mWidth / width, mHeight / height);
            }
        }
        return matrix;
    }

    // 判断是否旋转90度或者270度
    public boolean isOrientationChanged() {
        // Integer division: 90, 270 and -90 give odd quotients and count as changed, while 0, 45
        // and 180 do not.
        if ((mRotation / 90) % 2 != 0) {
            return true;
        } else {
            return false;
        }
    }

    public int getHeight() {
        // Swapped sides for quarter turns: a 400x200 size at 90 degrees reports a height of 400.
        return isOrientationChanged() ? mWidth : mHeight;
    }

    public int getWidth() {
        return isOrientationChanged() ? mHeight : mWidth;
    }
}
