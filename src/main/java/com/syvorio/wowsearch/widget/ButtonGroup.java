/*
 * Builds a two-level vertical menu: a column of first-level buttons, a divider, and a second
 * column of sub-buttons that slides in from the right when the chosen entry has children. Each
 * button is a WaterButton that wraps one Water item, which holds the text, an optional corner
 * bitmap, an id, optional children, a default child index and a background style. setContent must
 * run first to build the first column. After that, clicks or updateSelected rebuild the second
 * column from the chosen item's children and restyle the backgrounds. Selections are kept as two
 * indices, with -1 meaning none, and are reported through OnButtonClickListener, while raw touch
 * down and up on any button is forwarded through OnActionListener.
 */
package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvorio.wowsearch.R;

import java.util.ArrayList;
import java.util.List;

public class ButtonGroup extends LinearLayout {
	final static String TAG = "ButtonGroup";
	/**
	 * Duration of the sub-column slide-in in milliseconds, as taken by Animation.setDuration.
	 */
	private static final long ANIM_RUN_TIME = 280;
	
	//common param
    /**
	 * 文字大小
	 */
	private int mTextSize = 14;
	
	private ColorStateList mTextColor;
	/**
	 * Applied as the top padding of the first-level container in initLayoutParams.
	 */
	private int mFirstButtonsTopMargin; 
	private int mSecondButtonsTopMargin; 
	/**
	 * Background resources for the two containers. When built without attributes these stay 0, and
	 * setBackgroundResource(0) leaves the container without a background.
	 */
	private int mBgFirst; 
	private int mBgSecond; 
	private int mDividerMarginTop; 
	private int mDividerMarginBottom; 
	private int mDividerResId;
	/**
	 * Background resources by state. Normal is used for unselected plain items. HlArrow marks the
	 * selected end of the path: a selected child, a first item with no selected child, or a plain
	 * first item whose child is button-style. Hl marks a first item whose plain-style child is
	 * selected. BG_STYLE_BUTTON items always get the selector resource, whatever their state.
	 */
	private int mBgResNormal;
	private int mBgSelectorResId;
	private int mBgResHlArrow;
	private int mBgResHl;	
	/**
	 * Each list follows the child order of its container, so a list index is the position reported
	 * to the listener. mSecondButtons holds only the children of the last chosen first-level item.
	 */
	private List<WaterButton> mFirstButtons = new ArrayList<ButtonGroup.WaterButton>();
	private List<WaterButton> mSecondButtons = new ArrayList<ButtonGroup.WaterButton>();
	
	/**
	 * -1 means nothing is selected. Every lookup through these indices checks them against the
	 * list size first.
	 */
	private int mCurFirstBtnSelect = -1;
	private int mCurSecondBtnSelect = -1;
	
	private ImageView mDivider;
	
	private LinearLayout mFirstButtonsContainer;
	private LinearLayout mSecondButtonsContainer;
	
	private OnButtonClickListener mOnButtonClickListener = null;
	
	/**
	 * A Button bound to one Water item. It draws the item's bitmap over its normal content and
	 * reports touch down and up to the OnActionListener given at construction.
	 */
	public static class WaterButton extends Button {
		private Water mWater;
		private OnActionListener mOnActionListener;
		
		private void actionDown() {
			if(mOnActionListener != null)
				mOnActionListener.onActionDown();
		}
		
		private void actionUp() {
			if(mOnActionListener != null)
				mOnActionListener.onActionUp();
		}
		
		public WaterButton(Context context, Water water, OnActionListener onActionListener) {
			super(context);
			this.mWater = water;
			setText(water.mContent);
			mOnActionListener = onActionListener;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The bitmap is drawn after super.onDraw, so it sits on top of the text and
			// background, pinned to the top-right corner at x = width - bitmapWidth. For example,
			// a 120px-wide button with a 24px bitmap draws it at x=96, y=0.
			if(mWater != null && mWater.mWaterBitmap != null) {
				int w  = getWidth();
				int b = mWater.mWaterBitmap.getWidth();
				canvas.drawBitmap(mWater.mWaterBitmap, w - b, 0f, getPaint());
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Both DOWN and MOVE report actionDown, so the listener hears a down for every move
			// event. UP, CANCEL and any other action report up. The event still goes to super, so
			// normal click handling is kept.
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE: {
					actionDown();
					break;
				}
				default:{
					actionUp();
				}
			}
			
			return super.onTouchEvent(event);
		}
		
		public Water getWater() {
			return mWater;
		}
	}

	/**
	 * Plain data for one menu entry. It is read directly through its private fields by
	 * ButtonGroup, which encloses it.
	 */
	public static class Water {
		
		public static final int BG_STYLE_NONE = 0;
		public static final int BG_STYLE_BUTTON = 1;
		
		private Bitmap mWaterBitmap;
		private String mContent;
		private int mSubWaterSelectIndexDefault;//当SubWater有内容时，默认选择的index
		private List<Water> mSubWaterList;
		private String mId;
		private int mBgStyle = BG_STYLE_NONE;//背景风格
		
		public Water(Bitmap waterBitmap, String content, String id, List<Water> subWaterList,
				int subWaterSelectIndexDefault, int bgStyle) {
			mWaterBitmap = waterBitmap;
			mContent = content;
			mSubWaterList = subWaterList;
			mId = id;
			mSubWaterSelectIndexDefault = subWaterSelectIndexDefault;
			mBgStyle = bgStyle;
		}
		
		/**
		 * This form leaves mBgStyle at BG_STYLE_NONE.
		 */
		public Water(Bitmap waterBitmap, String content, String id, List<Water> subWaterList,
				int subWaterSelectIndexDefault) {
			mWaterBitmap = waterBitmap;
			mContent = content;
			mSubWaterList = subWaterList;
			mId = id;
			mSubWaterSelectIndexDefault = subWaterSelectIndexDefault;
		}
		
		public Water(Bitmap waterBitmap, String content, String id, int bgStyle) {
			this(waterBitmap, content, id, null, 0, bgStyle);
		}
		
		public Water(Bitmap waterBitmap, String content, String id) {
			this(waterBitmap, content, id, null, 0);
		}
		
		public List<Water> getSubWaterList() {
			return mSubWaterList;
		} 
		
		public String getContent() {
			return mContent;
		}
		
		public String getId() {
			return mId;
		}
	}
	
	
	public interface OnButtonClickListener {
		void onButtonClick(int btnFirstPosition, WaterButton btnFirst,int btnSecondPosition,  WaterButton btnSecond);
	}
	
	public ButtonGroup(Context context) {
		super(context);
		initLayoutParams();
	}
	
	public ButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array= context.obtainStyledAttributes(attrs, R.styleable.ButtonGroup);
		final int N = array.getIndexCount();
		// Only the attributes present in the XML are visited. Each case label is a position in the
		// R.styleable.ButtonGroup array, so these numbers must track that array's order.
		for (int i = 0; i < N; i++) {
			int index = array.getIndex(i);
			switch (index) {
				case 0:
					mBgResNormal = array.getResourceId(index, -1);
					break;
				case 1:
					mBgResHlArrow = array.getResourceId(index, -1);
					break;
				case 2:
					mBgResHl = array.getResourceId(index, -1);
					break;
				case 3:
					mBgSelectorResId = array.getResourceId(index, -1);
					break;
				case 4:
					mBgFirst = array.getResourceId(index, -1);
					break;
				case 5:
					mBgSecond= array.getResourceId(index, -1);
					break;
				case 6:
					mTextSize = array.getDimensionPixelSize(index, mTextSize);
					break;
				case 7:
					mTextColor = array.getColorStateList(index);
					break;
				case 8:
					mDividerResId = array.getResourceId(index, -1);
					break;
				case 9:
					mDividerMarginTop = array.getDimensionPixelSize(index, mDividerMarginTop);
					break;
				case 10:
					mDividerMarginBottom = array.getDimensionPixelSize(index, mDividerMarginBottom);
					break;
				case 11:
					mFirstButtonsTopMargin = array.getDimensionPixelSize(index, mFirstButtonsTopMargin);
					break;
				case 12:
					mSecondButtonsTopMargin= array.getDimensionPixelSize(index, mSecondButtonsTopMargin);
					break;
			}
		}
		// initLayoutParams runs after the attributes are read, so the containers and divider pick
		// up the backgrounds and padding set above.
		array.recycle();
		initLayoutParams();
	}

	/**
	 * Creates the two containers and the divider but attaches none of them; setContent and
	 * setSubContent do that.
	 */
	private void initLayoutParams() {
		setOrientation(LinearLayout.VERTICAL);
		mFirstButtonsContainer= new LinearLayout(getContext());
		mFirstButtonsContainer.setOrientation(LinearLayout.VERTICAL);
		mFirstButtonsContainer.setBackgroundResource(mBgFirst);
		mFirstButtonsContainer.setPadding(0, mFirstButtonsTopMargin, 0, 0);
		
		mSecondButtonsContainer= new LinearLayout(getContext());
		mSecondButtonsContainer.setOrientation(LinearLayout.VERTICAL);
		mSecondButtonsContainer.setBackgroundResource(mBgSecond);
		
		mDivider= new ImageView(getContext());
		mDivider.setBackgroundResource(mDividerResId);
	}
	
	public int getFirstSelected() {
		return mCurFirstBtnSelect;
	}
	
	public int getSecondSelected() {
		return mCurSecondBtnSelect;
	}
	
	/**
	 * Sends the current selection to the listener again without changing it. Nothing is sent
	 * without a valid first selection, and btnSecond is null when no child is selected.
	 */
	public void redispatchSelectEvent() {
		WaterButton btnFirst = null;
		if(mCurFirstBtnSelect >= 0 && mCurFirstBtnSelect < mFirstButtons.size()) {
			btnFirst = mFirstButtons.get(mCurFirstBtnSelect);
		}
		WaterButton btnSecond = null;
		if(mCurSecondBtnSelect >= 0 && mCurSecondBtnSelect < mSecondButtons.size()) {
			btnSecond = mSecondButtons.get(mCurSecondBtnSelect);
		}
		if(mOnButtonClickListener != null && btnFirst != null)
			mOnButtonClickListener.onButtonClick(mCurFirstBtnSelect, btnFirst,mCurSecondBtnSelect, btnSecond);
	}
	
	/**
	 * Find the index of the first menu by the menu id
	 * @param subMenuId :key exist in the water's getId()
	 * @return the index, or -1 if not found
	 */
	public int getFirstIndex(String subMenuId) {
		// A null id is treated as an empty string so that equals can be called on it. With
		// duplicate ids, the first matching position wins.
		if(subMenuId == null) {
			subMenuId = "";
		}
		int ret = -1;
		final int N = mFirstButtons.size();
		for(int i = 0; i < N; i++) {
			WaterButton f = mFirstButtons.get(i);
			if(subMenuId.equals(f.getWater().getId())) {
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Find the index of the sub menu by the menu id 
	 * @param subMenuId :key exist in the water's getId()
	 * @return the index, or -1 if not found
	 */
	public int getSelectedIndex(String subMenuId) {
		// Searches only the second-level buttons currently built, which are the children of the
		// most recently chosen first-level item.
		if(subMenuId == null) {
			subMenuId = "";
		}
		int ret = -1;
		final int N = mSecondButtons.size();
		for(int i = 0; i < N; i++) {
			WaterButton f = mSecondButtons.get(i);
			if(subMenuId.equals(f.getWater().getId())) {
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * @param secondIndex 如果此值小于0，则使用FirstButton的所有SubMenu项的第一个默认个选项
	 */
	public void updateSelected(int firstIndex, int secondIndex) {
		Log.d(TAG, "updateSelected firstSelected["+firstIndex+"],secondSelected["+secondIndex+"]");
		// An out-of-range first index ignores the whole call and leaves the state untouched.
		// Unlike a click, this method never notifies OnButtonClickListener.
		if(firstIndex < 0 || firstIndex >= mFirstButtons.size()) 
			return;
		mCurFirstBtnSelect = firstIndex;
		mCurSecondBtnSelect = secondIndex;
		WaterButton btn = null;
		//先处理First
		if(mCurFirstBtnSelect >= 0 && mCurFirstBtnSelect < mFirstButtons.size()) {
			btn = mFirstButtons.get(mCurFirstBtnSelect);
			if(btn.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
				btn.setBackgroundResource(mBgSelectorResId);
			}else{
				btn.setBackgroundResource(mBgResNormal);
			}
			btn.setSelected(false);
			// A negative secondIndex is replaced by the item's default. For example,
			// updateSelected(2, -1) on an item whose default child index is 1 selects child 1.
			if(mCurSecondBtnSelect < 0) {
				mCurSecondBtnSelect = btn.getWater().mSubWaterSelectIndexDefault;
			}
		}
		// If the item has children, the second column is rebuilt and its slide-in replayed.
		// Otherwise the column is detached and emptied, and the second selection drops to -1.
		if(btn != null && btn.getWater() != null) {
			if(btn.getWater().getSubWaterList() != null) {
				setSubContent(btn.getWater().getSubWaterList());
			}else if(mSecondButtonsContainer.getParent() != null){
				removeView(mSecondButtonsContainer);
				mSecondButtonsContainer.removeAllViews();
				mSecondButtons.clear();
				mCurSecondBtnSelect = -1;
			}
		}
		// With a valid child selected, the child gets the arrow background and the first item gets
		// the plain highlight. With no valid child, the first item itself gets the arrow
		// background.
		if(mCurSecondBtnSelect >= 0 && mCurSecondBtnSelect < mSecondButtons.size()) {
			WaterButton f = mSecondButtons.get(mCurSecondBtnSelect);
			if(f.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
				f.setBackgroundResource(mBgSelectorResId);
			}else{
				f.setBackgroundResource(mBgResHlArrow);
			}
			WaterButton s = btn;
			
			if(s.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
				s.setBackgroundResource(mBgSelectorResId);
			}else{
				s.setBackgroundResource(mBgResHl);
			}
		}else{//no valid second selection
			if(btn.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
				btn.setBackgroundResource(mBgSelectorResId);
			}else{
				btn.setBackgroundResource(mBgResHlArrow);
			}
		}
		
		requestLayout();
	}
	
	
	public void setContent(List<Water> water) {
		final int N = (water == null) ?  0 : water.size();
		// Clears both columns, so the second column stays detached until setSubContent adds it
		// back.
		removeAllViews();
		mFirstButtonsContainer.removeAllViews();
		mSecondButtonsContainer.removeAllViews();
		mFirstButtons.clear();
		mSecondButtons.clear();
		
		LayoutParams lp;
		for(int i = 0; i < N; i++) {
			WaterButton btn = new WaterButton(getContext(), water.get(i), mInnerOnActionListener);
			btn.setTextColor( mTextColor);
			btn.getPaint().setTextSize( mTextSize);
			btn.setGravity(Gravity.CENTER);
			if(btn.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
				btn.setBackgroundResource(mBgSelectorResId);
			}else{
				btn.setBackgroundResource(mBgResNormal);
			}
			// Ids restart at 0 in each column, so the same id can appear in both. The click
			// listeners locate buttons by indexOf instead.
			btn.setId(i);
			btn.setOnClickListener(mFirstBtnOnClickListener);
			
			lp= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mFirstButtonsContainer.addView(btn, lp);
			mFirstButtons.add(btn);
		}
		
		// Rebuilding drops any earlier selection, although mCurSecondBtnSelect keeps its old value
		// here.
		mCurFirstBtnSelect = -1;
		
		lp= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mFirstButtonsContainer, lp);
		
		//divider
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = mDividerMarginTop;
		lp.bottomMargin = mDividerMarginBottom;
		addView(mDivider, lp);
		
		// The layout ends up as the first column followed by the divider. The second column is
		// appended below them later.
		requestLayout();
	}
	
	/**
	 * Replaces the second column's buttons with the given children, attaching the container the
	 * first time, and then replays the slide-in.
	 */
	private void setSubContent(List<Water> water) {
		final int N = (water == null) ?  0 : water.size();
		mSecondButtonsContainer.removeAllViews();
		mSecondButtons.clear();
		LayoutParams lp;
		for(int i = 0; i < N; i++) {
			WaterButton btn = new WaterButton(getContext(), water.get(i), mInnerOnActionListener);
			btn.setTextColor( mTextColor);
			btn.getPaint().setTextSize( mTextSize);
			btn.setGravity(Gravity.CENTER);
			if(btn.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
				btn.setBackgroundResource(mBgSelectorResId);
			}else{
				btn.setBackgroundResource(mBgResNormal);
			}
			
			btn.setId(i);
			btn.setOnClickListener(mSecondBtnOnClickListener);
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mSecondButtonsContainer.addView(btn, lp);
			mSecondButtons.add(btn);
		}
		// The container is attached only when it has no parent, because adding a view that already
		// has a parent makes Android throw IllegalStateException.
		if(mSecondButtonsContainer.getParent() == null) {
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(mSecondButtonsContainer, lp);	 
		}
		
		// The X offset moves from 1.0 times the container's own width to 0, so the column slides
		// in from the right while Y stays fixed. Clearing any running animation first lets each
		// click restart the slide from the beginning.
		Animation am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f,Animation.RELATIVE_TO_SELF,
				0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f);
		am.setDuration(ANIM_RUN_TIME);
		am.setInterpolator(new AccelerateInterpolator());
		mSecondButtonsContainer.clearAnimation();
		mSecondButtonsContainer.setAnimation(null);
		mSecondButtonsContainer.startAnimation(am);
	}
	
	/**
	 * Handles a tap on a first-level button. It restores the old first button, selects the tapped
	 * one with its default child, rebuilds or removes the second column, restyles both, and
	 * notifies the listener.
	 */
	private OnClickListener mFirstBtnOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The previously selected first button goes back to its unselected background before
			// the new one is styled.
			if(mCurFirstBtnSelect >= 0 && mCurFirstBtnSelect < mFirstButtons.size()) {
				WaterButton f = mFirstButtons.get(mCurFirstBtnSelect);
				if(f.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
					f.setBackgroundResource(mBgSelectorResId);
				}else{
					f.setBackgroundResource(mBgResNormal);
				}
				f.setSelected(false);
			}
			
			WaterButton s = (WaterButton) v;
			mCurFirstBtnSelect = mFirstButtons.indexOf(v);
			// The default child is chosen on every tap, so an earlier child choice under this item
			// is not remembered.
			mCurSecondBtnSelect = s.mWater.mSubWaterSelectIndexDefault;
			
			if(s != null && s.getWater() != null) {
				if(s.getWater().getSubWaterList() != null) {
					setSubContent(s.getWater().getSubWaterList());
				}else if(mSecondButtonsContainer.getParent() != null){
					removeView(mSecondButtonsContainer);
					mSecondButtonsContainer.removeAllViews();
					mSecondButtons.clear();
					mCurSecondBtnSelect = -1;
				}
			}
			WaterButton s2 = null;
			// If the chosen child is button-style, the first item gets the arrow background. If
			// the child is plain, the child gets the arrow and the first item gets Hl.
			if(mCurSecondBtnSelect >= 0 && mCurSecondBtnSelect < mSecondButtons.size()) {
				s2 = mSecondButtons.get(mCurSecondBtnSelect);
				
				if(s2.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
					s2.setBackgroundResource(mBgSelectorResId);
					if(s.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
						s.setBackgroundResource(mBgSelectorResId);
					}else{
						s.setBackgroundResource(mBgResHlArrow);
					}
				}else{
					s2.setBackgroundResource(mBgResHlArrow);
					if(s.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
						s.setBackgroundResource(mBgSelectorResId);
					}else{
						s.setBackgroundResource(mBgResHl);
					}
				}
			}else{//no valid second selection
				if(s.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
					s.setBackgroundResource(mBgSelectorResId);
				}else{
					s.setBackgroundResource(mBgResHlArrow);
				}
			}
			
			// s2 is null and the second index is -1 or out of range whenever no child ended up
			// selected.
			if(mOnButtonClickListener != null)
				mOnButtonClickListener.onButtonClick(mCurFirstBtnSelect, s, mCurSecondBtnSelect, s2);
			
			requestLayout();
		}
	};
	
	/**
	 * Handles a tap on a second-level button. It restores the previous child, highlights the
	 * tapped one, restyles the parent first-level button, and notifies the listener.
	 */
	private OnClickListener mSecondBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mCurSecondBtnSelect >= 0 && mCurSecondBtnSelect < mSecondButtons.size()) {
				WaterButton f = mSecondButtons.get(mCurSecondBtnSelect);
				if(f.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
					f.setBackgroundResource(mBgSelectorResId);
				}else{
					f.setBackgroundResource(mBgResNormal);
				}
				f.setSelected(false);
			}
			
			WaterButton s2 = (WaterButton) v;
			if(s2.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
				s2.setBackgroundResource(mBgSelectorResId);
			}else{
				s2.setBackgroundResource(mBgResHlArrow);
			}
			
			// A plain parent takes HlArrow when the tapped child is button-style and Hl otherwise,
			// matching the rule used in the first-level handler.
			if(mCurFirstBtnSelect >= 0 && mCurFirstBtnSelect < mFirstButtons.size()) {
				WaterButton s = mFirstButtons.get(mCurFirstBtnSelect);
				if(s.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
					s.setBackgroundResource(mBgSelectorResId);
				}else{
					if(s2.getWater().mBgStyle == Water.BG_STYLE_BUTTON) {
						s.setBackgroundResource(mBgResHlArrow);
					}else{
						s.setBackgroundResource(mBgResHl);
					}
				}
				s.setSelected(false);
			}
			
			// The new index is stored only after the old child has been restored, because that
			// restore step reads the previous value.
			mCurSecondBtnSelect = mSecondButtons.indexOf(v);
			
			s2.setSelected(true);
			
			WaterButton s = null;
			if(mCurFirstBtnSelect >= 0) {
				s = mFirstButtons.get(mCurFirstBtnSelect);
			}
			
			if(mOnButtonClickListener != null)
				mOnButtonClickListener.onButtonClick(mCurFirstBtnSelect, s, mCurSecondBtnSelect, s2);
		}
	};
	
	/**
	 * 内部Button事件监听
	 */
	private OnActionListener mInnerOnActionListener = new OnActionListener() {
		// Shared by every WaterButton built in this group, so a single OnActionListener set on the
		// group hears touches from all buttons, including ones created after it was set.
		@Override
		public void onActionUp() {
			actionUp();
		}
		
		@Override
		public void onActionDown() {
			actionDown();
		}
	};

	public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
		this.mOnButtonClickListener = onButtonClickListener;
	}
	
	public interface OnActionListener {
		void onActionUp();
		void onActionDown();
	}
	
	private OnActionListener mOnActionListener;

	/**
	 * This listener is separate from OnButtonClickListener. It receives raw touch down and up
	 * events, not selections.
	 */
	public void setOnActionListener(OnActionListener onActionListener) {
		this.mOnActionListener = onActionListener;
	}
	
	private void actionDown() {
		if(mOnActionListener != null)
			mOnActionListener.onActionDown();
	}
	
	private void actionUp() {
		if(mOnActionListener != null)
			mOnActionListener.onActionUp();
	}
}
