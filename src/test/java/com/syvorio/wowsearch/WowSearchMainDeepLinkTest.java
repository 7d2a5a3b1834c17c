/*
 * Sends view intents carrying the EXTRA_ URI, TYPE and ID strings to the running main screen. It
 * then checks which page class the screen's uri manager holds last and, for pages that load
 * content, that the stub server saw the matching request. One controller takes every link in turn,
 * and each open step clears the stub server's log first, so only the new page's request can end
 * its wait. A subscribe link whose database row was removed must start the screen on home instead.
 */
package com.syvorio.wowsearch;

import android.content.Intent;

import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.UriManager;
import com.syvorio.wowsearch.uri.impl.AppDetailUri;
import com.syvorio.wowsearch.uri.impl.AppSearchUri;
import com.syvorio.wowsearch.uri.impl.HomeViewUri;
import com.syvorio.wowsearch.uri.impl.PictureDetailUri;
import com.syvorio.wowsearch.uri.impl.PictureUri;
import com.syvorio.wowsearch.uri.impl.SoftOrGameUri;
import com.syvorio.wowsearch.uri.impl.TopicDetailUri;
import com.syvorio.wowsearch.uri.impl.TopicUri;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.uri.impl.VideoUri;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/** The EXTRA_URI deep links (widget, notifications) open their pages in the running main screen. */
public class WowSearchMainDeepLinkTest extends AppTestCase {
    /**
     * Prefix of every extra key the links carry, e.g. EXTRA + "URI" gives the key of the page
     * string.
     */
    static final String EXTRA = "com.syvorio.wowsearch.EXTRA_";

    @Test
    public void eachUriExtraOpensItsPage() throws Exception {
        ActivityController<WowSearchMain> main = startMain(null);
        open(main, link("soft_detail", "soft", "s101"), AppDetailUri.class, "/api/soft/detail", "id=s101");
        open(main, link("game_detail", "game", "g201"), AppDetailUri.class, "/api/game/detail", "id=g201");
        open(main, link("video_detail", "video", "v301"), VideoDetailUri.class, "/api/video/detail", "id=v301");
        open(main, link("picture_detail", "picture", "p401"), PictureDetailUri.class, "/api/picture/detail", "id=p401");
        // The topic detail path carries a query string and its parameter is topic_id, not id.
        open(main, link("topic_detail", "soft", "t501"), TopicDetailUri.class, "/api/topic?", "topic_id=t501");
        open(main, link("soft_list"), SoftOrGameUri.class, "/api/soft/nav", "");
        open(main, link("game_list"), SoftOrGameUri.class, "/api/game/nav", "");
        open(main, link("video_list"), VideoUri.class, "/api/video/nav", "");
        open(main, link("picture_list"), PictureUri.class, "/api/picture/nav", "");
        open(main, link("topic_list"), TopicUri.class, "/api/topics", "");
        open(main, link("search"), AppSearchUri.class, "/api/hotwords", "");
        // An empty URI string opens home, which is given no path, so no request wait runs.
        open(main, link(""), HomeViewUri.class, "", "");
    }

    @Test
    public void aSubscribeLinkWithoutItsRowOpensHome() throws Exception {
        // The row is deleted first because the database is shared and an earlier test may have
        // stored it.
        DBHelper.getInstance(context).getSubscribeDBHelper().deleteSubscribeValue("v399");
        Intent subscribe = link("video_detail", "video", "v399").putExtra(EXTRA + "IS_SUBSCRIBE", true);
        WowSearchMain main = startMain(subscribe).get();
        assertEquals(HomeViewUri.class, lastUri(main).getClass());
    }

    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW).putExtra(EXTRA + "URI", uri);
    }

    static Intent link(String uri, String type, String id) {
        return link(uri).putExtra(EXTRA + "TYPE", type).putExtra(EXTRA + "ID", id);
    }

    private void open(ActivityController<WowSearchMain> main, Intent link, Class<? extends IUri> page,
            final String path, final String param) throws Exception {
        StubServer.reset();
        // setClass aims the intent at the main screen; the links carry only an action and extras.
        main.newIntent(link.setClass(context, WowSearchMain.class));
        runHost();
        // The link's URI string is the assertion message, so a mismatch names the link that opened
        // the wrong page.
        assertEquals(link.getStringExtra(EXTRA + "URI"), page, lastUri(main.get()).getClass());
        if (!path.isEmpty()) {
            // The content request is polled, not checked once, because it may arrive after the
            // host has run.
            waitFor(path + " " + param, () -> requested(path, param));
        }
    }

    static IUri lastUri(WowSearchMain main) {
        return ((UriManager) ReflectionHelpers.getField(main, "mUriManager")).getLastUri();
    }

    static boolean requested(String path, String param) {
        for (String r : StubServer.requests()) {
            // Path and parameter must sit in the same request line; an empty param matches any
            // request to the path.
            if (r.contains("http://content.example" + path) && r.contains(param)) {
                return true;
            }
        }
        return false;
    }
}
