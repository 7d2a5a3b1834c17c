/*
 * Starts the player with a Bundle under video_extra holding video_play_url. It then finds the web
 * view by a depth-first search of the content view and checks, through Robolectric's WebView
 * shadow, the URL last loaded and that JavaScript is on.
 */
package com.syvorio.wowsearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen player loads the play URL it is started with into its web view. */
public class VideoPlayerActivityTest extends AppTestCase {

    @Test
    public void itsWebViewLoadsTheVideoPlayUrl() {
        Bundle extra = new Bundle();
        extra.putString("video_play_url", "http://content.example/play/v301_a_1");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("video_extra", extra)).setup().get();
        WebView web = webView((ViewGroup) player.findViewById(android.R.id.content));
        assertEquals("http://content.example/play/v301_a_1", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    /**
     * Depth-first: a WebView child is returned before later siblings are searched, and a nested
     * match ends the loop at once. Returns null when the tree holds no WebView.
     */
    private static WebView webView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WebView) {
                return (WebView) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                WebView found = webView((ViewGroup) group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
