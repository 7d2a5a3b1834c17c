/*
 * Drives the playlist player activity in three ways. Through the main screen, a deep link to a
 * video detail page and a tap on its first part must fire a playlist intent that resolves to this
 * activity and plays that part's first segment. Started directly with an intent shaped like the
 * local album's, each completion moves to the next file, and the last one finishes the activity.
 * An error callback finishes it with a failure toast. The helpers read the playing URI from the
 * VideoView's own field and fire the listeners the activity registered on it.
 */
package com.syvorio.wowsearch.movieplayer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video part plays its segments in the playlist player. */
public class PlaylistPlayerActivityTest extends AppTestCase {

    @Test
    public void playingAVideoPartStartsThePlayerOnItsSegments() throws Exception {
        Intent deepLink = detailLink("video_detail", "video", "v301");
        final WowSearchMain main = startMain(deepLink).get();
        final View decor = main.getWindow().getDecorView();
        // The grid fills its adapter only after the detail data arrives, so the click below waits
        // until it holds at least one item.
        waitFor("the video parts", () -> {
            GridView parts = (GridView) decor.findViewById(R.id.gv_video_list);
            return parts != null && parts.getAdapter() != null && parts.getAdapter().getCount() > 0;
        });
        ((GridView) decor.findViewById(R.id.gv_video_list)).performItemClick(null, 0, 0);
        // A one-element array lets the lambda hand the found intent out, since a lambda can
        // capture only effectively final locals.
        final Intent[] play = new Intent[1];
        waitFor("the playlist intent", () -> {
            Intent started;
            // Drains every queued started activity, not just the first, because the tap may start
            // others as well; the last one with the playlist action is kept.
            while ((started = shadowOf(main).getNextStartedActivity()) != null) {
                if ("letou.intent.action.VIEW_PLAYLIST".equals(started.getAction())) {
                    play[0] = started;
                }
            }
            return play[0] != null;
        });
        // Checks that the intent resolves through the manifest to the player, not only that it was
        // sent.
        assertEquals(PlaylistPlayerActivity.class.getName(),
                context.getPackageManager().resolveActivity(play[0], 0).activityInfo.name);

        PlaylistPlayerActivity player = Robolectric.buildActivity(PlaylistPlayerActivity.class, play[0]).setup().get();
        // The first segment of part v301 plays, and the name field below shows the same four path
        // pieces joined by underscores.
        assertEquals(Uri.parse("http://content.example/files/seg/v301/a/1/1.mp4"), playing(player));
        assertEquals("v301_a_1_1", ((TextView) player.findViewById(R.id.playlist_part_name)).getText().toString());
    }

    @Test
    public void localSegmentsPlayInOrderAndTheLastOneFinishes() {
        File first = new File(root, "Harbor Lights/1.mp4");
        File second = new File(root, "Harbor Lights/2.mp4");
        PlaylistPlayerActivity player = Robolectric.buildActivity(PlaylistPlayerActivity.class,
                album(first.getPath(), second.getPath())).setup().get();
        assertEquals(Uri.fromFile(first), playing(player));
        assertEquals("Harbor Lights", ((TextView) player.findViewById(R.id.playlist_part_name)).getText().toString());

        // Each completion moves the player one file on: after the first it must still be running,
        // and after the second, the last, it must be finishing.
        completion(player);
        assertEquals(Uri.fromFile(second), playing(player));
        assertFalse(player.isFinishing());
        completion(player);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aPlaybackErrorFinishes() {
        PlaylistPlayerActivity player = Robolectric.buildActivity(PlaylistPlayerActivity.class,
                album(new File(root, "broken.mp4").getPath())).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.playlist_video);
        // The listener is called with a null player, what 1 and extra 0; the activity must finish
        // and show the failure message as a toast.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertTrue(player.isFinishing());
        assertEquals(player.getString(R.string.msg_play_video_failed), ShadowToast.getTextOfLatestToast());
    }

    /** As the local album starts it: files, a title, no part names. */
    private Intent album(String... files) {
        // The files go in as a String array under the playlist key, with a title that the name
        // field shows because no part names are given.
        return new Intent("letou.intent.action.VIEW_PLAYLIST")
                .setClass(context, PlaylistPlayerActivity.class)
                .putExtra(Intent.EXTRA_TITLE, "Harbor Lights")
                .putExtra("letou.intent.extra.PLAYLIST", files)
                .putExtra("type", "video");
    }

    /** setVideoURI(uri, headers) is not recorded by Robolectric's VideoView shadow: read the view's own field. */
    private static Uri playing(PlaylistPlayerActivity player) {
        // Reads the private mUri field of the platform VideoView by reflection, so this depends on
        // that field name.
        return ReflectionHelpers.getField(player.findViewById(R.id.playlist_video), "mUri");
    }

    private static void completion(PlaylistPlayerActivity player) {
        VideoView video = (VideoView) player.findViewById(R.id.playlist_video);
        // Calls the completion listener the activity registered, with a null MediaPlayer, as if
        // the current file had ended.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }
}
