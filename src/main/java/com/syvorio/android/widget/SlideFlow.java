package com.syvorio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;

/**
 * Promotion carousel: shows one item at a time, pages on a fling and turns over by itself every
 * few seconds while it is attached. It runs to the last item and back to the first, starting in
 * the direction setToRight gives. A tap on the shown item goes to the OnItemClickListener.
 */
public class SlideFlow extends PagedAdapterView {

    /**
     * Time between automatic turns, in ms.
     */
    private static final int TURN_INTERVAL = 4000;

    private DrawingEffect mDrawingEffect;
    private boolean mToRight = true;

    private final Runnable mTurnRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself, so turning continues until the view is detached or touched.
            turnOver();
            scheduleTurn();
        }
    };

    /**
     * How an item is drawn while it slides; offset is its distance from the shown place in item
     * widths (-1 is one item to the left, 1 one to the right).
     */
    public interface DrawingEffect {
        /**
         * Returns true when t was changed.
         */
        boolean getTransformation(View child, float offset, Transformation t);
    }

    /**
     * The items slide side by side as they are.
     */
    public static class ClassicEffect implements DrawingEffect {
        @Override
        public boolean getTransformation(View child, float offset, Transformation t) {
            return false;
        }
    }

    public SlideFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawingEffect(DrawingEffect effect) {
        mDrawingEffect = effect;
        // Static transformations are requested only while an effect is set.
        setStaticTransformationsEnabled(effect != null);
        invalidate();
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // A child that has not been laid out has width 0 and would give no usable offset.
        if (mDrawingEffect == null || child.getWidth() == 0) {
            return false;
        }
        // E.g. a child whose left edge is 480 px past the left padding, with width 480, gives
        // offset 1: one item to the right.
        float offset = (child.getLeft() - getPaddingLeft()) / (float) child.getWidth();
        // Cleared so the effect starts from identity rather than the previous child's values.
        t.clear();
        return mDrawingEffect.getTransformation(child, offset, t);
    }

    /**
     * true turns towards the last item, false towards the first; the turn timer starts again.
     */
    public void setToRight(boolean toRight) {
        mToRight = toRight;
        scheduleTurn();
    }

    private void scheduleTurn() {
        removeCallbacks(mTurnRunnable);
        postDelayed(mTurnRunnable, TURN_INTERVAL);
    }

    /**
     * At either end the direction turns round.
     */
    private void turnOver() {
        int count = getCount();
        // Fewer than two items have nowhere to turn to.
        if (count < 2) {
            return;
        }
        // The direction flips before the move, so from the last item the carousel steps back
        // instead of standing still.
        if (mToRight && mSelectedPosition >= count - 1) {
            mToRight = false;
        } else if (!mToRight && mSelectedPosition <= 0) {
            mToRight = true;
        }
        if (mToRight) {
            moveNext();
        } else {
            movePrevious();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleTurn();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending turn is removed so the view does not page while detached.
        removeCallbacks(mTurnRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No turning over while a finger is on the carousel.
        int action = event.getActionMasked();
        // A touch stops the timer; release or cancel restarts the full interval.
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(mTurnRunnable);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scheduleTurn();
        }
        // super still handles the drag, the fling and the settle.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        View selected = getSelectedView();
        // No child for the selection when there are no items.
        if (selected == null) {
            return false;
        }
        return performItemClick(selected, mSelectedPosition, getSelectedItemId());
    }
}
