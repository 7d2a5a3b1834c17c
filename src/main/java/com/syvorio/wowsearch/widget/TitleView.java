/*
 * Builds a horizontal title bar in code from the TitleView XML attributes: a home tab, a manager
 * tab with a count badge, a search box with search and voice buttons, and a back button. The
 * constructor copies the attributes into fields, then creates the views, lays them out and
 * attaches listeners, in that order because each step uses the results of the one before. Clicks
 * and taps post messages to a Handler instead of acting directly. The handler updates the
 * highlighted tab through invokeSelected and then calls the registered listener interfaces. The
 * shared state is mSelected, the current tab, which decides how search requests and highlight
 * changes behave; getTitleTag and setTitleTag save and restore it along with the typed keyword.
 */
package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.utils.DralaLix;

public class TitleView extends LinearLayout
{
	/**
	 * Integer flags for the Message arg fields, which hold ints rather than booleans; the handler
	 * compares against them to get the boolean back.
	 */
	private static final int TRUE = 1;
	private static final int FALSE = 0;
	
	final static String TAG = "TitleView";
    
	/**
	 * The what codes handled by mHandler; each click listener posts one of these instead of acting
	 * directly.
	 */
	private static final int MSG_SEARCH = 0;
    private static final int MSG_SELECT = 1;
    private static final int MSG_BACK = 2;
    private static final int MSG_VOICE_SEARCH = 3;
	
    /**
     * Upper bound on the search text length, enforced by mInputFilter.
     */
    protected static final int MAX_INPUT_LENGTH = 30;
    
    /**
     * Tab identifiers stored in mSelected and passed as which to OnTitleClickListener; NONE is the
     * state before the first selection.
     */
    public static final int HOME = 1;
    public static final int MANAGER = 2;
    public static final int SEARCH = 3;
    public static final int NONE = -1;
    
    private WowSearchMain mContext;
	private TextView mHome;
	private TextView mManager;
	private TextView mSearchButton;
	private TextView mVoiceSearchButton;
	private TextView mBackButton;
    private EditText mSearchInput;
    private TextView mManagerTip;
    private OnTitleClickListener mClickListener;
    private OnBackEventListener mBackBtnClickListener;
    private OnSearchEventListener mSearchEventListener;
    private OnVoiceSearchButtonClickListener mVoiceSearchButtonClickListener;
    
    /**
     * Fixed view ids; SEARCH_INPUT_ID lets the RelativeLayout rules in buildSearch place the
     * buttons relative to the search box.
     */
    private final static int BACK_ID = 0x00326521; 
    private final static int SEARCH_INPUT_ID = 0x00326520; 
    
    /**
     * Current tab, compared with the new value in invokeSelected and changeToSelected to decide
     * which old highlight to undo and whether to clear the search text.
     */
    private int mSelected = NONE;
    /**
     * Resource ids, colours and pixel sizes read from the XML attributes in the constructor; any
     * attribute left out of the XML leaves its field at 0.
     */
    private int mHomeNormalResId;
    private int mHomeHlResId;
    private int mHomeTextResId;
    private int mManagerNormalResId;
    private int mManagerHlResId;
    private int mManagerTextResId;
    private int mManagerTipResId;
    private int mSearchInputNormalResId;
    private int mSearchInputHlResId;
    private int mSearchInputHintResId;
    private int mDividerResId;
    private int mTextSize;
    private int mSearchInputTextSize;
    private int mSearchInputTextColor;
    private int mTextColorHl;
    private int mTextColorNormal;
    private int mSearchInputWidthPort;
    private int mSearchInputWidthLand;
    private int mSearchButtonBgResId;
    private int mVoiceSearchButtonBgResId;
    private int mBackButtonBgResId;
    private int mBackTextTipResId;
    private int mBackTextTipMarginRight;
    /**
     * Whether the manager badge was visible when setManagerTip last started, reported by hasTip.
     */
    private boolean mHasTip;
    private int mManagerTipTextColor;
    private int mManagerTipTextSize;
	
    

	public TitleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mInputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Attributes are matched by their index in the styleable array, so the case numbers must
		// follow the declaration order of the TitleView attributes; getIndexCount covers only
		// attributes actually set, so missing ones keep the field default of 0 rather than the -1
		// fallbacks used here.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleView);
                int count = typedArray.getIndexCount();  
                for (int i = 0; i < count; i++) {   
                    int attr = typedArray.getIndex(i);   
                    // indices of the R.styleable.TitleView attributes
                    switch (attr) {  
                    case 0:
                        mHomeHlResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 1:
                        mHomeNormalResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 2:
                        mHomeTextResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 3:
                        mManagerHlResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 4:
                        mManagerNormalResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 5:
                        mManagerTextResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 6:
                        mManagerTipResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 7:
                        mManagerTipTextColor = typedArray.getColor(attr, -1);
                        break;
                    case 8:
                        mManagerTipTextSize = typedArray.getDimensionPixelSize(attr, -1);
                        break;
                    case 9:
                        mTextSize = typedArray.getDimensionPixelSize(attr, -1);
                        break;
                    case 10:
                        mTextColorHl = typedArray.getColor(attr, -1);
                        break;
                    case 11:
                        mTextColorNormal = typedArray.getColor(attr, -1);
                        break;
                    case 12:
                        mSearchInputHlResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 13:
                        mSearchInputNormalResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 14:
                        mSearchInputTextSize = typedArray.getDimensionPixelSize(attr, -1);
                        break;
                    case 15:
                        mSearchInputTextColor = typedArray.getColor(attr, -1);
                        break;
                    case 16:
                        mSearchInputHintResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 17:
                        mSearchInputWidthLand = typedArray.getDimensionPixelSize(attr, -1);
                        break;
                    case 18:
                        mSearchInputWidthPort = typedArray.getDimensionPixelSize(attr, -1);
                        break;
                    case 19:
                        mSearchButtonBgResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 20:
                        mVoiceSearchButtonBgResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 21:
                        mBackButtonBgResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 22:
                        mBackTextTipResId = typedArray.getResourceId(attr, -1);
                        break;
                    case 23:
                                mBackTextTipMarginRight = typedArray.getDimensionPixelSize(attr, 0);
                                break;
                    case 24:
                        mDividerResId = typedArray.getResourceId(attr, -1);
                        break;
                    }
                    
                }
                // Recycled before init runs, so every value has to be copied into a field first.
                typedArray.recycle();
		
                // Order matters: init builds the views from the attribute fields, initLayout adds
                // those views to this layout, and setInnerListener attaches listeners to them;
                // mInputFilter and mHandler are field initializers, which run before this body, so
                // init can already use the filter.
                init(context);
		initLayout(context);
		setInnerListener();
	}

	/**
	 * Shows or hides the caret and soft keyboard for the search box; when showing, the caret moves
	 * to the end of the current text so that typing appends.
	 */
	public void setCursor(boolean visible) 
	{
	    Log.d(TAG,"setCursor visible["+visible+"]");
	    mSearchInput.setCursorVisible(visible);
	    if(visible)
	    {
	        String kw = mSearchInput.getEditableText().toString();
	        mSearchInput.setSelection(kw==null?0:kw.length());
	        mInputMethodManager.showSoftInputFromInputMethod(mSearchInput.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
	    }
	    else
        {
            mInputMethodManager.hideSoftInputFromWindow(mSearchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}


	@SuppressWarnings("deprecation")
	private void init(Context context) 
	{
	    // The cast throws ClassCastException unless the view is created with a WowSearchMain
	    // context; the reference is passed to the DralaLix calls in the click listeners.
	    mContext = (WowSearchMain)context;
	    
		// Each tab is a TextView whose icon is a top compound drawable and whose text size is in
		// raw pixels, matching the pixel values read from XML.
		mHome = new TextView(context);
		mHome.setGravity(Gravity.CENTER_HORIZONTAL);
		mHome.setCompoundDrawablesWithIntrinsicBounds(0, mHomeNormalResId, 0, 0);
		mHome.setText(mHomeTextResId);
		mHome.setTextColor(mTextColorNormal);
		mHome.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		
		mManager = new TextView(context);
		mManager.setGravity(Gravity.CENTER_HORIZONTAL);
		mManager.setCompoundDrawablesWithIntrinsicBounds(0, mManagerNormalResId, 0, 0);
		mManager.setText(mManagerTextResId);
		mManager.setTextColor(mTextColorNormal);
		mManager.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		
		// Badge for the manager tab; buildManager hides it until setManagerTip shows a count.
		mManagerTip = new TextView(context);
		mManagerTip.setBackgroundResource(mManagerTipResId);
		mManagerTip.setTextColor(mManagerTipTextColor);
		mManagerTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, mManagerTipTextSize);
		mManagerTip.setGravity(Gravity.CENTER);

		// Single-line input limited by mInputFilter, with the keyboard action set to search; the
		// caret starts hidden and appears only through setCursor.
		mSearchInput = new EditText(context);
		mSearchInput.setFilters(new InputFilter[]{ mInputFilter });
		mSearchInput.setSingleLine();
		mSearchInput.setId(SEARCH_INPUT_ID);
		mSearchInput.setBackgroundResource(mSearchInputNormalResId);
		mSearchInput.setHint(mSearchInputHintResId);
		mSearchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSearchInputTextSize);
		mSearchInput.setTextColor(mSearchInputTextColor);
		mSearchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchInput.setCursorVisible(false);
		
		// Icon-only buttons: the image is a top compound drawable and the text size is set tiny
		// because they carry no text.
		mSearchButton = new TextView(context);
		mSearchButton.setCompoundDrawablesWithIntrinsicBounds(0, mSearchButtonBgResId, 0, 0);
		mSearchButton.setTextSize(1f);
		
                mVoiceSearchButton = new TextView(context);
                mVoiceSearchButton.setCompoundDrawablesWithIntrinsicBounds(0, mVoiceSearchButtonBgResId, 0, 0);
                mVoiceSearchButton.setTextSize(1f);
                
		mBackButton = new TextView(context);
		mBackButton.setId(BACK_ID);
		mBackButton.setCompoundDrawablesWithIntrinsicBounds(0, mBackButtonBgResId, 0, 0);
		mBackButton.setGravity(Gravity.CENTER);
		mBackButton.setText(mBackTextTipResId);
		mBackButton.setTextColor(mTextColorNormal);
                mBackButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                
			
	}

	private void setInnerListener() 
	{
		// Tab clicks post MSG_SELECT with the keyboard flag off; the handler runs the selection
		// later, after this callback and the DralaLix report have returned.
		mHome.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
			    mHandler.sendMessage(Message.obtain(mHandler, MSG_SELECT, HOME, FALSE, ""));
			    DralaLix.titleHomeClick(mContext);
			}
		});

		mManager.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
			    mHandler.sendMessage(Message.obtain(mHandler, MSG_SELECT, MANAGER, FALSE, ""));
			    DralaLix.titleManagementClick(mContext);
			}
		});
		
		// Detects a tap on the search box: UP counts as a click only if it comes less than DUR ms
		// after DOWN and has moved less than DIS pixels on each axis. For example, DOWN at (10,10)
		// and UP at (50,20) after 200 ms gives dx 40, dy 10 and dt 200, so a search selection with
		// the keyboard shown is posted; the same UP after 500 ms is ignored.
		OnTouchListener onTouchListener = new OnTouchListener()
        {
		    
		    private static final long DUR = 440;
	        private static final float DIS = 300;
	        private float mX = -1;
            private float mY = -1;
            private long mTime = -1;

            @Override
            public boolean onTouch(View v, MotionEvent ev)
            {
                Log.d(TAG,"mSearchInput onTouch");
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Log.d(TAG,"mSearchInput onTouch DOWN");
                        mX = ev.getX();
                        mY = ev.getY();
                        mTime = System.currentTimeMillis();
                        break;
                    }
                    case MotionEvent.ACTION_OUTSIDE:
                    {
                        Log.d(TAG,"mSearchInput onTouch OUTSIDE");
                        mX = -1;
                        mY = -1;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    {
                        Log.d(TAG,"mSearchInput onTouch CANCEL");
                        mX = -1;
                        mY = -1;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        Log.d(TAG,"mSearchInput onTouch UP");
                        float ux = ev.getX();
                        float uy = ev.getY();
                        float dx = Math.abs(mX - ux);
                        float dy = Math.abs(mY - uy);
                        float dt = System.currentTimeMillis() - mTime;
                        Log.d(TAG,"dx["+dx+"],dy["+dy+"],dt["+dt+"]");
                        if(dx < DIS && dy < DIS && dt < DUR)
                        {
                            Log.d(TAG,"mSearchInput be clicked use touch");
                            mHandler.sendMessage(Message.obtain(mHandler, MSG_SELECT, SEARCH, TRUE, mSearchInput.getEditableText().toString()));
                            DralaLix.titleSearchClick(mContext);
                        }
                        break;
                    }
                }
                // Returning false leaves the event to the EditText, so focus, caret placement and
                // text selection still work.
                return false;
            }
        };
		mSearchInput.setOnTouchListener(onTouchListener);

		// Posts MSG_SEARCH with arg1 TRUE, so onSearchEvent reports the request as a user click.
		mSearchButton.setOnClickListener(new OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                mHandler.sendMessage(Message.obtain(mHandler, MSG_SEARCH, TRUE, -1));
                DralaLix.titleSearchClick(mContext);
                DralaLix.updateSearchMode(DralaLix.SearchMode.TEXT);
            }
		    
		});
		
                mVoiceSearchButton.setOnClickListener(new OnClickListener()
                {
            @Override
            public void onClick(View v)
            {
                // The handler hides the keyboard before calling the voice listener.
                mHandler.sendMessage(Message.obtain(mHandler, MSG_VOICE_SEARCH));
                DralaLix.titleVoiceClick(mContext);
            }
                    
                });
		
		mBackButton.setOnClickListener(new OnClickListener()
        	{
    		    @Override
    		    public void onClick(View v)
    		    {
    		        mHandler.sendEmptyMessage(MSG_BACK);
    		        DralaLix.titleBackClick(mContext);
    		    }
		   
                });
	}

    /**
     * Listener setters only store the reference; a later call replaces the earlier listener, and
     * each callback is skipped while its listener is null.
     */
    public void setOnTitleClickListener(OnTitleClickListener listener) 
	{
		mClickListener = listener;
	}
	
	public void setOnBackButtonClickListener(OnBackEventListener listener) 
	{
		mBackBtnClickListener = listener;
	}
	
	public void setOnSearchEventListener(OnSearchEventListener listener) 
	{
	    mSearchEventListener = listener;
	}
	
	public void setOnVoiceSearchButtonClickListener(OnVoiceSearchButtonClickListener listener) 
        {
            mVoiceSearchButtonClickListener = listener;
        }
	
	/**
	 * Snapshot of the title state that getTitleTag returns and setTitleTag accepts; callers hold
	 * it as an Object and must hand it back unchanged.
	 */
	private static class Tag 
	{
	    private int mWhich;
	    private boolean mShowSoftInput;
	    private String mKeywords;
	   
            @Override
            public String toString()
            {
                // Appends the fields to the default identity string, for the log lines in
                // getTitleTag and setTitleTag.
                return super.toString()+"mWhich["+mWhich+"],mShowSoftInput["+mShowSoftInput+"],mKeywords["+mKeywords+"]";
            }
            
	}
	
	/**
	 * 主界面顶部按钮响应接口
	 *
	 */
	public interface OnTitleClickListener 
	{
		void onClick(int which, boolean isSearchButtonClick);
	}
	
	/**
	 * 默认的back键响应接口
	 *
	 */
	public interface OnBackEventListener 
	{
		void onBack();
	}
	
	/**
	 * 默认的search button响应接口
	 *
	 */
	public interface OnSearchEventListener
	{
	    void onSearchEvent(boolean isFromUserClick, String keywords);
	}
	
	/**
         * Voice Search
         */
        public interface OnVoiceSearchButtonClickListener
        {
            void onVoiceButtonClick();
        }
	
	/**
	 * Selects a tab with all side effects: it sets the keyboard, swaps highlights, restores the
	 * keyword and finally notifies OnTitleClickListener. The new tab is highlighted first and the
	 * old one is reset only if it differs, so selecting the current tab again keeps both its
	 * highlight and its text.
	 */
	public void invokeSelected(int which, boolean showSoftInput, String key, boolean isSearchButtonClick)
	{
	    Log.d(TAG,"aaaa set selected which["+which+"],showSoftInput["+showSoftInput+"],key["+key+"]");
	    setCursor(showSoftInput);
            switch (which) {
            case HOME:
                mHome.setTextColor(mTextColorHl);
                mHome.setCompoundDrawablesWithIntrinsicBounds(0, mHomeHlResId, 0, 0);
                break;
            case MANAGER:
                mManager.setTextColor(mTextColorHl);
                mManager.setCompoundDrawablesWithIntrinsicBounds(0, mManagerHlResId, 0, 0);
                Log.d(TAG, "setSelected                 which = MANAGER");
                // Selecting the manager tab always hides its badge, because a count of 0 takes the
                // hide branch.
                setManagerTip(0);
                break;
            case SEARCH:
                mSearchInput.setBackgroundResource(mSearchInputHlResId);
                break;
            }

            if (mSelected != which) {
                // Switching tabs clears the input; the key parameter below may put text back.
                mSearchInput.setText("");
                switch (mSelected) {
                case HOME:
                    mHome.setTextColor(mTextColorNormal);
                    mHome.setCompoundDrawablesWithIntrinsicBounds(0, mHomeNormalResId, 0, 0);
                    break;
                case MANAGER:
                    mManager.setTextColor(mTextColorNormal);
                    mManager.setCompoundDrawablesWithIntrinsicBounds(0, mManagerNormalResId, 0, 0);
                    break;
                case SEARCH:
                    mSearchInput.setBackgroundResource(mSearchInputNormalResId);
                    break;
                }
            }
            mSelected = which;
            
            if(key!=null)// a null key leaves the input untouched
        		{
        		// Leading and trailing spaces are dropped, so " abc " becomes "abc".
        		mSearchInput.setText(key.trim());
        		} 

        	// Called on every selection, including a repeat selection of the current tab.
        	if (mClickListener != null) {
        	    mClickListener.onClick(which, isSearchButtonClick);
        	}
	}
	
	/**
	 * Selects which as the three-argument form does. If hideAllHl is set, it then turns the
	 * selected tab's highlight back off while keeping mSelected, so no tab looks selected but
	 * later selections still reset from the right state.
	 */
	public void changeToSelected(int which, boolean showSoftInput, String key, boolean hideAllHl)
        {
	    changeToSelected(which, showSoftInput, key);
	    if(hideAllHl)
	    {
                switch (mSelected) {
		case HOME:
		    mHome.setTextColor(mTextColorNormal);
		    mHome.setCompoundDrawablesWithIntrinsicBounds(0, mHomeNormalResId, 0, 0);
		    break;
		case MANAGER:
	            mManager.setTextColor(mTextColorNormal);
	            mManager.setCompoundDrawablesWithIntrinsicBounds(0, mManagerNormalResId, 0, 0);
		    break;
		case SEARCH:
		    mSearchInput.setBackgroundResource(mSearchInputNormalResId);
		    break;
		}
	        
                invalidate();
	    }
        }
	
	/**
	 * Quiet form used when restoring state: it sets the keyboard, the highlights and mSelected,
	 * but it does not touch the badge, write key into the input or call any listener; switching
	 * tabs still clears the input.
	 */
	public void changeToSelected(int which, boolean showSoftInput, String key) 
	{
	    setCursor(showSoftInput);
            switch (which) {
            case HOME:
                mHome.setTextColor(mTextColorHl);
                mHome.setCompoundDrawablesWithIntrinsicBounds(0, mHomeHlResId, 0, 0);
                break;
            case MANAGER:
                mManager.setTextColor(mTextColorHl);
                mManager.setCompoundDrawablesWithIntrinsicBounds(0, mManagerHlResId, 0, 0);
                break;
            case SEARCH:
                mSearchInput.setBackgroundResource(mSearchInputHlResId);
                break;
            }

            if (mSelected != which) {
                mSearchInput.setText("");
                switch (mSelected) {
                case HOME:
                    mHome.setTextColor(mTextColorNormal);
                    mHome.setCompoundDrawablesWithIntrinsicBounds(0, mHomeNormalResId, 0, 0);
                    break;
                case MANAGER:
                    mManager.setTextColor(mTextColorNormal);
                    mManager.setCompoundDrawablesWithIntrinsicBounds(0, mManagerNormalResId, 0, 0);
                    break;
                case SEARCH:
                    mSearchInput.setBackgroundResource(mSearchInputNormalResId);
                    break;
                }
            }
            mSelected = which;

            invalidate();
	}

	/**
	 * Replaces the search text, treating null as empty, and moves the caret to the end; the new
	 * text passes through mInputFilter, so the length limit still applies.
	 */
	public void setSearchKey(String key) 
	{
	    if(key == null) key = "";
	    mSearchInput.setText(key);
	    String kw = mSearchInput.getEditableText().toString();
            mSearchInput.setSelection(kw==null?0:kw.length());
	}
	
	public String getSearchKey() 
	{
		return mSearchInput.getEditableText().toString();
	}

	/**
	 * Each call creates a new divider, because a View can have only one parent and initLayout
	 * needs two.
	 */
	private View buildDivider(Context context) 
	{
		ImageView iv =new ImageView(context);
		iv.setBackgroundResource(mDividerResId);
		return iv;
	}

	/**
	 * Stacks the badge over the manager tab in a FrameLayout, both at the frame's default
	 * top-start position; the badge starts hidden.
	 */
	private View buildManager(Context context) 
	{
		FrameLayout fl = new FrameLayout(context);
		fl.addView(mManager);
		fl.addView(mManagerTip,new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		mManagerTip.setVisibility(View.GONE);
		
		return fl;
	}

	/**
	 * Pins the back button to the top right of a RelativeLayout; initLayout gives this wrapper
	 * MATCH_PARENT width, so the button sits at the far right of the remaining space.
	 */
	private View buildBack(Context context) 
	{
		RelativeLayout rl = new RelativeLayout(context);
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		blp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		rl.addView(mBackButton, blp);

		return rl;
	}

	/**
	 * The search box width depends on the orientation at build time, and configChange updates it
	 * later. The search button is aligned to the box's right edge, so it overlaps the inside of
	 * the box, while the voice button sits just to the right of the box.
	 */
	private View buildSearch(Context context) 
	{
		RelativeLayout rl = new RelativeLayout(context);
	
		// Configuration
		int orientation = context.getResources().getConfiguration().orientation;
		Log.d(TAG,"orientation["+orientation+"]");
		
		int width =mSearchInputWidthPort  ;

		// Any orientation other than landscape, including undefined, uses the portrait width.
		switch (orientation) 
		{
		case Configuration.ORIENTATION_LANDSCAPE:
			width = mSearchInputWidthLand;
			break;
		}
		Log.d(TAG,"buildSearch width = "+width);
		rl.addView(mSearchInput, new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		
		RelativeLayout.LayoutParams searchBtnLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		searchBtnLp.addRule(RelativeLayout.ALIGN_RIGHT,mSearchInput.getId());
		rl.addView(mSearchButton, searchBtnLp); 
		
		RelativeLayout.LayoutParams voiceSearchBtnLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		voiceSearchBtnLp.addRule(RelativeLayout.RIGHT_OF,mSearchInput.getId());
                rl.addView(mVoiceSearchButton, voiceSearchBtnLp); 
                
		return rl;
	}
	
	private InputMethodManager mInputMethodManager;
	
	/**
	 * Created without a Looper, so it binds to the thread that builds the view. Each message runs
	 * after the posting callback returns, and messages posted together are handled in the order
	 * they were posted.
	 */
	private Handler mHandler = new Handler()
	{
		
	    @Override
	    public void handleMessage(Message msg)
	    {
	        switch(msg.what)
	        {
	            // When the search tab is already selected, this hides the keyboard and reports the
	            // current text, with arg1 marking a user click. Otherwise it only switches to the
	            // search tab, reporting isSearchButtonClick true to OnTitleClickListener, and
	            // sends no search event.
	            case MSG_SEARCH:
	                String keyword = mSearchInput.getEditableText().toString();
	                if(mSelected == SEARCH)
	                {
	                    setCursor(false);
	                    if(mSearchEventListener!=null)
	                    {
	                        boolean isUserClick = msg.arg1 != FALSE;
	                        mSearchEventListener.onSearchEvent(isUserClick,keyword);
	                    }
	                }
	                else
	                {
	                    invokeSelected(SEARCH, false, keyword,true);
	                }
	                break;
	            // The keyword is read again from the input rather than from msg.obj, then passed
	            // as key so that text cleared by a tab switch is written back: with "abc" typed on
	            // HOME, selecting SEARCH clears the box and then restores "abc". Every selection
	            // also sends a non-user search event with that text.
	            case MSG_SELECT:
	                int which = msg.arg1;
	                boolean showSoftInput = msg.arg2 == TRUE; 
	                keyword = mSearchInput.getEditableText().toString();
	                invokeSelected(which, showSoftInput, keyword,false);
	                if(mSearchEventListener!=null)
                    {
                        mSearchEventListener.onSearchEvent(false,keyword);
                    }
	                break;
	            case MSG_BACK: 
	                // Back and voice both hide the keyboard before calling their listeners.
	                setCursor(false);
	                if (mBackBtnClickListener != null) {
                            mBackBtnClickListener.onBack();
                        }
	                break;
	            case MSG_VOICE_SEARCH:
	                setCursor(false);
	                if (mVoiceSearchButtonClickListener != null) {
                            mVoiceSearchButtonClickListener.onVoiceButtonClick();
                        }
                        break;
	        }
	    }
	};
	
	private void initLayout(Context context) 
	{
		// Children are added left to right: home, divider, manager with badge, divider, search
		// group, back group; only the back group gets explicit layout parameters, taking the
		// remaining width.
		this.setOrientation(LinearLayout.HORIZONTAL);
		addView(mHome);
		addView(buildDivider(context));
		addView(buildManager(context));
		addView(buildDivider(context));
		addView(buildSearch(context));
		addView(buildBack(context), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}


	/**
	 * Shows digit as a badge on the manager tab unless the count is zero or negative or the
	 * manager tab is selected; in those cases the badge is hidden. mHasTip keeps the visibility
	 * from before this call, so after setManagerTip(5) and then setManagerTip(0), hasTip returns
	 * true.
	 */
	public void setManagerTip(int digit) 
	{
		mHasTip = mManagerTip.getVisibility()==View.VISIBLE;
		if (digit > 0 && mSelected != MANAGER) 
		{
			mManagerTip.setVisibility(View.VISIBLE);
			mManagerTip.setText("" + digit);
		} 
		else 
		{
			mManagerTip.setVisibility(View.GONE);
		}
	}
	
	public boolean hasTip()
	{
	    return mHasTip;
	}

	/**
	 * Applies a new configuration without rebuilding: the search box width follows the new
	 * orientation, and the texts and hint are reloaded from their resource ids so they reflect the
	 * current resources, such as a new locale.
	 */
	public void configChange(Configuration newConfig) 
	{
		// Checks the orientation of the screen
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			mSearchInput.getLayoutParams().width = mSearchInputWidthLand;
			break;
		default:
			mSearchInput.getLayoutParams().width = mSearchInputWidthPort;
			break;
		}
		
		
		mHome.setText(mHomeTextResId);
		mManager.setText(mManagerTextResId);
		mSearchInput.setHint(mSearchInputHintResId);
		mBackButton.setText(mBackTextTipResId);
	}


	public Object getTitleTag() 
	{
		Tag tag = new Tag();
		tag.mWhich = mSelected;
		// Always stored as false, so restoring a tag never opens the keyboard.
		tag.mShowSoftInput = false;
		tag.mKeywords = mSearchInput.getEditableText().toString();
		Log.d(TAG,"PTL_ get title tag["+tag+"]");
		return tag;
	}

	public void setTitleTag(Object object) 
	{
	    Log.d(TAG,"PTL_ set title tag["+object+"]");
		// Ignores null and any object not made by getTitleTag. setSearchKey must come after
		// changeToSelected, which may clear the input when the tab changes and never writes the
		// key itself.
		if (object != null && object instanceof Tag) 
		{
			Tag tag = (Tag) object;
			changeToSelected(tag.mWhich, tag.mShowSoftInput, tag.mKeywords);
			setSearchKey(tag.mKeywords);
		}
	}
	
	public int getSelected()
	{
	    return mSelected;
	}

    /**
     * Enter key path: posts a search-tab selection and then a search request. The first message
     * sets mSelected to SEARCH, so the second takes the already-selected branch; the listener gets
     * onSearchEvent(false, text) followed by onSearchEvent(true, text).
     */
    public void keyCodeEnter()
    {
        mHandler.sendMessage(Message.obtain(mHandler, MSG_SELECT, SEARCH, FALSE, mSearchInput.getEditableText().toString()));
        mHandler.sendMessage(Message.obtain(mHandler, MSG_SEARCH, TRUE, -1));
    }
    
    /**
     * Rejects any insertion that would take the text past MAX_INPUT_LENGTH, counting the whole
     * current text, including any part being replaced, plus the whole source. With 28 characters
     * present, pasting 5 gives 33 > 30, so nothing is inserted; typing 2 gives 30 and is accepted.
     */
    private InputFilter mInputFilter = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            Log.d(TAG, "source[" + source + "],dest[" + dest + "]");
            try
            {
                int destLength = dest.toString().length();
                int sourceLength = source.toString().length();
                Log.d(TAG, "destLength[" + destLength + "],sourceLength[" + sourceLength + "]");
                if ((destLength + sourceLength) > MAX_INPUT_LENGTH)
                {
                    source = "";
                }
                // 删除
                else if (source.length() < 1 && (dend - dstart) >= 1)
                {
                    // An empty source replacing a non-empty range returns empty text, so the
                    // removal goes through unchanged.
                    source = "";
                }
            }
            catch (Exception e)
            {
                // Any exception while measuring rejects the change by returning empty text.
                e.printStackTrace();
                return source = "";
            }

            return source;
        }
    };
	
}
