/*
 * Four lifecycle callbacks that a video player view must implement.
 */
package com.syvorio.wowsearch.view;

public interface VideoPlayer {
	public void onStart();
	void onResume();
	void onPause();
	void onStop();
	
}
