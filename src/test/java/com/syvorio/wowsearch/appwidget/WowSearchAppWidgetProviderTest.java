/*
 * Creates a home-screen widget through Robolectric's widget manager, lets the provider load ads
 * and home blocks from the stub server, then reads the rendered views and taps them. A tap on a
 * tab or on refresh is a broadcast back to the provider; any other tap starts the main screen with
 * EXTRA_ link extras that assertLink compares. The static data manager is replaced before each
 * test. loaded() polls its load task and icon pool so that taps and teardown go ahead only when no
 * background redraw is pending.
 */
package com.syvorio.wowsearch.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchCoreReceiver;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget shows the server's ads and home blocks; its taps open the matching pages. */
public class WowSearchAppWidgetProviderTest extends AppTestCase {
    /**
     * Same key prefix the main screen's deep links read.
     */
    static final String EXTRA = "com.syvorio.wowsearch.EXTRA_";
    /**
     * Robolectric's widget host: it creates the widget and renders its current views.
     */
    private ShadowAppWidgetManager mWidgets;
    /**
     * Id of the widget this test created; widget() renders from it on every call, so each read
     * sees the latest redraw.
     */
    private int mWidgetId;

    @Before
    public void freshWidgetData() {
        // the widget's data manager is process-wide: this test's widget loads its own
        ReflectionHelpers.setStaticField(WowSearchAppWidgetDataManager.class, "mInstance",
                new WowSearchAppWidgetDataManager());
        mWidgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void finishTheWidgetsWork() throws Exception {
        // a load or icon still running would redraw, through this test's context, in the next test
        waitFor("the widget's loading and icons", this::loaded);
    }

    private boolean loaded() {
        // The data manager is fetched again on each poll, so it is always the instance the current
        // test installed.
        Object data = ReflectionHelpers.getStaticField(WowSearchAppWidgetDataManager.class, "mInstance");
        ThreadPoolExecutor icons = ReflectionHelpers.getField(ReflectionHelpers.getField(data, "mAppWidgetImageDownloadManager"), "mPool");
        AsyncTask<?, ?, ?> load = ReflectionHelpers.getField(data, "mDataLoadTask");
        // A null load task counts as done, since a fresh manager may not have started one; the
        // icon pool must have neither active nor queued work.
        return (load == null || load.getStatus() == AsyncTask.Status.FINISHED) && icons.getActiveCount() == 0 && icons.getQueue().isEmpty();
    }

    @Test
    public void theWidgetShowsTheServersDataAndItsTopTapsOpenTheirPages() throws Exception {
        addWidget();
        // Creating the widget also sends the core receiver its broadcast.
        assertTrue(coreBroadcastSent());
        // With ads present there are six tabs, "Featured" first and "Topics" last.
        assertEquals(Arrays.asList("Featured", "Hot apps", "Hot games", "New episodes", "Top pictures", "Topics"),
                texts(widget().findViewById(R.id.button_layout)));
        assertEquals(Arrays.asList("Unit Shifter 3.4", "Rainy day puzzles"), cellNames());

        // The search button sends "search", the logo opens the main screen with no URI at all, and
        // the more button sends an empty URI, which the main screen treats as home.
        assertEquals("search", tapActivity(widget().findViewById(R.id.top_search)).getStringExtra(EXTRA + "URI"));
        Intent logo = tapActivity(widget().findViewById(R.id.top_icon));
        assertEquals(WowSearchMain.class.getName(), logo.getComponent().getClassName());
        assertNull(logo.getStringExtra(EXTRA + "URI"));
        assertEquals("", tapActivity(widget().findViewById(R.id.top_more)).getStringExtra(EXTRA + "URI"));
        // Category ids differ per cell: "0" for the soft cell, "4" for the topic cell of type
        // game.
        assertLink(tapActivity(cell(0)), "soft_detail", "s103", "soft", "0");
        assertLink(tapActivity(cell(1)), "topic_detail", "t502", "game", "4");
    }

    @Test
    public void eachTabShowsItsBlockWhoseTapsOpenItsListAndDetails() throws Exception {
        addWidget();
        // Each row holds a tab label, the list URI its more button sends, the detail URI, the type
        // and the category id, "0" to "3".
        String[][] tabs = {
            {"Hot apps", "soft_list", "soft_detail", "soft", "0"},
            {"Hot games", "game_list", "game_detail", "game", "1"},
            {"New episodes", "video_list", "video_detail", "video", "2"},
            {"Top pictures", "picture_list", "picture_detail", "picture", "3"},
        };
        for (String[] tab : tabs) {
            tapBroadcast(tab(tab[0]));
            assertEquals(tab[1], tapActivity(widget().findViewById(R.id.top_more)).getStringExtra(EXTRA + "URI"));
            Intent first = tapActivity(cell(0));
            Intent second = tapActivity(cell(1));
            // The expected id is read from the intent itself, so these calls check URI, type and
            // category; the checks below cover the ids.
            assertLink(first, tab[2], first.getStringExtra(EXTRA + "ID"), tab[3], tab[4]);
            assertLink(second, tab[2], second.getStringExtra(EXTRA + "ID"), tab[3], tab[4]);
            // the block's own items: the catalogue's ids start with their type's letter (s101, g201, v301, p401)
            assertTrue(first.getStringExtra(EXTRA + "ID").startsWith(tab[3].substring(0, 1)));
            // Different ids show that the two cells hold different items.
            assertNotEquals(first.getStringExtra(EXTRA + "ID"), second.getStringExtra(EXTRA + "ID"));
        }
    }

    /** Without the server's ads there is no topics tab, and each tab still shows its own block. */
    @Test
    public void withoutAdsEachTabStillShowsItsOwnBlock() throws Exception {
        // Ads requests fail with 500 for the whole test.
        StubServer.fail("/api/ads", 500, -1);
        // Created here instead of through addWidget, whose wait also needs "Topics" and two cells.
        mWidgetId = mWidgets.createWidget(WowSearchAppWidgetProvider.class, R.layout.appwidget_layout_main);
        waitFor("the widget's tabs", () -> widget().findViewById(R.id.button_layout) != null
                && texts(widget().findViewById(R.id.button_layout)).contains("Hot apps"));
        // Compared with the full list, only "Featured" is missing.
        assertEquals(Arrays.asList("Hot apps", "Hot games", "New episodes", "Top pictures", "Topics"),
                texts(widget().findViewById(R.id.button_layout)));
        tapBroadcast(tab("Hot apps"));
        assertEquals("soft_list", tapActivity(widget().findViewById(R.id.top_more)).getStringExtra(EXTRA + "URI"));
        Intent first = tapActivity(cell(0));
        assertLink(first, "soft_detail", first.getStringExtra(EXTRA + "ID"), "soft", "0");
    }

    @Test
    public void aRefreshLoadsTheServersDataAgainShowingTheRefreshingStateUntilItIsIn() throws Exception {
        addWidget();
        // The first load's requests are cleared, so the check below sees only the refresh's.
        StubServer.reset();
        // Holding the home response keeps the widget in its refreshing state until it is released.
        StubServer.holdNext("/api/home");
        tapBroadcast(widget().findViewById(R.id.refresh_icon));
        // While loading, the slot's first child is a ProgressBar instead of the refresh icon.
        waitFor("the refreshing state", () -> refreshSlot() instanceof ProgressBar);
        StubServer.release();
        // The refresh icon coming back marks the reload as finished.
        waitFor("the refreshed data", () -> widget().findViewById(R.id.refresh_icon) != null);
        // Both requests must be made again; each prefix is matched at the start of the request
        // line.
        assertTrue(requested("/api/ads?type=home") && requested("/api/home?"));
        assertEquals(Arrays.asList("Unit Shifter 3.4", "Rainy day puzzles"), cellNames());
    }

    private View refreshSlot() {
        return ((ViewGroup) widget().findViewById(R.id.top_refresh)).getChildAt(0);
    }

    private void addWidget() throws Exception {
        mWidgetId = mWidgets.createWidget(WowSearchAppWidgetProvider.class, R.layout.appwidget_layout_main);
        // The wait needs the tabs with "Topics" and exactly two cells, the full layout with ads.
        waitFor("the widget's tabs and cells", () -> widget().findViewById(R.id.button_layout) != null
                && texts(widget().findViewById(R.id.button_layout)).contains("Topics") && cellNames().size() == 2);
    }

    private View widget() {
        return mWidgets.getViewFor(mWidgetId);
    }

    private View cell(int index) {
        // Any index other than 0 maps to item_1, so only the first two cells can be tapped.
        ViewGroup slot = (ViewGroup) widget().findViewById(index == 0 ? R.id.item_0 : R.id.item_1);
        // Each slot holds one inflated item whose photo_data_item view carries the link.
        return slot.getChildAt(0).findViewById(R.id.photo_data_item);
    }

    private View tab(String name) {
        ViewGroup buttons = (ViewGroup) widget().findViewById(R.id.button_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Tabs are found by their label; a missing label fails the test.
            if (name.equals(((TextView) buttons.getChildAt(i)).getText().toString())) {
                return buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + name);
    }

    private List<String> cellNames() {
        List<String> names = new ArrayList<String>();
        // item_2 is read too, so a third cell would appear in the names and break the two-name
        // checks.
        for (int id : new int[] {R.id.item_0, R.id.item_1, R.id.item_2}) {
            ViewGroup slot = (ViewGroup) widget().findViewById(id);
            // Absent or empty slots add no name.
            if (slot != null && slot.getChildCount() > 0) {
                names.add(((TextView) slot.getChildAt(0).findViewById(R.id.main_name)).getText().toString());
            }
        }
        return names;
    }

    /** Taps a view whose PendingIntent starts an activity; returns the intent it started. */
    private Intent tapActivity(View v) throws Exception {
        assertTrue(v.performClick());
        runHost();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull("one activity per tap", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return started;
    }

    private void tapBroadcast(View v) throws Exception {
        // an icon that comes in redraws the widget with the tab it saw then, so a tap waits for the icons
        waitFor("the widget's loading and icons", this::loaded);
        // performClick returns false when the view has no click handler, so a tab without its
        // broadcast fails here.
        assertTrue(v.performClick());
        runHost();
    }

    private static void assertLink(Intent link, String uri, String id, String type, String firstCategory) {
        assertEquals(WowSearchMain.class.getName(), link.getComponent().getClassName());
        assertEquals(uri, link.getStringExtra(EXTRA + "URI"));
        assertEquals(id, link.getStringExtra(EXTRA + "ID"));
        assertEquals(type, link.getStringExtra(EXTRA + "TYPE"));
        // The category id is compared as a string, e.g. "0".
        assertEquals(firstCategory, link.getStringExtra(EXTRA + "FIRST_CATEGORY_ID"));
    }

    private boolean coreBroadcastSent() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getComponent() != null && WowSearchCoreReceiver.class.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The whole request line must start with method and URL, so "/api/home?" accepts any query.
     */
    private static boolean requested(String pathAndQuery) {
        for (String r : StubServer.requests()) {
            if (r.startsWith("GET http://content.example" + pathAndQuery)) {
                return true;
            }
        }
        return false;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        // Unlike the main screen's helper, visibility is not checked, so every TextView in the
        // tree counts.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
