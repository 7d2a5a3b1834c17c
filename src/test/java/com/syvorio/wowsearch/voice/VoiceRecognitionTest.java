/*
 * Runs the voice search round trip without a real recogniser. A fake speech activity is registered
 * with the shadow package manager, the main screen's voice handler is called by reflection, and
 * the VoiceRecognition activity it starts is given a recogniser result by hand. Robolectric
 * records started activities instead of running them. Each result is therefore passed on with
 * receiveResult: first to VoiceRecognition, then, with the code and intent that activity set, back
 * to the main activity, which must then ask the stub server to search. A second test checks that
 * an empty result list cancels.
 */
package com.syvorio.wowsearch.voice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.WowSearchMain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recogniser's best words come back to the main screen and start a search. */
public class VoiceRecognitionTest extends AppTestCase {

    @Test
    public void aVoiceResultStartsASearch() throws Exception {
        // Registers an activity that resolves ACTION_RECOGNIZE_SPEECH, so the shadow package
        // manager reports a recogniser.
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.example.recogniser";
        recogniser.activityInfo.name = "com.example.recogniser.Listen";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        WowSearchMain main = startMain(null).get();
        // The handler is on the object in mWowSearchMainProxy and is called by reflection rather
        // than through a view click.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(main, "mWowSearchMainProxy"),
                "onVoiceButtonClick");
        ShadowActivity.IntentForResult toVoice = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VoiceRecognition.class.getName(), toVoice.intent.getComponent().getClassName());

        VoiceRecognition voice = Robolectric.buildActivity(VoiceRecognition.class, toVoice.intent).setup().get();
        ShadowActivity.IntentForResult toRecogniser = shadowOf(voice).getNextStartedActivityForResult();
        // The words are listed best first; the search awaited below uses only the first one,
        // reader.
        shadowOf(voice).receiveResult(toRecogniser.intent, Activity.RESULT_OK, words("reader", "leader"));
        // Hands VoiceRecognition's own result code and intent to the main activity, the step
        // Robolectric does not perform by itself.
        shadowOf(main).receiveResult(toVoice.intent, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
        waitFor("the search for the best words", () -> {
            for (String request : StubServer.requests()) {
                if (request.contains("/search?") && request.contains("q=reader")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void noMatchCancels() {
        // Even with no intent, setup makes VoiceRecognition start the recogniser, which the next
        // line picks up.
        VoiceRecognition voice = Robolectric.buildActivity(VoiceRecognition.class).setup().get();
        ShadowActivity.IntentForResult toRecogniser = shadowOf(voice).getNextStartedActivityForResult();
        // An empty list, though sent with RESULT_OK, must make the activity finish with
        // RESULT_CANCELED.
        shadowOf(voice).receiveResult(toRecogniser.intent, Activity.RESULT_OK, words());
        assertTrue(voice.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(voice).getResultCode());
    }

    /**
     * Packs the words into the EXTRA_RESULTS string list of a result intent; no words gives an
     * empty list, not a missing extra.
     */
    private static Intent words(String... words) {
        ArrayList<String> list = new ArrayList<String>();
        for (String w : words) {
            list.add(w);
        }
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, list);
    }
}
