package com.syvorio.wowsearch.movieplayer;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.movieplayer.utils.VideoUrlConfigUtil;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.utils.Helper;

import java.io.File;

/**
 * Plays the segments of one video in order (action letou.intent.action.VIEW_PLAYLIST): segment
 * urls or local files in "letou.intent.extra.PLAYLIST", their names in
 * "letou.intent.extra.PLAYPART.NAME" (else the title is shown), the request headers stored in
 * VideoUrlConfigUtil. It finishes after the last segment, on an error or on Back, and reports
 * the played length or the failure with the "id", "name", "type" and "category" extras.
 */
public class PlaylistPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "wowsearch:PlaylistPlayerActivity";

    private static final String EXTRA_PLAYLIST = "letou.intent.extra.PLAYLIST";
    private static final String EXTRA_PLAYPART_NAME = "letou.intent.extra.PLAYPART.NAME";

    private VideoView mVideoView;
    private TextView mPartName;

    private String[] mPlaylist;
    private String[] mPartNames;
    private String mTitle;
    /**
     * Stays -1 until the first segment starts. onPause reports nothing while it is -1, as when the
     * playlist is empty.
     */
    private int mCurrentIndex = -1;
    /**
     * Milliseconds played in the segments before the current one.
     */
    private long mPlayedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.playlist_player);

        Intent intent = getIntent();
        mPlaylist = intent.getStringArrayExtra(EXTRA_PLAYLIST);
        mPartNames = intent.getStringArrayExtra(EXTRA_PLAYPART_NAME);
        mTitle = intent.getStringExtra(Intent.EXTRA_TITLE);

        mVideoView = (VideoView) findViewById(R.id.playlist_video);
        mPartName = (TextView) findViewById(R.id.playlist_part_name);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);

        // Checked only after the views are set up, so a finish here still leaves onDestroy a
        // VideoView to stop.
        if (mPlaylist == null || mPlaylist.length == 0) {
            Log.e(TAG, "no segment to play");
            finish();
            return;
        }
        playSegment(0);
    }

    private void playSegment(int index) {
        mCurrentIndex = index;
        String segment = mPlaylist[index];
        Log.d(TAG, "play segment " + index + ": " + segment);
        // There may be fewer names than segments. A segment past the end of the names, or a
        // playlist with no names at all, shows the title.
        if (mPartNames != null && index < mPartNames.length) {
            mPartName.setText(mPartNames[index]);
        } else {
            mPartName.setText(mTitle);
        }
        // The local album passes file paths, the video detail page urls.
        Uri uri = segment.startsWith("/") ? Uri.fromFile(new File(segment)) : Uri.parse(segment);
        mVideoView.setVideoURI(uri, VideoUrlConfigUtil.getInstance().getHeaders());
        // VideoView starts once the segment is prepared, so start can be called right after
        // setting the URI.
        mVideoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the last segment the activity finishes, and onPause then reports the length.
        if (mCurrentIndex + 1 < mPlaylist.length) {
            // Read before the next segment is set, while the view still holds the finished
            // segment's duration.
            mPlayedTime += mVideoView.getDuration();
            playSegment(mCurrentIndex + 1);
        } else {
            finish();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "play error " + what + "/" + extra + " at segment " + mCurrentIndex);
        Intent intent = getIntent();
        // The failure is reported first; finishing then makes onPause report the played length as
        // well.
        DralaLix.videoPlayFailed(this, intent.getStringExtra("id"), intent.getStringExtra("name"),
                intent.getStringExtra("type"), intent.getStringExtra("category"));
        Helper.toastMessage(this, R.string.msg_play_video_failed);
        finish();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The played length counts the finished segments and the position in the current one.
        if (isFinishing() && mCurrentIndex >= 0) {
            Intent intent = getIntent();
            // For example, segments of 60000 and 45000 ms finished and 10000 ms into the third
            // reports 115000.
            DralaLix.videoPlayLength(this, intent.getStringExtra("id"), intent.getStringExtra("name"),
                    intent.getStringExtra("type"), intent.getStringExtra("category"),
                    mPlayedTime + mVideoView.getCurrentPosition());
        }
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the player whether playback ended, failed or was left with Back.
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
