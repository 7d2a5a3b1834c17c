package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws a badge (such as a "new" flag) at its top-right corner over the image.
 */
public class HdImageView extends ImageView {

    private Drawable mHdDrawable;

    public HdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * -1 removes the badge; any other id is the badge drawable, drawn at its own size.
     */
    public void setHdResId(int resId) {
        mHdDrawable = resId == -1 ? null : getResources().getDrawable(resId);
        // Redraws so the badge change shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHdDrawable != null) {
            int w = getWidth();
            // The badge is right-aligned at the top. In a 300 px wide view, a 40×20 badge covers x
            // 260 to 300 and y 0 to 20.
            mHdDrawable.setBounds(w - mHdDrawable.getIntrinsicWidth(), 0, w,
                    mHdDrawable.getIntrinsicHeight());
            mHdDrawable.draw(canvas);
        }
    }
}
