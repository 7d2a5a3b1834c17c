package com.syvorio.wowsearch.voice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;

import java.util.ArrayList;

/**
 * Asks the system speech recogniser for the words to search. The best match goes back to the
 * caller as the "voice_search_words" extra with RESULT_OK; no match, an error or no recogniser
 * cancels.
 */
public class VoiceRecognition extends Activity {

    private static final String TAG = "wowSearch:VoiceRecognition";
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;
    // WowSearchMainProxy.EXTRAL_VOICE_SEARCH_WORDS, read by WowSearchMain.onActivityResult
    private static final String EXTRA_VOICE_SEARCH_WORDS = "voice_search_words";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the recogniser started before is still running.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            // With no recogniser installed, the caller gets a cancel at once instead of this
            // activity staying open with nothing to show.
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests are left alone, and the activity stays open for them.
        if (requestCode != VOICE_RECOGNITION_REQUEST_CODE) {
            return;
        }
        ArrayList<String> matches = null;
        // A cancelled or failed recognition may bring no data. Then matches stays null and the
        // caller gets RESULT_CANCELED.
        if (resultCode == RESULT_OK && data != null) {
            matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        }
        // The recogniser lists its matches best first.
        if (matches != null && matches.size() > 0) {
            Log.d(TAG, "voice search words = " + matches.get(0));
            Intent result = new Intent();
            result.putExtra(EXTRA_VOICE_SEARCH_WORDS, matches.get(0));
            setResult(RESULT_OK, result);
        } else {
            Log.d(TAG, "no voice match, result code = " + resultCode);
            setResult(RESULT_CANCELED);
        }
        // Finishing in every case hands the result set above back to the caller.
        finish();
    }
}
