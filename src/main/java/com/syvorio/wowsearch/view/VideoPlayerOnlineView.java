/*
 * Plays an online video by loading its URL in a full-size embedded web view with plugins and
 * JavaScript enabled. setVideoUrl must be called before onStart, which loads the stored URL;
 * onResume and onPause pass through to the web view's resume and pause, and onStop stops any page
 * load still in progress.
 */
package com.syvorio.wowsearch.view;

import android.content.Context;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.syvorio.wowsearch.utils.WoLog;
import com.syvorio.wowsearch.webview.WowSearchWebView;

public class VideoPlayerOnlineView extends LinearLayout implements VideoPlayer {
	private static final String TAG = "WSCH.VideoPlayerOnlineView";
	
	private WowSearchWebView mWebView;
	private String mVideoUrl;
	
	private boolean mLoadingFinishFlag = false;
	
	public VideoPlayerOnlineView(Context context) {
		super(context);
		initViews();
		initWebView();
	} 
	
	private void initViews() {
		mWebView = new WowSearchWebView(getContext());
		// The web view fills this layout in both directions.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(mWebView, lp);
	}
	
	private void initWebView() {
		WebSettings webSetting = mWebView.getSettings();  
		// Plugins and JavaScript are both turned on so that a page's embedded player can run;
		// LOAD_DEFAULT uses cached content according to the normal HTTP cache rules.
		webSetting.setPluginsEnabled(true);
		webSetting.setPluginState(WebSettings.PluginState.ON);
		webSetting.setJavaScriptEnabled(true);
		webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
	}
	
	/**
	 * Only stores the URL; nothing loads until onStart.
	 */
	public void setVideoUrl(String url) {
		mVideoUrl = url;
	} 

	@Override

	public void onStart() {
		WoLog.d(TAG, "Video Play:" + mVideoUrl);
		// Each start resets the loading flag before a new load begins.
		mLoadingFinishFlag = false;
		mWebView.loadUrl(mVideoUrl);
	}

	@Override

	public void onResume() {
		WoLog.d(TAG, "OnResume.");
		mWebView.resume();
	}

	@Override
	public void onPause() {
		WoLog.d(TAG, "onPause.");
		mWebView.pause();
	}

	@Override
	public void onStop() {
		WoLog.d(TAG, "Stop loading.");
		mWebView.stopLoading();
	}

}
