/*
 * Positions a single child View as a full-width band covering one of mMax equal vertical slices of
 * this layout, chosen by the 1-based mIndex. setNavScroll validates and stores the slice, then
 * requests a layout. onLayout derives the band's top and bottom from the stored values and the
 * current height. The band's appearance comes only from setNavScrollBarResource.
 */
package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 卷轴效果的自定义View
 * 根据 setNavScroll(index, max) 把滚动条放在第 index 段（共 max 段）的位置。
 */
public class NavScrollBar extends LinearLayout{
	private static final String TAG = NavScrollBar.class.getName();
	/**
	 * Both default to 1, so before any setNavScroll call the band fills the whole height.
	 */
	private int mIndex = 1 ;
	private int mMax = 1 ;

	private View mNavScrollBar;
	
	public NavScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInit();
	}
	
	public NavScrollBar(Context context){
		super(context);
		onInit();
	}
	
	
	
	private void onInit(){
		// Created in code, this is the only child; onLayout places it directly and ignores
		// LinearLayout's own arrangement.
		mNavScrollBar = new View(getContext());		
		addView(mNavScrollBar);
	}
	
	public void setNavScrollBarResource(int resId){
		mNavScrollBar.setBackgroundResource(resId);
	}
	
	public void setNavScroll(int index ,int max){
		// An invalid pair only logs and keeps the previous position.
		if (index >= 1 && max >= index) {
			mIndex = index ;
			mMax = max ;
			Log.d(TAG, "mIndex = " + mIndex + ",mMax = " + mMax);
			requestLayout();		
		}else{
			Log.e(TAG, "max should >= index && index > 0 ,max:" + max + ",index:" + index);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r-l;
		int h = b-t;
		Log.d(TAG, "width:" + w + ",height:" + h);
		// Example: h=300, mMax=3 gives a 100px band, and mIndex=2 gives top 100 and bottom
		// 300-100=200; with h=100 the band is 33px and slice 3 spans 66..100, so the last slice
		// absorbs the truncated pixels.
		int navScrollbarHeight = (int) (h*1.0f/mMax);
		int navScrollbarTopMargin = navScrollbarHeight*(mIndex-1);
		int navScrollbarBottomMargin = navScrollbarHeight*(mMax-mIndex);
		Log.d(TAG, "l:" + l + ",t:" + t + ",r:" + r + ",b:" + b);
		Log.d(TAG, "mNavScrollBar l:" + l + ",t:" + (t+navScrollbarTopMargin) + ",r:" + r + ",b:" + (h-navScrollbarBottomMargin));
		// Child coordinates are relative to this view, so the band starts at 0 rather than at l or
		// t.
		int nl = 0;
		int nr = w;
		int nt = navScrollbarTopMargin;
		int nb = h-navScrollbarBottomMargin;
		mNavScrollBar.layout(nl, nt, nr, nb);
		
	}

}
