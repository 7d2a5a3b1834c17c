/*
 * Starts the main screen with the download service running, taps the voice button held in the
 * title view's mVoiceSearchButton field, and accepts the dialog it shows. holdNext is set on the
 * plug-in's file path before its download starts, and release is called at the end of each test.
 * Each test then checks the detail lookup for s110 and the download task list.
 */
package com.syvorio.wowsearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Without a voice recogniser, the voice button offers the voice-search plug-in and downloads it. */
public class VoiceSearchPluginTest extends DownloadTestCase {

    @Test
    public void theVoiceButtonOffersThePluginAndOkQueuesItsDownload() throws Exception {
        startMainWithDownloads();
        StubServer.holdNext("/files/apk/voicefinder");
        AlertDialog offer = tapTheVoiceButton();
        assertEquals(context.getString(R.string.voice_search_plugin_dialog_msg), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runHost();

        // Both must hold: one queued task and a GET for the plug-in's file.
        waitFor("the plug-in's download", () -> tasks().size() == 1
                && StubServer.requests().stream().anyMatch(r -> r.startsWith("GET http://content.example/files/apk/voicefinder")));
        // The queued id comes from the config, not from the tapped button.
        assertEquals("s110", tasks().get(0).getId()); // extra.voicesearch_id of the server's config
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.contains("/api/soft/detail") && r.contains("id=s110")));
        StubServer.release();
    }

    @Test
    public void aPluginTheServerFailsToDescribeIsNotQueuedAndCanBeAskedForAgain() throws Exception {
        startMainWithDownloads();
        // The first detail lookup answers 500, so that attempt queues nothing.
        StubServer.failNext("/api/soft/detail", 500);
        tapTheVoiceButton().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runHost();
        StubServer.holdNext("/files/apk/voicefinder");
        // the second lookup runs after the first on the tasks' serial executor
        tapTheVoiceButton().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runHost();

        waitFor("the plug-in's download", () -> StubServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET http://content.example/files/apk/voicefinder")));
        // Two lookups for s110, the failed one and the retry, yet only the retry's task is in the
        // list.
        assertEquals(2, StubServer.requests().stream().filter(r -> r.contains("/api/soft/detail") && r.contains("id=s110")).count());
        assertEquals(1, tasks().size());
        StubServer.release();
    }

    private AlertDialog tapTheVoiceButton() throws Exception {
        ((View) ReflectionHelpers.getField(decor.findViewById(R.id.title), "mVoiceSearchButton")).performClick();
        runHost();
        // The dialog the tap opened is read back as the latest alert dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
