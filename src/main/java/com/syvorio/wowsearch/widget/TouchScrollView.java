/*
 * Reports to an optional OnArrowListener whether up and down scroll hints should be visible. On
 * each down or move touch it compares the scroll offset with the top and with the largest offset,
 * and on any other touch action it hides both. Touches still go to ScrollView, so scrolling is
 * unchanged, and the listener is called on every such event even when nothing changed.
 */
package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class TouchScrollView extends ScrollView{

    /**
     * the distance between bottom of this view and content
     */
    private static final int MAX_SPACE_DISTANCE = 5;
    
    private OnArrowListener mOnArrowListener;
    
    public TouchScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public TouchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public TouchScrollView (Context context) {
        super(context);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction() keeps pointer-index bits, so secondary-pointer actions fall to default and
        // hide the arrows.
        switch(ev.getAction()) {
        
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                showArrowIfNeed();
                break;
            }
            default: {
                hideArrowIfNeed();
                break;
            }
        }
        return super.onTouchEvent(ev);
    }
    
    public void showArrowIfNeed() {
        float scrollY = getScrollY();
        int verticalScrollRange = computeVerticalScrollRange();
        int height = getHeight();
        // scrollDiff is the largest reachable scrollY; e.g. content 1000 and height 400 give 600,
        // so scrollY 596 (above 595) hides the down arrow.
        int scrollDiff = verticalScrollRange - height;
        if (scrollY > (scrollDiff - MAX_SPACE_DISTANCE)) {
            hideDownArrow();
        } else {
            showDownArrow();
        }
        if (scrollY > MAX_SPACE_DISTANCE) {
            showUpArrow();
        } else {
            hideUpArrow();
        }
    }
    
    public void hideArrowIfNeed() {
        hideDownArrow();
        hideUpArrow();
    }
    
    private void hideDownArrow() {
        if(mOnArrowListener != null) {
            mOnArrowListener.onHideDownArrow();
        }
    }
    
    private void showDownArrow() {
        if(mOnArrowListener != null) {
            mOnArrowListener.onShowDownArrow();
        }
    }
    
    private void hideUpArrow() {
        if(mOnArrowListener != null) {
            mOnArrowListener.onHideUpArrow();
        }
    }
    
    private void showUpArrow() {
        if(mOnArrowListener != null) {
            mOnArrowListener.onShowUpArrow();
        }
    }
    
    public void setOnArrowListener(OnArrowListener onArrowListener) {
        mOnArrowListener = onArrowListener;
    }
    
    public interface OnArrowListener {
        void onShowDownArrow();
        void onHideDownArrow();
        void onShowUpArrow();
        void onHideUpArrow();
    }
}
