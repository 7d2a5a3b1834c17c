/*
 * Shows one video full screen, taking its address from the launching intent, and passes the
 * activity's lifecycle callbacks on to the player. onCreate builds the player view, gives it the
 * URL, makes it the content view and starts it. Later resume, pause and destroy callbacks reach
 * that same player through mPlayer.
 */
package com.syvorio.wowsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.syvorio.wowsearch.utils.WoLog;
import com.syvorio.wowsearch.view.VideoPlayer;
import com.syvorio.wowsearch.view.VideoPlayerOnlineView;

public class VideoPlayerActivity extends Activity {
    private static final String TAG = "WSCH.VideoPlayerActivity";

    /**
     * Assigned only in playOnline; each lifecycle method checks it for null so that a player that
     * was never created is skipped.
     */
    private VideoPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature has to be requested before setContentView, which runs later in
        // playOnline; requesting it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        play(true);
    }

    /**
     * Only the online path exists, so false shows nothing and leaves mPlayer null.
     */
    private void play(boolean isOnline) {
        if (isOnline) playOnline();
    }

    private void playOnline() {
        // The URL is set before the view becomes the content and before onStart is called on it.
        VideoPlayerOnlineView player = new VideoPlayerOnlineView(this);
        player.setVideoUrl(getVideoUrl());
        setContentView(player);
        mPlayer = player;
        mPlayer.onStart();
    }

    private String getVideoUrl() {
        Intent i = getIntent();
        // The URL is not a direct string extra: it is nested under video_play_url inside the
        // bundle extra video_extra.
        Bundle b = i.getBundleExtra("video_extra");
        String videoPlayUrl = b.getString("video_play_url");
        return videoPlayUrl;
    }

    @Override
    protected void onStart() {
        WoLog.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        WoLog.d(TAG, "onResume");
        if (mPlayer != null) {
            mPlayer.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        WoLog.d(TAG, "onPause");
        if (mPlayer != null) {
            mPlayer.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        WoLog.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        WoLog.d(TAG, "onDestroy");
        if (mPlayer != null) {
            // The player is stopped only when the activity is destroyed; the activity's own onStop
            // just logs.
            mPlayer.onStop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        WoLog.d(TAG, "onBackPressed");
        super.onBackPressed();
    }
}
