/*
 * Draws a "selected" drawable as a slider under a row of equal-width items and lets the user drag
 * it or tap an item to choose one. Items go into an internal horizontal LinearLayout through
 * addViewEnd. onLayout derives the item width and places the slider at the current item.
 * onTouchEvent moves mCurX during a drag and, on release, starts a Scroller toward the nearest or
 * tapped item. dispatchDraw advances that Scroller each frame and, when it ends, commits mWillItem
 * to mCurItem and notifies the listener.
 */
package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.syvorio.wowsearch.R;

/**
 * 带有移动背景条的水平线性容器布局
 * 继承FrameLayout，在FrameLayout的后面添加了一个水平线性容器mBackItems
 * 调用addViewEnd添加的控件将会添加到mBackItems中。 
 */
public class PaddingRadioControl extends FrameLayout {

	/**
	 * State machine shared by touch, layout and draw: idle, slider held by a finger, and snap
	 * animation running.
	 */
	private static final int ENOTHING = 0 ;
	private static final int EDROPTOUCHING = 1;
	private static final int EDROPSLIDING = 2;
 
	private LinearLayout mBackItems = null ;
	private Context mContext = null ;
	private Drawable mCurDraw = null ;
	/**
	 * Used as a divisor in onTouchEvent; it keeps its last value when the row has no items.
	 */
	private int mItemWidth = 1  ;
	private int mState = ENOTHING ;
	private int mCurItem = 0 ;
	private int mWillItem = 0;  //下次要变的子项
	/**
	 * The slider's left edge in this view's coordinates, left padding included.
	 */
	private int mCurX = 0 ;  
	private int mTouchDownX = 0 ;  
	private int mLastX = 0 ; //按下时滑块所在的位置
	
	private int mLeftPadding = 0;
	private int mTopPadding = 0;
	private int mRightPadding = 0;
	private int mItemHeight = 0 ;	
	private int mBtnHeight = 0 ;	
	private Scroller mArrowBounceScroller;	
	
	/**
	 * When true the slider is painted before the children, so the items appear on top of it.
	 */
	private boolean mSelectUnder = true ;
	
	private IPaddingRadioSelectListener mSelectListener = null ;
		
	
	public PaddingRadioControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);	
		InitControl(context);
	}
	public PaddingRadioControl(Context context)
	{
		super(context);	
		InitControl(context);
	}
	public PaddingRadioControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);	
		InitControl(context);
	}
	private void InitControl(Context context)
	{
		mContext = context ;	
		mBackItems = new LinearLayout(mContext);
		mBackItems.setOrientation(LinearLayout.HORIZONTAL);
		addView(mBackItems, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
		mCurDraw = getResources().getDrawable(R.drawable.tab_bevel_selected); 
		mArrowBounceScroller = new Scroller(getContext());
		setBackgroundResource(R.drawable.tab_bevel_unselected);
		
		// The slider's height; dispatchDraw centres it vertically within the item height.
		mBtnHeight = (int)getResources().getDimension(R.dimen.plural_selector_btn_height) ;	
		
	}
	
	public void addViewEnd(View aView) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Weight 1 on every item splits the row evenly, matching the width / count calculation in
		// onLayout.
		lp.weight = 1f;
		mBackItems.addView(aView, lp);		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// A relayout cancels a running slide without committing mWillItem; mCurX is then
		// recomputed from mCurItem.
		if (mState == EDROPSLIDING) {
			mArrowBounceScroller.abortAnimation();
			mState = ENOTHING;
		}
		super.onLayout(changed, l, t, r, b);		
		int aCount = mBackItems.getChildCount();
		if (aCount != 0)
		{
			
			// Integer division, e.g. a 300px row with 4 items gives 75.
			mItemWidth = mBackItems.getWidth() / aCount;
		}		
		mLeftPadding = this.getPaddingLeft() ;
		mTopPadding = this.getPaddingTop() ;
		mRightPadding = this.getPaddingRight();
		mItemHeight = mBackItems.getHeight();
		// E.g. mCurItem 2, width 75, left padding 10 gives 160.
		mCurX = mCurItem*mItemWidth+mLeftPadding;
		Log.d ("xxxx", "*******************onLayout mCurX=" + mCurX );

	};
	
	@Override   
	protected void dispatchDraw(Canvas canvas)
	{
		if (!mSelectUnder)
			super.dispatchDraw(canvas);
		Log.d ("xxxx", "*******************dispatchDraw mCurX=" + mCurX );
		if (mState == EDROPSLIDING){
			// computeScrollOffset advances the animation, and invalidate schedules the next frame;
			// once it returns false the target item is committed.
			if (mArrowBounceScroller.computeScrollOffset()){
				mCurX = mArrowBounceScroller.getCurrX(); 
				
				
				Log.d("XXX", "*****mBtnHeight*****" + mBtnHeight + "*****top********" + (mTopPadding+(mItemHeight - mBtnHeight)/2) + "**********bottom***********" +(mTopPadding+mItemHeight-(mItemHeight - mBtnHeight)/2));
				mCurDraw.setBounds(mCurX, mTopPadding+(mItemHeight - mBtnHeight)/2, mCurX+mItemWidth, mTopPadding+mItemHeight-(mItemHeight - mBtnHeight)/2) ;
				invalidate() ;
			} else {
				mState = ENOTHING ;
				// The listener fires only when the index actually changes.
				if (mCurItem != mWillItem){
					mCurItem = mWillItem;
					if (mSelectListener != null)					
						mSelectListener.onSelectChanged(mCurItem);
				}
			}
		}
		else
			Log.d("XXX", "*****mBtnHeight*****" + mBtnHeight + "*****top********" + (mTopPadding+(mItemHeight - mBtnHeight)/2) + "**********bottom***********" +(mTopPadding+mItemHeight-(mItemHeight - mBtnHeight)/2));
		// The vertical inset is half the height difference, e.g. item height 60 and button 40 give
		// top padTop+10 and bottom padTop+50.
		mCurDraw.setBounds(mCurX, mTopPadding+(mItemHeight - mBtnHeight)/2, mCurX+mItemWidth, mTopPadding+mItemHeight-(mItemHeight - mBtnHeight)/2) ;
		mCurDraw.draw(canvas) ;		
		if (mSelectUnder)
			super.dispatchDraw(canvas);				
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean retValue = true;		
		int x =(int) event.getX();
		switch (event.getAction())
		{
		case MotionEvent.ACTION_CANCEL:
			if (mState == EDROPTOUCHING){
				// A cancelled drag returns the slider to where it was at the press.
				mCurX = mLastX;
				mState = ENOTHING;
				invalidate();
			}
			retValue = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_DOWN:
			Log.d("xxx", " ***********down x=" + x + " mCurX =" + mCurX +  " aItemWidth =" + mItemWidth);
			// Compares against mTouchDownX from the previous drag press; past 10px the parent is
			// asked not to intercept this gesture.
			if (Math.abs(x - mTouchDownX)>10){
				Log.d("xxx", " ***********move requestDisallowInterceptTouchEvent***********");
				getParent().requestDisallowInterceptTouchEvent(true);
			}			

			// A press inside the slider's horizontal span starts a drag, remembering the finger x
			// and slider x.
			if (x >= mCurX && x <= mCurX+mItemWidth)
			{								
				Log.d("xxx", " ***********down TOUCHING*********" );					
				mTouchDownX = x ;
				mLastX = mCurX ; 
				mState = EDROPTOUCHING ;			
				break;
			}
			// 未按在滑块上时，继续按移动事件处理
		case MotionEvent.ACTION_MOVE:
			Log.d("xxx", " ***********move x=" + x + " mCurX =" + mCurX);
			if (mState == EDROPTOUCHING){
				Log.d("xxx", " ***********move EDROPTOUCHING***********" );
				// The slider follows the finger's offset and is clamped inside the padded width.
				mCurX = mLastX + x - mTouchDownX;
				if (mCurX < mLeftPadding)
					mCurX = mLeftPadding;
				if (mCurX > getWidth()-mItemWidth-mRightPadding)
					mCurX = getWidth()-mItemWidth-mRightPadding;					
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			Log.d("xxx", " ***********UP UP x=" + x + " mCurX =" + mCurX);
			if (mState == EDROPTOUCHING){				
				// Snap example with width 100 and padding 0: mCurX 160 gives remainder 60 and item
				// 1; 60>50 moves to item 2 with +40. mCurX 130 gives -30, back to item 1.
				int aX = (mCurX-mLeftPadding)%mItemWidth ;				
				mWillItem = (mCurX-mLeftPadding)/mItemWidth;
							
				if (aX>mItemWidth/2) {//向右至一半+1
					mWillItem++;
					aX = mItemWidth - aX;
				}else				
					aX = -aX;
				
				// Already aligned, so the selection is committed without animation.
				if (aX == 0) {	//正好,不需要动画,马上就用
					mState = ENOTHING;
					if (mCurItem != mWillItem){
						mCurItem = mWillItem;
						if (mSelectListener != null)						
							mSelectListener.onSelectChanged(mCurItem);
					}			
				}
				else {
					mState = EDROPSLIDING;
					mArrowBounceScroller.startScroll(mCurX, 0, aX, 0, 300);
					invalidate();
				}										
				break;
			}
			else{
				//滑动起来的判断是输入没有滑动引起的当前子项变化,此时直接滑动到用户点击的项
				if (mState == EDROPSLIDING)
					mArrowBounceScroller.abortAnimation();				
				mState = EDROPSLIDING;
				
				// A tap off the slider targets the item under the finger, e.g. x=250 with width
				// 100 gives item 2 and a slide of 200-mCurX.
				int aItemIndex = (x-mLeftPadding)/mItemWidth ;
				if (aItemIndex < mBackItems.getChildCount()){
					mWillItem = aItemIndex ;
					int aX = (mItemWidth*aItemIndex-mCurX+mLeftPadding) ;
					mArrowBounceScroller.startScroll(mCurX, 0, aX, 0, 500);
					invalidate();
				}
				
			}										
			// 点击时的返回值交给父类决定
		default:
			// Reached by the tap branch of ACTION_UP and by unhandled actions, so super decides
			// the return value.
			retValue = super.onTouchEvent(event);			
		}
		return retValue ;
	};
	
	public void setOnSearchRangeListener(IPaddingRadioSelectListener aListener)
	{
		mSelectListener = aListener ;			
	}
		
	public void setSelectedItem(int aItemID)
	{
		mCurItem = aItemID;
		invalidate() ;
	}
}
