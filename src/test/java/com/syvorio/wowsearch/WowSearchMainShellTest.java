/*
 * Exercises the main screen's shell: back from each detail to its list and then home, the quit
 * question with and without a running download, the prompt shown when no network is up, and the
 * title tabs. The current page is read by reflecting on the screen's private uri manager, and page
 * loads are confirmed from the stub server's request log. Dialogs come from Robolectric's latest
 * alert dialog and are answered through their positive button. runHost follows each action so that
 * the work it posts runs before the checks.
 */
package com.syvorio.wowsearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.syvorio.wowsearch.download.DownloadTaskInfo;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.UriManager;
import com.syvorio.wowsearch.uri.impl.AppSearchUri;
import com.syvorio.wowsearch.uri.impl.DownloadTaskManagerUri;
import com.syvorio.wowsearch.uri.impl.HomeViewUri;
import com.syvorio.wowsearch.uri.impl.PictureUri;
import com.syvorio.wowsearch.uri.impl.SoftOrGameUri;
import com.syvorio.wowsearch.uri.impl.TopicUri;
import com.syvorio.wowsearch.uri.impl.VideoUri;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main shell's back rules, its exit, its start without network and its title tabs. */
public class WowSearchMainShellTest extends DownloadTestCase {
    /** TitleView's id of its search input, the third tab. */
    private static final int SEARCH_INPUT = 0x00326520;

    @Test
    public void backFromADetailGoesUpToItsListAndFromAListToHome() throws Exception {
        ActivityController<WowSearchMain> main = startMain(null);
        // Each row holds a detail's URI, type and id, the list page class back should reach, and
        // the path that list requests.
        Object[][] details = {
                {"soft_detail", "soft", "s101", SoftOrGameUri.class, "/api/soft/nav"},
                {"game_detail", "game", "g201", SoftOrGameUri.class, "/api/game/nav"},
                {"video_detail", "video", "v301", VideoUri.class, "/api/video/nav"},
                {"picture_detail", "picture", "p401", PictureUri.class, "/api/picture/nav"},
                {"topic_detail", "soft", "t501", TopicUri.class, "/api/topics"}};
        for (Object[] d : details) {
            // openLater clears the manager's last-add time so the detail stays on top of the page
            // before it.
            openLater(main, new Intent().putExtra(EXTRA + "URI", (String) d[0])
                    .putExtra(EXTRA + "TYPE", (String) d[1]).putExtra(EXTRA + "ID", (String) d[2]));
            // The log is reset after the detail has loaded, so the wait below can only match the
            // list's own request.
            StubServer.reset();
            main.get().onBackPressed();
            runHost();
            assertEquals((String) d[0], d[3], lastUri(main.get()).getClass());
            final String list = (String) d[4];
            // A substring match accepts the list path with any query parameters.
            waitFor(list, () -> StubServer.requests().stream().anyMatch(r -> r.contains(list)));
        }

        // After the loop the topic list is on top, so one more back must reach home.
        main.get().onBackPressed();
        runHost();
        assertEquals(HomeViewUri.class, lastUri(main.get()).getClass());
    }

    @Test
    public void backOnHomeAsksBeforeQuitting() throws Exception {
        WowSearchMain main = startMain(null).get();
        main.onBackPressed();
        runHost();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // With no download running the question uses download_exit_msg2; the download test below
        // expects msg1.
        assertEquals(context.getString(R.string.download_exit_msg2), shadowOf(ask).getMessage().toString());
        // Showing the question must not finish the screen; only the positive button does.
        assertFalse(main.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runHost();
        assertTrue(main.isFinishing());
    }

    @Test
    public void quittingWithARunningDownloadOffersToPauseItFirst() throws Exception {
        // Holding the apk's response keeps its download running while back is pressed.
        StubServer.holdNext("/files/apk/pocketnotes_3.apk");
        installFromTheSoftList("Pocket Notes");
        // The screen that installFromTheSoftList opened is reached through the context of its
        // title view.
        WowSearchMain main = (WowSearchMain) decor.findViewById(R.id.title).getContext();
        waitFor("the running download", () -> tasks().size() == 1
                && StubServer.requests().contains("GET http://content.example/files/apk/pocketnotes_3.apk"));

        main.onBackPressed();
        runHost();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.download_exit_msg1), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runHost();
        assertTrue(main.isFinishing());
        // Confirming the quit pauses the running task, so the one task stays with paused status.
        assertEquals(DownloadTaskInfo.STATUS_PAUSED, tasks().get(0).getStatus());
        // Releasing the held response lets the server's blocked transfer end.
        StubServer.release();
    }

    @Test
    public void withoutNetworkTheStartOffersTheWirelessSettings() throws Exception {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wifi and mobile both report disconnected, so neither network type is up at the start.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                    true, NetworkInfo.State.DISCONNECTED));
        }
        WowSearchMain main = startMain(null).get();
        // The prompt already exists once startMain returns, so it is read without another host
        // run.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.need_network_prompting), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runHost();
        // The positive button starts the system's wireless settings screen, which shows up as the
        // screen's next started activity.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void theTitleTabsOpenHomeManagerAndSearch() throws Exception {
        WowSearchMain main = startMain(null).get();
        // The inherited tap helper searches decor, so decor must point at this screen's views.
        decor = main.getWindow().getDecorView();
        tap("Manager");
        assertEquals(DownloadTaskManagerUri.class, lastUri(main).getClass());

        View search = main.findViewById(SEARCH_INPUT);
        long now = SystemClock.uptimeMillis();
        // A down and an up event at point (5, 5) form the tap on the search input.
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        runHost();
        assertEquals(AppSearchUri.class, lastUri(main).getClass());

        tap("Home");
        assertEquals(HomeViewUri.class, lastUri(main).getClass());
    }

    private static final String EXTRA = "com.syvorio.wowsearch.EXTRA_";

    /**
     * Opens the link as the user's next step: UriManager takes two pages within 520 ms for one
     * and keeps only the later, so the page under it would be lost.
     */
    private void openLater(ActivityController<WowSearchMain> main, Intent link) throws Exception {
        // Setting mTimeLastUriAdd to 0 makes the next add seem far later than the last one, well
        // past the 520 ms window.
        ReflectionHelpers.setField(ReflectionHelpers.getField(main.get(), "mUriManager"), "mTimeLastUriAdd", 0L);
        main.newIntent(link.setClass(context, WowSearchMain.class));
        runHost();
    }

    private static IUri lastUri(WowSearchMain main) {
        return ((UriManager) ReflectionHelpers.getField(main, "mUriManager")).getLastUri();
    }
}
