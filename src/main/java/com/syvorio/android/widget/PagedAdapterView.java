package com.syvorio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Shows its adapter's items one at a time, each as wide as the view, side by side in a row. A
 * drag moves the row with the finger and the selection follows the item that covers most of the
 * view; a fling pages to the next or previous item, and a release settles on the selected one.
 * Only the items in view (and the selected one) have child views.
 */
public abstract class PagedAdapterView extends AdapterView<Adapter> implements
        GestureDetector.OnGestureListener {

    /**
     * Length of the settle slide, in ms.
     */
    private static final int SETTLE_DURATION = 300;

    private final GestureDetector mGestureDetector;
    private final Scroller mScroller;

    /**
     * Horizontal shift of the selected item from its place, in px. Greater than 0 shows the
     * previous item on the left, less than 0 the next one on the right.
     */
    private float mOffset;

    /**
     * Child views keyed by adapter position: the items in view plus the selected one.
     */
    private final SparseArray<View> mActiveViews = new SparseArray<View>();
    /**
     * Detached views kept for reuse as convertView, taken last in, first out.
     */
    private final ArrayList<View> mScrapViews = new ArrayList<View>();

    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            // Each animation frame moves mOffset along the scroll and lays out again. Posting
            // stops once the Scroller has finished.
            if (mScroller.computeScrollOffset()) {
                mOffset = mScroller.getCurrX();
                layoutChildren();
                postOnAnimation(this);
            }
        }
    };

    public PagedAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, this);
        mScroller = new Scroller(context);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Stops a running slide so it cannot lay out old children after the adapter changes.
        stopSettling();
        mOffset = 0;
        // Old views are dropped rather than scrapped, since they came from the previous adapter.
        removeAllViewsInLayout();
        mActiveViews.clear();
        mScrapViews.clear();
        super.setAdapter(adapter);
    }

    @Override
    public View getSelectedView() {
        return mActiveViews.get(mSelectedPosition);
    }

    @Override
    public void setSelection(int position) {
        stopSettling();
        mOffset = 0;
        // Passed through mSyncPosition so checkSelection clamps it. A position past the end lands
        // on the last item; with no items it waits until items arrive.
        mSyncPosition = position;
        checkSelection();
        layoutChildren();
    }

    /**
     * Pages to the next item; false when the last item is already selected.
     */
    protected boolean moveNext() {
        // Refuses when nothing is selected or the last item already is.
        if (mSelectedPosition == INVALID_POSITION || mSelectedPosition >= getCount() - 1) {
            return false;
        }
        mSelectedPosition++;
        // Adding one width keeps the row where it was, and settle then slides the new item in.
        // E.g. width 480: offset 0 becomes 480, and the old item stays at left 0.
        mOffset += getItemWidth();
        layoutChildren();
        settle();
        return true;
    }

    /**
     * Pages to the previous item; false when the first item is already selected.
     */
    protected boolean movePrevious() {
        if (mSelectedPosition <= 0) {
            return false;
        }
        mSelectedPosition--;
        // Mirror of moveNext: the new item starts one width to the left.
        mOffset -= getItemWidth();
        layoutChildren();
        settle();
        return true;
    }

    private int getItemWidth() {
        // One item's width, inside the padding. It is 0 or less before the first layout.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Moves the row by dx px. Crossing half an item width selects the neighbour; the row cannot
     * be pulled past the first or the last item.
     */
    private void offsetItems(float dx) {
        int width = getItemWidth();
        // Nothing moves before the first layout or when nothing is selected.
        if (width <= 0 || mSelectedPosition == INVALID_POSITION) {
            return;
        }
        int last = getCount() - 1;
        mOffset += dx;
        // Integer half width. E.g. width 480: an offset past 240 selects the previous item and
        // becomes offset - 480, so the row does not jump.
        while (mOffset > width / 2 && mSelectedPosition > 0) {
            mSelectedPosition--;
            mOffset -= width;
        }
        while (mOffset < -width / 2 && mSelectedPosition < last) {
            mSelectedPosition++;
            mOffset += width;
        }
        // At either end the row is held in place and cannot be pulled past the item.
        if ((mSelectedPosition == 0 && mOffset > 0) || (mSelectedPosition == last && mOffset < 0)) {
            mOffset = 0;
        }
        layoutChildren();
    }

    /**
     * Slides the selected item back to its place.
     */
    private void settle() {
        // Rounded because Scroller works in whole pixels; under half a pixel just snaps to 0.
        int from = Math.round(mOffset);
        if (from == 0) {
            mOffset = 0;
            layoutChildren();
            return;
        }
        mScroller.startScroll(from, 0, -from, 0, SETTLE_DURATION);
        // A pending frame is dropped so that only one runnable drives the slide.
        removeCallbacks(mSettleRunnable);
        postOnAnimation(mSettleRunnable);
    }

    private void stopSettling() {
        mScroller.forceFinished(true);
        removeCallbacks(mSettleRunnable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Checked after the gesture detector, so a fling that began a page move on this same event
        // is not restarted. A release with no slide running settles.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mScroller.isFinished()) {
            settle();
        }
        return handled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch catches an item that is still sliding where it is.
        stopSettling();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A mostly horizontal drag is kept from the scrolling parents.
        ViewParent parent = getParent();
        if (parent != null && Math.abs(distanceX) > Math.abs(distanceY)) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        offsetItems(-distanceX);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling pages only from rest or in the direction the row is already pulled. Otherwise it
        // returns false, and the release settles back.
        if (velocityX < 0 && mOffset <= 0) {
            return moveNext();
        } else if (velocityX > 0 && mOffset >= 0) {
            return movePrevious();
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A plain tap does nothing here; SlideFlow overrides this.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            // wrap_content: as tall as the selected item at the full width.
            int padding = getPaddingTop() + getPaddingBottom();
            int content = getSuggestedMinimumHeight();
            // The children must exist before the selected one can be measured.
            fillChildren(width - getPaddingLeft() - getPaddingRight());
            View selected = getSelectedView();
            if (selected != null) {
                selected.measure(MeasureSpec.makeMeasureSpec(
                        width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                content = Math.max(content, selected.getMeasuredHeight() + padding);
            }
            // AT_MOST caps the content height at the given size; UNSPECIFIED takes it as it is.
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(content, height) : content;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    /**
     * Gives every item in view a child view and recycles the others: after a data change all of
     * them are bound again.
     */
    private void fillChildren(int width) {
        // Every child goes to scrap, and checkSelection reclamps before the in-view test runs.
        if (mDataChanged) {
            mDataChanged = false;
            for (int i = 0; i < mActiveViews.size(); i++) {
                mScrapViews.add(mActiveViews.valueAt(i));
            }
            mActiveViews.clear();
            removeAllViewsInLayout();
            checkSelection();
        }
        // Walks backwards because removeAt shifts the later indices.
        for (int i = mActiveViews.size() - 1; i >= 0; i--) {
            int position = mActiveViews.keyAt(i);
            if (!isInView(position, width)) {
                View child = mActiveViews.valueAt(i);
                mActiveViews.removeAt(i);
                removeViewInLayout(child);
                mScrapViews.add(child);
            }
        }
        int count = getCount();
        for (int position = 0; position < count; position++) {
            if (mActiveViews.get(position) == null && isInView(position, width)) {
                // Reuses the newest scrap view; with none, the adapter receives null and builds a
                // new view.
                View scrap = mScrapViews.isEmpty() ? null : mScrapViews.remove(mScrapViews.size() - 1);
                View child = mAdapter.getView(position, scrap, this);
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = generateDefaultLayoutParams();
                }
                // addViewInLayout with true does not request another layout while this one is
                // running.
                addViewInLayout(child, -1, lp, true);
                mActiveViews.put(position, child);
            }
        }
    }

    private boolean isInView(int position, int width) {
        if (position == mSelectedPosition) {
            return true;
        }
        if (mSelectedPosition == INVALID_POSITION || width <= 0) {
            return false;
        }
        // Left edge relative to the shown place; the item is in view if this lies within (-width,
        // width). E.g. width 480, offset 100: the previous item sits at -380 (in view), the next
        // at 580 (not).
        float left = (position - mSelectedPosition) * width + mOffset;
        return left > -width && left < width;
    }

    /**
     * Places the children at the current selection and offset.
     */
    protected void layoutChildren() {
        int width = getItemWidth();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        fillChildren(width);
        // Before the first layout the sizes are 0: children are created but not placed.
        if (width > 0 && height > 0) {
            int offset = Math.round(mOffset);
            for (int i = 0; i < mActiveViews.size(); i++) {
                View child = mActiveViews.valueAt(i);
                // Every child is measured to exactly one item's size, whatever onMeasure gave it.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                int left = getPaddingLeft() + (mActiveViews.keyAt(i) - mSelectedPosition) * width + offset;
                child.layout(left, getPaddingTop(), left + width, getPaddingTop() + height);
            }
        }
        invalidate();
        // Called last so the listener receives the laid-out selected view.
        reportSelection();
    }
}
