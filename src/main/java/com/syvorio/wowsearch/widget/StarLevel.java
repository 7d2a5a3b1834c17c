/*
 * Shows a rating as five ImageViews in a horizontal LinearLayout, each with a lit or unlit star as
 * its background. Both constructors fill mLowImage and mHighImage: from fixed resources when built
 * in code, and from styled attributes when inflated. Each constructor then runs initViews, which
 * creates the stars and calls setStar(0). setStar lights the first N stars and always lights at
 * least one.
 */
package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvorio.wowsearch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 这是一个五星评分的组件，可以在xml中使用，StarLevel默认情况下显示5个ImageView
 * 他们排列在一个LinearLayout中，并根据用户设置，去调用其中ImageView的setBackground方法。
 * 
 * 在xml中使用的方式：
 * <code>
 * <StarLevel:StarLevel
 *                android:id="@+id/named_id"
 *                android:layout_width="match_parent"
 *                android:layout_height="wrap_content"
 *                StarLevel:star_high="@drawable/high"
 *                StarLevel:star_low="@drawable/low"
 *                android:gravity="center_vertical|center_horizontal">
 *                </StarLevel>
 *</code>
 * 
 * 在代码中使用时，直接调用setStar(int)即可。*
 */

public class StarLevel extends LinearLayout {

    private final static String TAG = "wowSearch:StarLevel";
    /*5 stars*/
    private final static int STAR_COUNT = 5;
    
    /* 在xml中引用时可以设置出低分的图片状态如不设置，动态设置时可能出问题(需要高低两张图)*/
    private Drawable mLowImage;
    private Drawable mHighImage;
    /**
     * Holds the stars in display order; initViews fills it once, so it has STAR_COUNT entries.
     */
    private List<ImageView> mStarList = new ArrayList<ImageView>();

    public StarLevel(Context context) {
        super(context);
        // Built from code, it takes the detail page's star images, as setStar needs both.
        mLowImage = context.getResources().getDrawable(R.drawable.app_detail_star_low);
        mHighImage = context.getResources().getDrawable(R.drawable.app_detail_star_high);
        initViews(context);
    }

    public StarLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
        /*从xml中读取自定义属性*/
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StarLevel);

        // getIndexCount covers only attributes actually present in the XML. An image left unset
        // stays null, so the setStar(0) call in initViews throws from this constructor.
        int typeCount = typedArray.getIndexCount();
        for (int i = 0; i < typeCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                // The cases are positions in the StarLevel styleable: index 1 supplies the low
                // image and index 0 the high image.
                case 1: 
                    mLowImage = typedArray.getDrawable(attr);
                    break;
                case 0: // 在 xml 文件中设置的背景
                    mHighImage = typedArray.getDrawable(attr);
                    break;
                default:
                	break;
            }
        }
        // The TypedArray is returned to the system once both drawables are read.
        typedArray.recycle();
        initViews(context);
    }

    private void initViews(Context context) {
        /*初始化五个ImageView 放入list中*/
        for(int i = 0; i < STAR_COUNT; i++){
            ImageView image  = new ImageView(context);
            mStarList.add(image);
        }

        /*将五星放入容器LinearLayout*/
        LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Stars are laid out left to right in list order, so index 0 is the first lit star.
        this.setOrientation(HORIZONTAL);
        for(int i =0; i < mStarList.size(); i++){
            this.addView(mStarList.get(i), imageParams);
        }

        /*默认设置为0星（至少显示1颗）*/
        setStar(0);
    }

    /**
     * 设置当前StarLevel
     * @param star 要显示的星数
     */
    public void setStar(int star){
        // Both images are required: the high image for lit stars, the low image for unlit ones.
        if (mHighImage == null || mLowImage == null) {
            Log.d(TAG, "mHighImage == null || mLowImage == null");
            throw new RuntimeException("must init high image and low image first !!");
        }

        // 默认显示1颗星
        if (star <= 0){
            // E.g. setStar(0) or setStar(-3) shows one lit star and four unlit ones. setStar(3)
            // lights indices 0-2. Any value of 5 or more lights all five.
            star = 1;
        }

        // The loop sets every star on each call, so lowering the count also resets the stars above
        // it.
        int listSize = mStarList.size();

        for(int i = 0; i < listSize; i++){
            if(i < star){
                mStarList.get(i).setBackgroundDrawable(mHighImage);
            }else{
                // Unlit stars get the low image.
                mStarList.get(i).setBackgroundDrawable(mLowImage);
            }
        }
    }
}
