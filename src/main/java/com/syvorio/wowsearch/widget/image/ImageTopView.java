/*
 * Inflates a layout with two text fields into this LinearLayout, lets callers set their text, and
 * slides the bar in or out when its visibility is toggled. Both constructors inflate before
 * looking up the fields, so the setters work right after construction and do nothing if a field is
 * missing.
 */
package com.syvorio.wowsearch.widget.image;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.wowsearch.R;

public class ImageTopView extends LinearLayout {
	private static final String TAG = "wowSearch:ImageTopView";
	private static final int ANIMATION_DURATION = 500;
	
	private Context mContext;
	private TextView mImageDownloadUrl = null;
	private TextView mImageMeasurement = null;
	
	
	public ImageTopView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.fragment_image_top, this, true);
		initView();
	}

	public ImageTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.fragment_image_top, this, true);
		initView();
	}
	
	public void initView() {
		mImageDownloadUrl = (TextView) findViewById(R.id.image_download_url);
		mImageMeasurement = (TextView) findViewById(R.id.image_measurement);
	}
	
	public void setImageDownloadUrl(final String imageDownloadUrl) {
		if (mImageDownloadUrl != null) {
			mImageDownloadUrl.setText(imageDownloadUrl);
		}
	}
	
	public void setImageMeasurement(final String imageMeasurement) {
		if (mImageMeasurement != null) {
			mImageMeasurement.setText(imageMeasurement);
		}
	}
	
	
	/**
	 * Any state other than VISIBLE, including INVISIBLE, counts as hidden and leads to show().
	 */
	public void toggleDisplay() {
		if (this.getVisibility() == View.VISIBLE) {
			hide();
		} else {
			show();
		}
	}
	
	public void show() {
		fade(View.VISIBLE, -getWidth(), 0.0f);
	}
	
	public void hide() {
		fade(View.GONE, 0.0f, -getWidth());
	}
	
	/**
	 * The deltas are Y offsets, with X fixed at 0, measured by the view's width. With a width of
	 * 300, show animates from 300 pixels above its place down to 0.
	 */
	private void fade(int visibility, float startDelta, float endDelta) {
		Animation anim = new TranslateAnimation(0, 0, startDelta, endDelta);
		anim.setDuration(ANIMATION_DURATION);
		startAnimation(anim);
		setVisibility(visibility);
	}

}
