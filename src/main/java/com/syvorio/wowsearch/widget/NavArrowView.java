package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.syvorio.wowsearch.R;

/**
 * The arrow under the title tabs: draws its arrow image at an x offset, which moves to the
 * selected tab.
 */
public class NavArrowView extends View {

    private Drawable mArrow;
    private int mArrowWidth;
    private int mArrowHeight;
    private int mOffset;

    public NavArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NavArrowView);
        mArrow = array.getDrawable(R.styleable.NavArrowView_arrow_image);
        // Without an explicit size, the arrow is drawn at its image's own size. Without an image,
        // both width and height are 0.
        mArrowWidth = array.getDimensionPixelSize(R.styleable.NavArrowView_arrow_layout_width,
                mArrow != null ? mArrow.getIntrinsicWidth() : 0);
        mArrowHeight = array.getDimensionPixelSize(R.styleable.NavArrowView_arrow_layout_height,
                mArrow != null ? mArrow.getIntrinsicHeight() : 0);
        // init_x is the arrow's position before the first moveTo.
        mOffset = array.getDimensionPixelSize(R.styleable.NavArrowView_init_x, 0);
        array.recycle();
    }

    /**
     * Moves the arrow's left edge to x px from the view's left.
     */
    public void moveTo(int x) {
        mOffset = x;
        // Moving the arrow only redraws. The view's size stays the same.
        invalidate();
    }

    public int getOffset() {
        return mOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mArrow != null) {
            // The arrow is top-aligned at mOffset. With offset 120 and a 24×12 arrow, the bounds
            // are (120, 0, 144, 12).
            mArrow.setBounds(mOffset, 0, mOffset + mArrowWidth, mArrowHeight);
            mArrow.draw(canvas);
        }
    }
}
