/*
 * Drives the video list in the main activity under Robolectric against the stub server, reached
 * from the home page's New episodes block and from the right panel's Videos and Series entries.
 * Each test starts the activity and keeps its decor view in the field that grid() reads. The tests
 * wait on views and recorded requests rather than reading them at once, because the pages load in
 * the background. They check the paging parameters sent, the titles shown, a promotion that opens
 * a browser, a tapped video loading its detail and parts, and a server error ending on the no-data
 * page.
 */
package com.syvorio.wowsearch.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.syvorio.android.widget.SlideFlow;
import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.widget.DynamicView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import stubserver.StubServer;

import static com.syvorio.wowsearch.view.Pages.find;
import static com.syvorio.wowsearch.view.Pages.names;
import static com.syvorio.wowsearch.view.Pages.requests;
import static com.syvorio.wowsearch.view.Pages.rightPanel;
import static com.syvorio.wowsearch.view.Pages.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The video list, opened from the home page's "more" and the right panel. */
public class VideoPageViewTest extends AppTestCase {
    /**
     * Decor view of the activity the current test started; grid() searches it, so each test sets
     * it before calling grid().
     */
    private View decor;

    @Test
    public void moreOnTheHomePageShowsTheFirstPageAndItsLinkPromotionOpensTheBrowser() throws Exception {
        decor = startMain(null).get().getWindow().getDecorView();
        final DynamicView blocks = homeBlocks(decor);
        waitFor("the home blocks", () -> blocks.isExist("New episodes"));
        blocks.getCommonView("New episodes").findViewById(R.id.common_view_more).performClick();
        // grid() is null until the list page is shown, so it is checked before its adapter is
        // read.
        waitFor("the videos", () -> grid() != null && grid().getAdapter().getCount() > 0);
        // The first page from more is asked for exactly once, with offset paging (start 0, limit
        // 8) and ads=1.
        assertEquals(1, requests("/api/video/nav?", "&start=0&limit=8&ads=1").size());
        assertEquals(Arrays.asList("Harbor Lights", "The Quiet Orchard", "Clockwork Tides", "Salt Roads", "Paper Kites"),
                names(grid(), R.id.video_view_name));

        // With ads asked for, the page shows a promotion slide holding one entry.
        SlideFlow promotions = (SlideFlow) shown(decor, R.id.picture_promotion_slidefow);
        assertEquals(1, promotions.getAdapter().getCount());
        // performItemClick needs a view, so one is made from the adapter for position 0.
        promotions.performItemClick(promotions.getAdapter().getView(0, null, promotions), 0, 0);
        // Robolectric records the started activity instead of launching it, so the browser intent
        // is read back here.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://content.example/promo/ad603"), browser.getData());
    }

    @Test
    public void aSecondaryCategoryPagesByNavIdWithoutPromotions() throws Exception {
        openVideos();
        find(rightPanel(decor), "Series").performClick();
        waitFor("the series", () -> names(grid(), R.id.video_view_name)
                .equals(Arrays.asList("Harbor Lights", "Clockwork Tides", "Paper Kites")));
        // This category pages by page number and size (p=1, ps=12) with nav_id 31, unlike the
        // start/limit paging of the first test.
        assertEquals(1, requests("/api/video/nav?", "&p=1&ps=12&nav_id=31").size());
        // No request for nav 31 carries an ads parameter, and no promotion slide is shown.
        assertEquals(Collections.emptyList(), requests("nav_id=31", "ads="));
        assertNull(shown(decor, R.id.picture_promotion_slidefow));
    }

    @Test
    public void aVideoOpensItsDetailWithItsParts() throws Exception {
        openVideos();
        // Index 3 is the fourth video; the wait below expects it to be Salt Roads, id v304.
        Pages.tapItem(grid(), 3);
        // Exactly one detail request and exactly two /api/eps requests are expected for the tapped
        // video.
        waitFor("the detail of Salt Roads and its parts", () -> requests("/api/video/detail?", "id=v304").size() == 1
                && requests("/api/eps?", "id=v304").size() == 2);
    }

    @Test
    public void aListTheServerCannotGiveShowsNoData() throws Exception {
        // Set before the activity starts, so the very first video list request gets status 500.
        StubServer.fail("/api/video/nav", 500, -1);
        decor = startMain(null).get().getWindow().getDecorView();
        waitFor("the right panel", () -> find(rightPanel(decor), "Videos") != null);
        find(rightPanel(decor), "Videos").performClick();
        // The no-data text takes the place of the grid, which the next line checks is absent.
        waitFor("the no-data page", () -> find(decor, context.getString(R.string.no_data_text)) != null);
        assertNull(shown(decor, R.id.thumb_list_grid));
    }

    /** Taps Videos in the right panel, as a user does, and waits for the list. */
    private void openVideos() throws Exception {
        decor = startMain(null).get().getWindow().getDecorView();
        waitFor("the right panel", () -> find(rightPanel(decor), "Videos") != null);
        find(rightPanel(decor), "Videos").performClick();
        // Waiting for Series as well lets a test tap that entry straight after this returns.
        waitFor("the videos", () -> grid() != null && grid().getAdapter().getCount() > 0
                && find(rightPanel(decor), "Series") != null);
    }

    /**
     * Null while the list grid is not shown, which the last test's assertion relies on.
     */
    private GridView grid() {
        return (GridView) shown(decor, R.id.thumb_list_grid);
    }
}
