package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView of a fixed height, so that inside a scroll view it shows all its rows instead of
 * scrolling itself.
 */
public class GrapeGridview extends GridView {

    /**
     * -1 means no fixed height, and the parent's measure spec is used as given.
     */
    private int mHeight = -1;

    public GrapeGridview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The height in px, usually the row height times the row count.
     */
    public void setHeight(int height) {
        mHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeight >= 0) {
            // EXACTLY makes the grid take this height whatever the parent allows. For example, 3
            // rows of 200 px give 600 px.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
