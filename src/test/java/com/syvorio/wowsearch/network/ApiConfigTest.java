/*
 * Exercises the API config singleton. Built from the bundled assets, it yields home, detail and
 * unid URLs on the content host. A reload fetches the server's config and writes it to the JSON
 * cache. A newer apiver from the server clears that cache except the config entry. A config reply
 * with no data is not cached, so a later reload fetches it again. Most tests clear the static
 * sInstance by reflection first, so getInstance builds afresh.
 */
package com.syvorio.wowsearch.network;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The API config and the device identity. */
public class ApiConfigTest extends AppTestCase {

    @Test
    public void defaultConfigFromAssetsBuildsEndpointUrls() {
        // Without clearing the static instance, a config loaded by an earlier test would be
        // reused.
        ReflectionHelpers.setStaticField(ApiConfig.class, "sInstance", null);
        ApiConfig config = ApiConfig.getInstance();

        String home = config.getHomeUrl();
        assertTrue(home, home.startsWith("http://content.example/api/home?cn=s&unid="));
        assertTrue(home, home.contains("&lang=" + "en"));
        String detail = config.getResDetailUrl("soft", "s101");
        // The detail URL keeps an empty parameter before id, as "?&id=", which the expected prefix
        // spells out.
        assertTrue(detail, detail.startsWith("http://content.example/api/soft/detail?&id=s101&cn=s"));
        assertEquals("http://content.example/api/getid?cn=s", config.getUnidUrl());
    }

    @Test
    public void reloadFetchesAndCachesTheServersConfig() throws Exception {
        ReflectionHelpers.setStaticField(ApiConfig.class, "sInstance", null);
        final File cache = new File(Config.getRootPath(), "wowResource/.json_cache");
        ApiConfig.getInstance().reload(true);
        // The reload runs in the background, so the test waits for any file to appear in the cache
        // directory.
        waitFor("the config in the JSON cache", () -> cache.list() != null && cache.list().length > 0);
        assertTrue(StubServer.requests().toString(), StubServer.requests().toString().contains("/search/config2?cn=s"));
    }

    @Test
    public void unidComesFromTheServersGetid() throws Exception {
        // the process's first start asks for its unid on its own thread
        waitFor("the start's own unid", () -> !ReflectionHelpers.<Boolean>getStaticField(Config.class, "mIsUnidLoading"));
        StubServer.reset();
        String unid = DataManager.getInstance().getUnid();
        // Exactly one unid was issued after the reset, and getUnid must return that same one.
        assertEquals(StubServer.issuedUnids().toString(), 1, StubServer.issuedUnids().size());
        assertEquals(StubServer.issuedUnids().get(0), unid);
    }

    @Test
    public void aNewerApiverRefetchesTheConfigAndClearsTheCacheButTheConfig() throws Exception {
        ReflectionHelpers.setStaticField(ApiConfig.class, "sInstance", null);
        ApiConfig.getInstance();
        File stale = new File(Config.getJsonCacheDir(), "stale");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        // From now on the stub reports apiver 2, newer than the one the loaded config carries.
        StubServer.setApiVer(2);

        // Loading the home page meets the newer apiver, so the stale file must be gone while the
        // config, cached under the md5 of its URL, is written again.
        DataManager.getInstance().getHomePageData();
        assertFalse(stale.exists());
        assertTrue(new File(Config.getJsonCacheDir(), Helper.md5Encode(ApiConfig.getApiConfigUrl())).exists());
    }

    /** A config reply without its data is not kept for the next start, and the next reload fetches the config again. */
    @Test
    public void aConfigReplyWithoutDataIsNotCachedAndTheNextReloadFetchesItAgain() throws Exception {
        ReflectionHelpers.setStaticField(ApiConfig.class, "sInstance", null);
        final File cached = new File(Config.getJsonCacheDir(), Helper.md5Encode(ApiConfig.getApiConfigUrl()));
        // The next config fetch answers 200 with an error body and no data field.
        StubServer.failNext("/search/config2", 200); // a 200 reply of {"errcode":200,"errmsg":...}, with no data
        ApiConfig.getInstance().reload(true);
        waitFor("the config fetched again and cached", () -> {
            ApiConfig.getInstance().reload(true); // does nothing while a reload still runs
            // Success needs two config requests and a cached file whose text holds a data field.
            return StubServer.requests().stream().filter(r -> r.contains("/search/config2?")).count() >= 2
                    && cached.exists() && new String(Files.readAllBytes(cached.toPath())).contains("\"data\"");
        });
        // The unid URL must still come out right from the config fetched the second time.
        assertEquals("http://content.example/api/getid?cn=s", ApiConfig.getInstance().getUnidUrl());
    }
}
