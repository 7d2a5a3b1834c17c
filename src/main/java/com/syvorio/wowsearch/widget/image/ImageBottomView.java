/*
 * Bottom bar that switches between a description text and a row of function buttons, sliding in
 * and out with a 500 ms translate animation. The constructor inflates the layout into this view,
 * and initView sets the start state: the bar shows only if the layout's description text is
 * non-empty, and the button panel starts hidden. The owner attaches click handlers through the
 * setters after construction, and toggleDisplay swaps the panels.
 */
package com.syvorio.wowsearch.widget.image;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.utils.Config;

public class ImageBottomView extends LinearLayout {

    private static final String TAG = "ImageBottomView";

    private ImageButton mImageSaveBtn = null;
    private ImageButton mImageZoominBtn = null;
    private ImageButton mImageZoomoutBtn = null;
    private ImageButton mImageShareBtn = null;
    private ImageButton mWallpaperBtn = null;
    private ImageButton mExitBtn = null;

    private TextView mImageDesc;
    private LinearLayout mImageFunction;

    private static final int ANIMATION_DURATION = 500;
    private Context mContext;

    public ImageBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated children part of this view, so the findViewById
        // calls below find them.
        inflater.inflate(R.layout.image_menu_bottom, this, true);
        initView();
        initButtons();
    }

    /**
     * Each setter needs the matching button id to exist in the inflated layout.
     */
    public void setSaveBtnOnClickListener(OnClickListener listener) {
        mImageSaveBtn.setOnClickListener(listener);
    }

    public void setZoominBtnOnClickListener(OnClickListener listener) {
        mImageZoominBtn.setOnClickListener(listener);
    }

    public void setZoomoutBtnOnClickListener(OnClickListener listener) {
        mImageZoomoutBtn.setOnClickListener(listener);
    }
    
    public void setWallPaperBtnOnClickListener(OnClickListener listener) {
        mWallpaperBtn.setOnClickListener(listener);
    }

    public void setShareBtnOnClickListener(OnClickListener listener) {
        mImageShareBtn.setOnClickListener(listener);
    }
    
    public void setExitBtnOnClickListener(OnClickListener listener) {
        mExitBtn.setOnClickListener(listener);
    }

    private void initButtons() {
        mImageSaveBtn = (ImageButton) findViewById(R.id.image_save);
        mImageZoominBtn = (ImageButton) findViewById(R.id.image_zoomin);
        mImageZoomoutBtn = (ImageButton) findViewById(R.id.image_zoomout);
        mWallpaperBtn = (ImageButton) findViewById(R.id.wallpaper_btn);
        mImageShareBtn = (ImageButton) findViewById(R.id.image_share);
        mExitBtn = (ImageButton) findViewById(R.id.image_exit);

        // When Config reports multi-touch support, both zoom buttons are GONE and take no space.
        if (Config.isSupportMultiTouch()) {
            mImageZoominBtn.setVisibility(View.GONE);
            mImageZoomoutBtn.setVisibility(View.GONE);
        }
    }

    public void initView() {
        mImageDesc = (TextView) findViewById(R.id.image_desc);
        mImageFunction = (LinearLayout) findViewById(R.id.image_function);
        setVisibility(View.VISIBLE);
        if (mImageDesc.getText() != null && mImageDesc.getText().length() > 0) {
            mImageDesc.setVisibility(View.VISIBLE);
        } else {
            mImageDesc.setVisibility(View.GONE);
            setVisibility(View.GONE);
        }
        mImageFunction.setVisibility(View.GONE);
        initButtons();
        setOnTouchListener(onTouchListener);
    }

    public ImageButton getImageSaveBtn() {
        return mImageSaveBtn;
    }

    /**
     * Only changes the text; visibility is not re-evaluated, so call showImageDesc afterwards to
     * reveal or hide the bar for the new text.
     */
    public void setImageDesc(String imageDesc) {
        if (mImageDesc != null) {
            mImageDesc.setText(imageDesc);
        }
    }

    public void toggleDisplay() {
        if (mImageFunction.getVisibility() == View.VISIBLE) {
            showImageDesc();
        } else {
            showImageFunction();
        }
    }

    public void showImageFunction() {
        // hide() is followed at once by show(), and startAnimation replaces the running animation,
        // so the swap appears as a single slide up.
        hide();
        mImageDesc.setVisibility(View.GONE);
        mImageFunction.setVisibility(View.VISIBLE);
        show();
    }

    public void showImageDesc() {
        // Returns early when the description with text is already visible, so the slide does not
        // replay.
        if (mImageDesc.getText() != null && mImageDesc.getText().length() > 0
                && mImageDesc.getVisibility() == View.VISIBLE) {
            return;
        }
        hide();
        mImageFunction.setVisibility(View.GONE);
        mImageDesc.setVisibility(View.VISIBLE);
        // With empty text the whole bar is removed instead of sliding in an empty panel.
        if (mImageDesc.getText() != null && mImageDesc.getText().length() > 0) {
            show();
        } else {
            setVisibility(View.GONE);
        }
    }

    public void show() {
        // Slides up from one bar height below to its place; e.g. height 120 animates the Y offset
        // from 120 to 0 over 500 ms, and hide() runs 0 to 120.
        fade(View.VISIBLE, getHeight(), 0.0f);
    }

    public void hide() {
        fade(View.VISIBLE, 0f, getHeight());
    }

    /**
     * The animation only offsets drawing for its duration; the given visibility is applied
     * immediately.
     */
    private void fade(int visibility, float startDelta, float endDelta) {
        Animation anim = new TranslateAnimation(0.0f, 0.0f, startDelta,
                endDelta);
        anim.setDuration(ANIMATION_DURATION);
        startAnimation(anim);
        setVisibility(visibility);
    }

    /**
     * Returning true consumes every touch that reaches the bar itself, so taps on it do not fall
     * through to the image behind; child buttons still get their own touches first.
     */
    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Log.d(TAG, "onTouch");
            return true;
        }
    };

}
