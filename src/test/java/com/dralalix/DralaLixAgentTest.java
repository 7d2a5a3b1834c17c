/*
 * Tests the analytics agent against the stub server. Each test fires an event, polls until it
 * shows up among the server's analytics posts or in the agent's cache file, then checks the sent
 * JSON or that nothing was posted. One test makes the server refuse one upload and checks that the
 * held event goes along with the next one and that the cache file is removed afterwards.
 */
package com.dralalix;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dralalix.util.Common;
import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.utils.DralaLix;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Usage events reach the analytics upload; what the server has not accepted waits in the cache. */
public class DralaLixAgentTest extends AppTestCase {

    @Test
    public void aClickEventReachesTheUploadUrl() throws Exception {
        DralaLix.sinaWeiboClick(context);
        // Polled inside waitFor because the agent sends from its own threads.
        waitFor("the event at the upload URL", () -> post("\"sina_weibo_click\"") != null);
        JSONObject sent = new JSONObject(post("\"sina_weibo_click\""));
        assertEquals("appkey-placeholder", sent.getJSONObject("header").getString("appkey"));
        // Only checks that the id is present and not empty.
        assertTrue(sent.getJSONObject("header").getString("id").length() > 0);
        assertEquals("sina_weibo_click", sent.getJSONObject("body").getJSONArray("event").getJSONObject(0).getString("e"));
    }

    @Test
    public void aRefusedUploadIsKeptAndSentWithTheNextEventThenCleared() throws Exception {
        // Only the next request to /applog gets a 500.
        StubServer.failNext("/applog", 500);
        DralaLixAgent.onEvent(context, "first_event");
        waitFor("the cached event", () -> cache().contains("first_event"));
        // The refused request is not counted among the posts, so the event is known to be held
        // only in the cache.
        assertEquals(0, StubServer.analyticsPosts().size());

        DralaLixAgent.onEvent(context, "second_event");
        waitFor("both events at the upload URL", () -> post("\"second_event\"") != null);
        // The post body is the failure message, so a miss shows what was sent.
        assertTrue(post("\"second_event\""), post("\"second_event\"").contains("\"first_event\""));
        // The file's removal shows the accepted upload cleared the cache.
        waitFor("the cache to be cleared", () -> !cacheFile().exists());
    }

    @Test
    public void withWifiOffAnEventWaitsInTheCache() throws Exception {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        DralaLixAgent.onEvent(context, "offline_event");
        waitFor("the cached event", () -> cache().contains("offline_event"));
        // With wifi off the agent does not post at all.
        assertEquals(0, StubServer.analyticsPosts().size());
    }

    private File cacheFile() {
        // The cache file name comes from the agent's Common, inside the app's private files.
        return context.getFileStreamPath(Common.getCacheFilename(context));
    }

    private String cache() throws Exception {
        // A missing file reads as "", so contains() is false instead of throwing.
        return cacheFile().exists() ? new String(Files.readAllBytes(cacheFile().toPath()), "UTF-8") : "";
    }

    /**
     * The first analytics post containing the text, or null if there is none.
     */
    private static String post(String text) {
        for (String p : StubServer.analyticsPosts()) {
            if (p.contains(text)) {
                return p;
            }
        }
        return null;
    }
}
