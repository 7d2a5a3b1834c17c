/*
 * Hosts one content view inside an inner ScrollView and lets the user drag past the content's top
 * or bottom edge, which scrolls this whole frame and shows a logo, an arrow and a text line in the
 * gap that opens. On release past the arrow's height, the frame springs to the arrow position.
 * When that spring ends, computeScroll posts a page query that snapshots the current view into a
 * bitmap and asks the listener for the previous or next page. The caller then passes the new view
 * to one of the add methods, which swap it in with no animation, a horizontal slide or a vertical
 * slide past the snapshot. The inner scroll view's mFlagPage carries the chosen direction between
 * touch handling, drawing and those methods. Listener calls and scroll or reload requests go
 * through a Handler queue.
 */
package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.syvorio.wowsearch.R;

/**
 * A FrameLayout whose only child is mScrollView; its own scrollY is the pull offset, negative when
 * pulled down and positive when pulled up.
 */
public class SlideView extends FrameLayout {

    static final String TAG = "SlideView";
    /**
     * Cache background set before the second getDrawingCache attempt in buildBitmap, used only
     * when the first attempt returns null.
     */
    private static final int CACHE_BG_COLOR = Color.WHITE;

    /**
     * Page direction stored in InternalScrollView.mFlagPage and sent as arg1 of MSG_PAGE_QUERY:
     * PRE comes from a pull down at the top, NEXT from a pull up at the bottom.
     */
    public static final int FLAG_PAGE_NONE = 0;
    public static final int FLAG_PAGE_PRE = 1;
    public static final int FLAG_PAGE_NEXT = 2;

    /**
     * Slide durations are the travel distance times the speed factor in milliseconds, clamped
     * between the min and max constants; with a width of 1080 the right-in slide gives 1080 * 1.3
     * = 1404, which is capped to 450.
     */
    private static final float RIGHT_IN_AMIN_MAX_DURATION = 450;
    private static final float RIGHT_IN_AMIN_MIN_DURATION = 350;
    private static final float RIGHT_IN_ANIM_SPEED = 1.3f;
    private static final float UP_OR_DOWN_AMIN_MAX_DURATION = 550;
    private static final float UP_OR_DOWN_AMIN_MIN_DURATION = 350;
    private static final float UP_OR_DOWN_ANIM_SPEED = 1.3f;

    /**
     * Records which add method's animation is running; each animation listener resets it to NONE
     * on end, as do both no-animation add methods.
     */
    private static final int ANIM_STATUS_NONE = 0;
    private static final int ANIM_STATUS_RIGHT_IN = 1;
    private static final int ANIM_STATUS_UP_OR_DOWN = 2;

    /**
     * What codes handled by mHandler; page queries and thumb loads drop any pending copy before
     * sending, so only one of each waits in the queue.
     */
    private static final int MSG_PAGE_QUERY = 0;
    private static final int MSG_RELOAD = 1;
    private static final int MSG_LOAD_THUMB = 2;
    private static final int MSG_SCROLL_TO_BOTTOM = 3;
    private static final int MSG_SCROLL_TO_TOP = 4;

    /**
     * Length in milliseconds of every spring of the frame started through startArrowScroll.
     */
    private static final int BOUNCE_DURATION = 600;

    /**
     * The live content view; it is the source of each snapshot and is re-added on reload.
     */
    private View mCurView = null;

    /**
     * Drawable sizes come from intrinsic sizes read in loadDrawables and set the drawing bounds in
     * dispatchDraw.
     */
    private int mLogoWidth;
    private int mLogoHeight;
    private Drawable mLogo;
    private int mArrowTopWidth;
    private int mArrowTopHeight;
    private Drawable mArrowTop;
    private int mArrowBottomWidth;
    private int mArrowBottomHeight;
    private Drawable mArrowBottom;
    /**
     * These gate both drawing an arrow and whether a release may choose PRE or NEXT; they are set
     * directly or from the Flip page state.
     */
    private boolean mIsShowArrowTop = false;
    private boolean mIsShowArrowBottom = false;

    /**
     * mCurTextResId is the text drawn beside the arrows: the pre-loading text while a finger is
     * down, switched back to the loading text on release.
     */
    private int mTextLoadingResId;
    private int mCurTextResId;
    private int mTextPreLoadingResId;

    private IPageLoadListener mPageLoadListener = null;

    private Flip mFlip;
    private int mLogoResId;
    private int mArrowTopResId;
    private int mArrowBottomResId;
    /**
     * mScrollView holds only mContainLayout, and mContainLayout holds the live view, the snapshot
     * image, or both during a slide.
     */
    private InternalScrollView mScrollView;
    private LinearLayout mContainLayout;

    /**
     * mBackupView shows mBitmap, the snapshot of the last page; mUseBackupView is true only while
     * that snapshot is placed in the container and not yet recycled.
     */
    private ImageView mBackupView = null;
    private Bitmap mBitmap = null;
    private String mVersion = null;
    private boolean mUseBackupView;
    private int mAnimStatus = ANIM_STATUS_NONE;
    /**
     * Set only when a release chose a page direction; computeScroll clears it and sends the page
     * query once the spring finishes, so a plain spring back to 0 never loads a page.
     */
    private boolean mIsArrowBounceScrolling = false;
    private Scroller mArrowBounceScroller;
    /**
     * Guards building and recycling the snapshot so the bitmap and mUseBackupView change together.
     */
    private Object mBackupLock;
    /**
     * Filled by buildBitmap with the snapshot's measured height; the vertical slide uses it as the
     * container height.
     */
    private ViewHeight mViewHeight;

    @SuppressWarnings("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_RELOAD:
                        Log.d(TAG, "msg reload");
                        // Reload only applies when the current view is still attached somewhere;
                        // it is rebuilt to fill the viewport from the top.
                        if (null != mCurView && null != mCurView.getParent()) {
                            addViewWithNoAnimationAndMatchParent(mCurView);
                        }
                        break;
                    case MSG_PAGE_QUERY:
                        if (mPageLoadListener != null) {
                            // The snapshot is built before the listener is told, so the old page
                            // stays visible as an image even if the listener hands over the new
                            // view right away.
                            switch (msg.arg1) {
                                case FLAG_PAGE_PRE:
                                    buildBackupView();
                                    mPageLoadListener.onLoadPrePage();
                                    break;
                                case FLAG_PAGE_NEXT:
                                    buildBackupView();
                                    mPageLoadListener.onLoadNextPage();
                                    break;
                            }
                        }
                        break;
                    case MSG_LOAD_THUMB:
                        if (mPageLoadListener != null) {
                            mPageLoadListener.onLoadThumb();
                        }
                        break;
                    case MSG_SCROLL_TO_BOTTOM:
                        // The full content height is passed, and ScrollView.scrollTo clamps it to
                        // the last valid offset, so the content ends at its bottom; the frame is
                        // then reset so no gap is shown.
                        int scrollRange = mScrollView.comVerticalScrollRange();
                        mScrollView.scrollTo(0, scrollRange);
                        SlideView.this.scrollTo(0, 0);
                        break;
                    case MSG_SCROLL_TO_TOP:
                        mScrollView.scrollTo(0, 0);

                        SlideView.this.scrollTo(0, 0);

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Without attributes no resource ids are read, so only the scroll view is built here.
     */
    public SlideView(Context context) {
        super(context);

        initUIScrollView(context);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Order matters: init reads the resource ids that loadDrawables loads, and
        // initUIScrollView must create mScrollView before loadDrawables writes the arrow heights
        // into it.
        init(context, attrs);
        initUIScrollView(context);
        loadDrawables();
    }

    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
        initUIScrollView(context);
        loadDrawables();
    }

    /**
     * Decides for each touch whether a drag scrolls its own content or pulls the parent SlideView;
     * it casts getParent to SlideView, so it works only as that view's direct child.
     */
    private static class InternalScrollView extends ScrollView {

        private static final int DRAGGING_TYPE_UNKNOW = 0;
        private static final int DRAGGING_TYPE_Y = 2;
        /**
         * Chosen direction, set on release and kept until hideDownloadBar or hidePageArrow sets it
         * back to NONE; each release checks for NONE, so only the first qualifying release sets
         * it.
         */
        private int mFlagPage = FLAG_PAGE_NONE;


        /**
         * These are placeholder sizes until loadDrawables copies in the real arrow drawable
         * heights. The one-argument SlideView constructor never calls loadDrawables, so there they
         * stay 33.
         */
        private int mArrowTopHeight = 33;
        private int mArrowBottomHeight = 33;
        /**
         * mLastY is the reference y for the next move's delta and is set to -1 on release;
         * mFirstDownY is where the gesture began, used for the drag threshold.
         */
        private float mLastY;
        private float mFirstDownY;
        private int mDraggingType;
        /**
         * Pixels the finger must travel from the down point before a drag counts as vertical and
         * may pull the frame.
         */
        private static final int MIN_DIFF = 10;

        public InternalScrollView(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Interception sees ACTION_DOWN even when a child takes it, so the gesture start and
            // the pre-loading text are always set here.
            if (MotionEvent.ACTION_DOWN == ev.getAction()) {
                int y = (int) ev.getY();
                mFirstDownY = y;
                mLastY = y;
                mDraggingType = DRAGGING_TYPE_UNKNOW;

                SlideView container =
                        ((SlideView) getParent());
                container.mCurTextResId = container.mTextPreLoadingResId;
            }
            return super.onInterceptTouchEvent(ev);
        }

        /**
         * Exposes the protected scroll range to the outer class for scrollToBottom.
         */
        public int comVerticalScrollRange() {
            return computeVerticalScrollRange();
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {

            // The event counts as handled unless it is passed on to ScrollView's own handling
            // below.
            boolean retval = true;
            int diff = 0;
            final int y = (int) ev.getY();
            final int scrollY = getScrollY();
            final int scrollRange = computeVerticalScrollRange();
            final int height = getHeight();
            final int scrollRangeTop = 0;
            // Largest scrollY the content can reach; with content 2000 high in an 800 high view it
            // is 1200.
            final int scrollRangeBottom = scrollRange - height;

            SlideView container =
                    ((SlideView) getParent());
            // Negative means the frame is pulled down, showing the top gap; positive means pulled
            // up, showing the bottom gap.
            int containerScrollY = container.getScrollY();

            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    container.mCurTextResId = container.mTextLoadingResId;

                    // PRE is chosen when the top arrow is allowed and the frame is pulled further
                    // than the arrow height; with an arrow 33 high, a frame scrollY of -50
                    // qualifies because -50 < -33.
                    if (container.mIsShowArrowTop
                            && (containerScrollY + diff < -mArrowTopHeight)
                            && mFlagPage == FLAG_PAGE_NONE) {
                        mFlagPage = FLAG_PAGE_PRE;

                        Log.i(TAG, "ScrollView ACTION MOVE FLAG_PAGE_PRE");
                    }

                    if (container.mIsShowArrowBottom
                            && (containerScrollY + diff > mArrowBottomHeight)
                            && mFlagPage == FLAG_PAGE_NONE) {
                        mFlagPage = FLAG_PAGE_NEXT;

                        Log.i(TAG, "ScrollView ACTION MOVE FLAG_PAGE_NEXT");
                    }

                    //强制翻页效果
                    int dstY = 0;
                    // A page release springs the frame to the arrow position, keeping the arrow in
                    // sight, and marks the bounce so computeScroll queries the page when it ends;
                    // any other release springs back to 0.
                    if (mFlagPage == FLAG_PAGE_PRE) {
                        dstY = -mArrowTopHeight;
                        container.mIsArrowBounceScrolling = true;
                        container.startArrowScroll(0, containerScrollY, 0, dstY);
                    } else if (mFlagPage == FLAG_PAGE_NEXT) {
                        dstY = mArrowBottomHeight;
                        container.mIsArrowBounceScrolling = true;
                        container.startArrowScroll(0, containerScrollY, 0, dstY);
                    } else {
                        if (containerScrollY != 0) {
                            container.startArrowScroll(0, containerScrollY, 0, dstY);
                        }
                    }

                    mLastY = -1f;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The drag turns vertical once the finger is more than MIN_DIFF pixels from
                    // its down point, and stays so until the next ACTION_DOWN.
                    if (mDraggingType == DRAGGING_TYPE_UNKNOW
                            && (int) Math.abs(mFirstDownY - y) > MIN_DIFF) {
                        mDraggingType = DRAGGING_TYPE_Y;
                    }

                    // A finger moving down first shrinks an upward pull and otherwise pulls the
                    // frame down once the content is at its top; the frame moves half the finger
                    // distance, truncated, so mLastY 300 and y 340 give diff -20.
                    if (mLastY < y) {
                        if (containerScrollY > 0) {
                            if (mDraggingType == DRAGGING_TYPE_Y) {
                                diff = (int) (mLastY - y) / 2;
                            }
                        } else if (scrollY <= scrollRangeTop) {
                            if (mDraggingType == DRAGGING_TYPE_Y) {
                                diff = (int) (mLastY - y) / 2;
                            }
                        }
                    } else {
                        // A finger moving up first shrinks a downward pull and otherwise pulls the
                        // frame up once the content is at its bottom; mLastY 340 and y 300 give
                        // diff 20.
                        if (containerScrollY < 0) {
                            if (mDraggingType == DRAGGING_TYPE_Y) {
                                diff = (int) (mLastY - y) / 2;
                            }
                        } else if (scrollY >= scrollRangeBottom) {
                            if (mDraggingType == DRAGGING_TYPE_Y) {
                                diff = (int) (mLastY - y) / 2;
                            }
                        }
                    }

                    mLastY = y;
                    break;
            }

            // When the frame moves, the reference y is shifted by the same diff and ScrollView's
            // handling is skipped; the content only scrolls itself while the frame sits at 0.
            if (diff != 0) {
                mLastY += diff;
                container.scrollBy(0, diff);
            } else {
                if (containerScrollY == 0) {
                    retval = super.onTouchEvent(ev);
                }
            }
            return retval;
        }
    }

    /**
     * Mutable holder so buildBitmap can hand back the measured height as well as the bitmap.
     */
    private class ViewHeight {
        private int mHeight;
    }

    public void setVersion(String version) {
    }

    /**
     * Posted to the handler so it runs after any pending reload that rebuilds the content.
     */
    public void scrollToBottom() {
        mHandler.sendEmptyMessage(MSG_SCROLL_TO_BOTTOM);
    }

    public void scrollToTop() {
        mHandler.sendEmptyMessage(MSG_SCROLL_TO_TOP);
    }

    /**
     * Lays the view out at the given exact width with an unbounded height, so the snapshot covers
     * the whole content rather than the visible part. Returns a 4444 copy of the drawing cache, or
     * null when the cache cannot be built or memory runs out.
     */
    private Bitmap buildBitmap(View view, int width, ViewHeight viewHeight) {
        Bitmap bitmap = null;
        try {

            view.setDrawingCacheEnabled(true);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(),
                    view.getMeasuredHeight());

            ViewTreeObserver observer = getViewTreeObserver();
            // Runs this tree's pre-draw listeners before the cache is built, after the fresh
            // measure and layout.
            observer.dispatchOnPreDraw();

            // Measured height of the full content, used later as the vertical slide distance.
            viewHeight.mHeight = view.getMeasuredHeight();

            view.buildDrawingCache();
            view.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
            bitmap = view.getDrawingCache();
            // When the first attempt yields nothing, it retries once with a white cache
            // background.
            if (bitmap == null) {
                view.setDrawingCacheBackgroundColor(CACHE_BG_COLOR);
                bitmap = view.getDrawingCache();
            }

            if (bitmap != null) {
                // copy the bitmap,otherwise the returned bitmap may change after setDrawingCacheEnabled(false);
                bitmap = bitmap.copy(Bitmap.Config.ARGB_4444, false);
            }

            view.setDrawingCacheEnabled(false);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Drops any pending query so only the latest one is delivered; arg1 holds the direction as it
     * stands when sent.
     */
    private void pageQuery() {
        mHandler.removeMessages(MSG_PAGE_QUERY);
        Message msg = mHandler.obtainMessage(MSG_PAGE_QUERY);
        msg.arg1 = mScrollView.mFlagPage;
        mHandler.sendMessage(msg);
    }

    /**
     * Coalesces thumb requests into a single pending message.
     */
    private void loadThumb() {
        mHandler.removeMessages(MSG_LOAD_THUMB);
        mHandler.sendMessage(Message.obtain(mHandler, MSG_LOAD_THUMB));
    }

    /**
     * loadDrawables reloads the drawables and arrow sizes for the new configuration before the
     * relayout is queued.
     */
    public void configChange(Configuration newConfig) {
        loadDrawables();

        mHandler.removeMessages(MSG_RELOAD);
        Message msg = mHandler.obtainMessage(MSG_RELOAD);
        mHandler.sendMessage(msg);
    }

    /**
     * Reads only the attributes present in the XML; each of the five index positions fills one
     * resource id field, and ids not given stay 0. The TypedArray must be recycled after use.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.SlideView);
        final int count = ta.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = ta.getIndex(i);
            switch (attr) {
                case 0:
                    mArrowTopResId = ta.getResourceId(attr, -1);
                    break;
                case 1:
                    mArrowBottomResId = ta.getResourceId(attr, -1);
                    break;
                case 2:
                    mLogoResId = ta.getResourceId(attr, -1);
                    break;
                case 3:
                    mTextPreLoadingResId = ta.getResourceId(attr, -1);
                    break;
                case 4:
                    mTextLoadingResId = ta.getResourceId(attr, -1);
                    break;
                default:
                    break;
            }
        }
        ta.recycle();
    }

    private void loadDrawables() {
        mArrowTop = getResources().getDrawable(mArrowTopResId);
        mArrowBottom = getResources().getDrawable(mArrowBottomResId);
        mLogo = getResources().getDrawable(mLogoResId);

        mArrowTopHeight = mArrowTop.getIntrinsicHeight();
        mArrowTopWidth = mArrowTop.getIntrinsicWidth();

        mArrowBottomHeight = mArrowBottom.getIntrinsicHeight();
        mArrowBottomWidth = mArrowBottom.getIntrinsicWidth();

        mLogoHeight = mLogo.getIntrinsicHeight();
        mLogoWidth = mLogo.getIntrinsicWidth();

        // The inner view gets the same heights used for drawing, so the release thresholds match
        // the arrows on screen.
        mScrollView.mArrowTopHeight = mArrowTopHeight;
        mScrollView.mArrowBottomHeight = mArrowBottomHeight;
    }

    private void initUIScrollView(Context context) {
        // The spring scroller and the snapshot ImageView are created once here and reused for the
        // life of the view; mContainLayout is attached only by the add methods.
        mArrowBounceScroller = new Scroller(getContext());

        mScrollView = new InternalScrollView(context);
        mViewHeight = new ViewHeight();
        mBackupLock = new Object();
        mContainLayout = new LinearLayout(context);

        mScrollView.setVerticalScrollBarEnabled(false);

        addView(mScrollView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mBackupView = new ImageView(context);

        // Lets child views take focus before the scroll view itself does.
        mScrollView
                .setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    /**
     * Null is ignored; the new logo keeps the width and height read in loadDrawables, so it is
     * drawn into those bounds.
     */
    public void updateLogo(Drawable d) {
        if (null == d) {
            return;
        }

        mLogo = d;
    }

    /**
     * Clears the chosen direction, refreshes the arrow flags from the Flip, and springs the frame
     * back to 0 when it is pulled.
     */
    public void hidePageArrow() {
        Log.i(TAG, "change flag page to FLAG_PAGE_NONE hidePageArrow");
        mScrollView.mFlagPage = FLAG_PAGE_NONE;
        setSlideViewAttributesOfFlip();

        int scrollY = getScrollY();

        if (scrollY != 0) {
            startArrowScroll(0, scrollY, 0, 0);
        }
    }

    public void setCanLoadNextPage(boolean canLoad) {
        mIsShowArrowBottom = canLoad;
    }

    public void setCanLoadPrePage(boolean canLoad) {
        mIsShowArrowTop = canLoad;
    }

    public void setPageLoadListener(IPageLoadListener listener) {
        mPageLoadListener = listener;
    }

    /**
     * Called on the handler's thread: the page callbacks right after the snapshot is built, and
     * onLoadThumb after a slide animation ends.
     */
    public interface IPageLoadListener {
        void onLoadPrePage();

        void onLoadNextPage();

        void onLoadThumb();
    }

    /**
     * Swaps the live view in the container for a bitmap snapshot of it. Nothing changes when there
     * is no current view or the scroll view has no width yet; if the bitmap cannot be built the
     * live view stays.
     */
    private void buildBackupView() {
        Log.d(TAG, "build backup view");

        synchronized (mBackupLock) {
            // Any older snapshot is recycled before a new one replaces mBitmap.
            if (mUseBackupView) {
                recycleBackupView();
            }

            if (mCurView != null) {
                int width = mScrollView.getWidth();
                if (width <= 0) {
                    Log.w(TAG, "scrollViewWidth <= 0 , return buildBackupView");
                    return;
                }

                mBitmap = buildBitmap(mCurView, width, mViewHeight);

                if (mBitmap != null) {
                    mBackupView.setImageBitmap(mBitmap);
                    mUseBackupView = true;

                    mContainLayout.removeView(mCurView);

                    // A view can have only one parent, so the image view is detached from wherever
                    // it still sits before being added.
                    ViewGroup vg = (ViewGroup) mBackupView.getParent();
                    if (vg != null) {
                        vg.removeView(mBackupView);
                    }

                    mContainLayout.addView(mBackupView,
                            new ViewGroup.LayoutParams(width,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    /**
     * Clears the ImageView before recycling so it never draws a recycled bitmap; only the flag
     * stops further use of the snapshot.
     */
    private void recycleBackupView() {
        synchronized (mBackupLock) {
            if (mUseBackupView) {
                mUseBackupView = false;
                mBackupView.setImageBitmap(null);
                if (mBitmap != null && !mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
            }
        }
    }

    /**
     * Only resets the direction; the frame offset is reset separately by the callers.
     */
    private void hideDownloadBar() {
        Log.i(TAG, "change flag page to FLAG_PAGE_NONE hideDownloadBarWithNoAnimation");
        mScrollView.mFlagPage = FLAG_PAGE_NONE;
    }

    /**
     * Draws the decorations for the exposed gap before the children, so content is drawn on top.
     * At negative scrollY the area above the scroll view's top is on screen, and the logo's bottom
     * sits 40 pixels above that top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int scrollY = getScrollY();
        if (scrollY < 0) {
            int dstY;
            int dstXLogo;
            int dstXArrow;

            int offsetY = 40;
            dstY = -offsetY;
            dstXLogo = (mScrollView.getWidth() - mLogoWidth) / 2;
            mLogo.setBounds(dstXLogo,
                    dstY - mLogoHeight,
                    dstXLogo + mLogoWidth,
                    dstY);

            mLogo.draw(canvas);

            int start = mScrollView.getLeft();
            int limit = mScrollView.getRight();
            int top = mScrollView.getTop();

            final int distance = 100;
            // The arrow's left edge is 100 pixels left of the scroll view's center; with left 0
            // and right 1080 it is at 440.
            dstXArrow = (limit - start) / 2 + start - distance;
            Paint paint = new Paint();
            paint.setTextSize(18.0f);
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            if (mVersion != null && !"".equals(mVersion)) {
                canvas.drawText(mVersion, dstXArrow + mArrowTopWidth + 25,
                        top - mArrowTopHeight / 4 - 20, paint);
            }

            // The top arrow is hidden once NEXT is chosen, so only the active direction shows.
            if (mIsShowArrowTop && mScrollView.mFlagPage != FLAG_PAGE_NEXT) {
                mArrowTop.setBounds(dstXArrow, top - mArrowTopHeight,
                        dstXArrow + mArrowTopWidth, top);
                mArrowTop.draw(canvas);

                // Text baseline sits a quarter arrow height above the content's top; with an arrow
                // 33 high, 33 / 4 = 8 pixels.
                canvas.drawText(getResources().getString(mCurTextResId),
                        dstXArrow + mArrowTopWidth + 5, top - mArrowTopHeight
                                / 4, paint);
            }
        }

        if (scrollY > 0) {
            int dstXArrow;

            // Drawn just below the scroll view's bottom edge; the baseline is at b + height / 3 *
            // 2 in integer math, so 33 gives 22.
            if (mIsShowArrowBottom && mScrollView.mFlagPage != FLAG_PAGE_PRE) {
                int l = mScrollView.getLeft();
                int r = mScrollView.getRight();
                int b = mScrollView.getBottom();

                final int distance = 100;
                dstXArrow = (r - l) / 2 + l - distance;
                mArrowBottom.setBounds(dstXArrow, b, dstXArrow
                        + mArrowBottomWidth, b + mArrowBottomHeight);
                mArrowBottom.draw(canvas);

                Paint paint = new Paint();
                paint.setTextSize(18.0f);
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                canvas.drawText(getResources().getString(mCurTextResId),
                        dstXArrow + mArrowBottomWidth + 5, b
                                + mArrowBottomHeight / 3 * 2, paint);
            }
        }

        // Children are drawn last, over the decorations.
        super.dispatchDraw(canvas);
    }

    /**
     * Called during drawing; while the spring runs, the frame follows it and invalidates to get
     * the next frame. When it has finished and the bounce was a page bounce, the query is sent
     * exactly once.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mArrowBounceScroller.computeScrollOffset()) {
            scrollTo(mArrowBounceScroller.getCurrX(), mArrowBounceScroller.getCurrY());
            invalidate();
        } else {
            if (mIsArrowBounceScrolling) {
                mIsArrowBounceScrolling = false;
                pageQuery();
            }
        }
    }

    private void startArrowScroll(int startX, int startY, int endX, int endY) {
        // Scroller takes deltas, so a spring from -50 to -33 is started with dy 17.
        mArrowBounceScroller.startScroll(startX, startY, endX - startX, endY - startY, BOUNCE_DURATION);
        invalidate();
    }

    /**
     * Stops any slide and removes the snapshot image from the container; the bitmap itself is not
     * recycled here.
     */
    public void cancelAllAnimation() {
        mContainLayout.clearAnimation();
        mContainLayout.setAnimation(null);

        if (mBackupView.getParent() != null) {
            mContainLayout.removeView(mBackupView);
        }
    }

    /**
     * Same reset as addViewWithNoAnimation, but the container and view match the parent and
     * fillViewport is on, so the view fills the visible height even when shorter.
     */
    public void addViewWithNoAnimationAndMatchParent(View view) {
        Log.i(TAG, "no anim match parent");

        if (view != null) {
            mAnimStatus = ANIM_STATUS_NONE;

            // Reset order: drop the snapshot and animation, empty both layouts, clear the
            // direction and both scroll offsets, then rebuild the tree.
            recycleBackupView();
            cancelAllAnimation();
            mContainLayout.removeAllViews();
            mScrollView.removeAllViews();

            hideDownloadBar();
            scrollTo(0, 0);
            mScrollView.scrollTo(0, 0);

            mScrollView.addView(mContainLayout,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            // The view is detached from its old parent first, since adding a view that still has a
            // parent throws.
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null) {
                vg.removeView(view);
            }
            mCurView = view;
            if (view instanceof Flip) {
                Log.d(TAG, "[debug] Set Flip");
                setFlip((Flip) view);
            } else {
                clearSlideViewAttributesOfFlip();
            }
            mContainLayout
                    .addView(mCurView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            mScrollView.setFillViewport(true);
        }
    }

    /**
     * Rebuilds the tree with a wrap-content container, so the view scrolls by its own height, and
     * refreshes the arrow flags from the Flip.
     */
    public void addViewWithNoAnimation(View view) {
        Log.i(TAG, "no anim");

        if (view != null) {
            mAnimStatus = ANIM_STATUS_NONE;

            recycleBackupView();
            cancelAllAnimation();
            mContainLayout.removeAllViews();
            mScrollView.removeAllViews();

            hideDownloadBar();
            scrollTo(0, 0);
            mScrollView.scrollTo(0, 0);

            mScrollView.addView(
                    mContainLayout,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null) {
                vg.removeView(view);
            }
            mCurView = view;
            if (view instanceof Flip) {
                Log.d(TAG, "[debug] Set Flip");
                setFlip((Flip) view);
            } else {
                clearSlideViewAttributesOfFlip();
            }
            setSlideViewAttributesOfFlip();
            mContainLayout
                    .addView(mCurView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Slides the new view in from the right. Without a laid-out width or a previous view it falls
     * back to addViewWithNoAnimation.
     */
    public void addViewWithRightInAnimation(View view) {
        Log.i(TAG, "right in anim");

        if (view != null) {
            int width = mScrollView.getWidth();
            if (width != 0 && null != mCurView) {
                mAnimStatus = ANIM_STATUS_RIGHT_IN;

                recycleBackupView();
                cancelAllAnimation();
                mContainLayout.removeAllViews();
                mScrollView.removeAllViews();

                hideDownloadBar();
                scrollTo(0, 0);
                mScrollView.scrollTo(0, 0);

                mContainLayout.setOrientation(LinearLayout.HORIZONTAL);

                mScrollView.addView(
                        mContainLayout,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                ViewGroup vg = (ViewGroup) view.getParent();
                if (vg != null) {
                    vg.removeView(view);
                }

                if (mUseBackupView && mBitmap != null) {
                    mBackupView.setImageBitmap(mBitmap);
                    mContainLayout.addView(mBackupView,
                            new LinearLayout.LayoutParams(width,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                    mContainLayout.getLayoutParams().width = width * 2;
                }
                mCurView = view;
                if (view instanceof Flip) {
                    Log.d(TAG, "[debug] Set Flip");
                    setFlip((Flip) view);
                } else {
                    clearSlideViewAttributesOfFlip();
                }
                // Each child gets exactly the scroll view's width, so the slide offsets below line
                // up with whole pages.
                mContainLayout
                        .addView(view,
                                new LinearLayout.LayoutParams(width,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));

                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Refreshes the arrow flags once the new view is in place and the slide
                        // begins.
                        setSlideViewAttributesOfFlip();// ensure tha Flip Status is okay
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // At the end the snapshot is removed and the listener is asked for thumbs.
                        cancelAllAnimation();
                        loadThumb();
                        Log.i(TAG, "addViewWithRightInAnimation anim end mAnimStatus " + mAnimStatus
                                + "-->" + ANIM_STATUS_NONE);
                        mAnimStatus = ANIM_STATUS_NONE;
                    }
                };

                // The slide moves the container along x from one width to 0.
                float start = width;
                float end = 0;
                if (mUseBackupView) {
                    start = 0;
                    end = -width;
                }

                Animation anim = new TranslateAnimation(start, end, 0, 0);
                // Duration is distance * 1.3 clamped to 350..450 ms; a width of 300 gives 390 ms,
                // and a width of 1080 gives 450.
                anim.setDuration((int) Math.max(
                        Math.min(Math.abs(end - start) * RIGHT_IN_ANIM_SPEED, RIGHT_IN_AMIN_MAX_DURATION),
                        RIGHT_IN_AMIN_MIN_DURATION));
                anim.setAnimationListener(animationListener);
                mContainLayout.startAnimation(anim);
            } else {
                addViewWithNoAnimation(view);
            }
        }
    }

    /**
     * Slides vertically between the snapshot and the new view. The snapshot is not recycled here,
     * since it is part of the animation; without a width or previous view it falls back to
     * addViewWithNoAnimation.
     */
    public void addViewWithUpOrDownAnimation(View view) {
        Log.i(TAG, "up or down anim");

        if (view != null) {
            int width = mScrollView.getWidth();
            if (width != 0 && null != mCurView) {
                mAnimStatus = ANIM_STATUS_UP_OR_DOWN;

                // Content scroll offset captured before the reset, so the slide can start where
                // the user left the old page.
                final int scrollY = mScrollView.getScrollY();

                cancelAllAnimation();
                mContainLayout.removeAllViews();
                mScrollView.removeAllViews();

                mContainLayout.setOrientation(LinearLayout.VERTICAL);

                mScrollView.addView(
                        mContainLayout,
                        new ViewGroup.LayoutParams(
                                width,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                ViewGroup vg = (ViewGroup) view.getParent();
                if (vg != null) {
                    vg.removeView(view);
                }

                Log.i(TAG, "up or down anim scroll view width = " + width);

                // Reports the size from the last layout pass, since the new children are not laid
                // out yet.
                int containerHeight = mContainLayout.getHeight();
                Log.i(TAG, "up or down anim contain layout height = " + containerHeight);

                Log.i(TAG, "addViewWithUpOrDownAnimation mScrollView.mFlagPage = " + mScrollView.mFlagPage);

                // Direction read before hideDownloadBar clears it.
                int flag = mScrollView.mFlagPage;

                hideDownloadBar();
                // Frame pull offset captured before it is reset to 0; it is part of the starting
                // position.
                final int offsetY = getScrollY();

                scrollTo(0, 0);
                mScrollView.scrollTo(0, 0);

                // For PRE the new view goes above the snapshot; otherwise it goes below it, in the
                // switch further down.
                switch (flag) {
                    case FLAG_PAGE_PRE:
                        mContainLayout.addView(view,
                                new LinearLayout.LayoutParams(width,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                        break;
                }

                if (mUseBackupView) {
                    mContainLayout.addView(mBackupView,
                            new ViewGroup.LayoutParams(width,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                    // With a snapshot present, the slide distance is the snapshot's measured
                    // height.
                    containerHeight = mViewHeight.mHeight;
                    Log.i(TAG, "up or down anim contain layout height (in buildBitmap) = " + containerHeight);
                }

                mCurView = view;
                if (view instanceof Flip) {
                    setFlip((Flip) view);
                } else {
                    clearSlideViewAttributesOfFlip();
                }

                switch (flag) {
                    case FLAG_PAGE_PRE:
                        break;
                    default:
                        mContainLayout
                                .addView(view,
                                        new LinearLayout.LayoutParams(width,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        break;
                }

                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        setSlideViewAttributesOfFlip();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cancelAllAnimation();
                        loadThumb();
                        Log.i(TAG, "addViewWithUpOrDownAnimation anim end mAnimStatus " + mAnimStatus
                                + "-->" + ANIM_STATUS_NONE);
                        mAnimStatus = ANIM_STATUS_NONE;
                    }
                };

                float start = 0;
                float end = 0;
                Log.i(TAG, "pageFlag = " + flag + ", scrollContainY = " + offsetY);
                switch (flag) {
                    case FLAG_PAGE_PRE:
                        if (mUseBackupView) {
                            // Previous page: the layout starts one snapshot height plus the bounce
                            // offset above its place and slides down to 0. For example, with
                            // containerHeight 800 and offsetY -33, it starts at -767.
                            start = -containerHeight - offsetY;
                            end = 0;
                        } else {
                            start = -containerHeight - offsetY;
                            end = 0;
                        }
                        break;
                    default:
                        if (mUseBackupView) {
                            // For NEXT the container starts where the old page appeared and slides
                            // up by its height; offsetY 33, scrollY 1200 and height 2000 give
                            // start -1233 and end -2000, a 767-pixel travel capped to 550 ms.
                            start = -offsetY - scrollY;
                            end = -containerHeight;
                        } else {
                            start = -offsetY - scrollY;
                            end = -containerHeight;
                        }
                        break;
                }

                Log.i(TAG, "animYStart = " + start + ",animYEnd = " + end);
                Animation anim = new TranslateAnimation(0, 0, start, end);
                // Distance * 1.3 clamped to 350..550 ms.
                anim.setDuration((int) Math.max(
                        Math.min(Math.abs(end - start) * UP_OR_DOWN_ANIM_SPEED, UP_OR_DOWN_AMIN_MAX_DURATION),
                        UP_OR_DOWN_AMIN_MIN_DURATION));
                anim.setAnimationListener(animationListener);
                mContainLayout.startAnimation(anim);
            } else {
                addViewWithNoAnimation(view);
            }
        }
    }

    /**
     * The Flip is kept so the arrow flags can be refreshed later from its page state.
     */
    private void setFlip(Flip flip) {
        mFlip = flip;
    }

    /**
     * Refreshes the arrow flags after the page state of the current Flip view changes.
     */
    public void updatePageStatus() {
        setSlideViewAttributesOfFlip();
    }

    /**
     * Does nothing without a Flip; the first page turns off the top arrow and the last page the
     * bottom arrow, so a single page shows neither.
     */
    private void setSlideViewAttributesOfFlip() {
        if (mFlip != null) {
            boolean isFirstPage = mFlip.isFirstPage();
            boolean isLastPage = mFlip.isLastPage();
            Log.d(TAG, "[debug] First[" + isFirstPage
                    + "]&Last[" + isLastPage + "]");
            if (isFirstPage) {
                setCanLoadPrePage(false);
            } else {
                setCanLoadPrePage(true);
            }
            if (isLastPage) {
                setCanLoadNextPage(false);
            } else {
                setCanLoadNextPage(true);
            }
        }
    }

    /**
     * Content that is not a Flip has no page state, so both arrows are turned off.
     */
    private void clearSlideViewAttributesOfFlip() {
        mFlip = null;
        setCanLoadPrePage(false);
        setCanLoadNextPage(false);
    }

    /**
     * Implemented by content views that report their place in a page sequence; it decides which
     * pull directions are offered.
     */
    public interface Flip {
        boolean isFirstPage();

        boolean isLastPage();
    }
}
