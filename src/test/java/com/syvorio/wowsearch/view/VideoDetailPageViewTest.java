/*
 * Opens video detail pages from detail links against the server, which serves v301 with two
 * sources: StreamNorth with six parts and ClipBay with four. Each source is fetched in both
 * ascending and descending order. The tests read part names from the grid through the Pages
 * helpers, switch sort and source through the page's own buttons and source popup, and check the
 * rows written to the subscription database. Other tests make parts or segment requests fail. They
 * check that a source missing one order is dropped, that a video with no parts shows the empty
 * text, and that tapping an unplayable part offers the plugin and leaves the page after
 * cancelling.
 */
package com.syvorio.wowsearch.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.db.subscribe.SubscribeDBHelper;
import com.syvorio.wowsearch.view.PictureDetailPageView.SubscribeItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static com.syvorio.wowsearch.view.Pages.find;
import static com.syvorio.wowsearch.view.Pages.names;
import static com.syvorio.wowsearch.view.Pages.requests;
import static com.syvorio.wowsearch.view.Pages.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video's detail page, its parts per source, sorting, the source switch and subscribing. */
public class VideoDetailPageViewTest extends AppTestCase {
    /**
     * The six parts of v301's first source in ascending order, which is the order the page opens
     * in.
     */
    private static final List<String> SIX = Arrays.asList("Episode 1", "Episode 2", "Episode 3", "Episode 4",
            "Episode 5", "Episode 6");
    /**
     * openDetail or startMain sets this, and every helper that looks up views reads it.
     */
    private View decor;
    private SubscribeDBHelper mSubscriptions;

    @Before
    public void noSubscriptions() {
        // Only the helper is fetched here; rows are written by the page's subscribe button.
        mSubscriptions = DBHelper.getInstance(context).getSubscribeDBHelper();
    }

    @Test
    public void thePartsOfTheFirstSourceComeFromBothOrdersAndSortSwitchesBetweenThem() throws Exception {
        openDetail("v301");
        assertEquals(SIX, parts());
        // Each of the two sources is asked once for each order, so four parts requests are made in
        // all before anything is shown.
        for (String src : new String[] {"src=a", "src=b"}) {
            assertEquals(src, 1, requests("/api/eps?type=video&", "&id=v301&" + src + "&asc=1").size());
            assertEquals(src, 1, requests("/api/eps?type=video&", "&id=v301&" + src + "&asc=0").size());
        }
        assertEquals("StreamNorth", ((TextView) shown(decor, R.id.tv_album_source_info)).getText().toString());

        shown(decor, R.id.btn_sort_video).performClick();
        // runHost follows each click so the grid holds the re-sorted list before it is read.
        runHost();
        // The sort button toggles between the two fetched orders: descending now, and back to
        // ascending on the next click.
        assertEquals(Arrays.asList("Episode 6", "Episode 5", "Episode 4", "Episode 3", "Episode 2", "Episode 1"), parts());
        shown(decor, R.id.btn_sort_video).performClick();
        runHost();
        assertEquals(SIX, parts());
    }

    @Test
    public void anotherSourceShowsItsPartsAndHidesDownloadWhenNoneDownloads() throws Exception {
        openDetail("v301");
        // The download button is shown for the first source; after switching to ClipBay, none of
        // whose parts download, it is hidden.
        assertTrue(shown(decor, R.id.btn_free_download) != null);
        pickSource("ClipBay");
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3", "Episode 4"), parts());
        assertEquals("ClipBay", ((TextView) shown(decor, R.id.tv_album_source_info)).getText().toString());
        assertNull(shown(decor, R.id.btn_free_download));
    }

    @Test
    public void subscribeStoresTheLastPartOfTheSourceAndUnsubscribeDeletesTheRow() throws Exception {
        openDetail("v301");
        // The list is sorted descending before subscribing, yet the stored last part is still "6",
        // so the order shown does not change which part is recorded.
        shown(decor, R.id.btn_sort_video).performClick();
        runHost();
        Button subscribe = (Button) shown(decor, R.id.btn_free_subscribe);
        assertEquals("Subscribe", subscribe.getText().toString());
        subscribe.performClick();

        SubscribeItem row = mSubscriptions.getSingleSubscribeItem("v301");
        assertEquals("Harbor Lights", row.getName());
        assertEquals("v301", row.getThumbId());
        assertEquals("video", row.getThumbCategory());
        assertEquals("6", row.getLastAlbumId());
        // queryCount counts all rows, so this shows exactly one row exists.
        assertEquals(1, mSubscriptions.queryCount());
        assertEquals("Subscribed", subscribe.getText().toString());
        assertEquals("Subscribed", ShadowToast.getTextOfLatestToast());

        subscribe.performClick();
        // A second click deletes the row instead of adding another, which brings the count back to
        // zero.
        assertEquals(0, mSubscriptions.queryCount());
        assertEquals("Subscribe", subscribe.getText().toString());
        assertEquals("Subscription cancelled", ShadowToast.getTextOfLatestToast());

        pickSource("ClipBay");
        subscribe.performClick();
        // After switching to ClipBay the stored last part is "4", the last of that source's four
        // parts.
        assertEquals("4", mSubscriptions.getSingleSubscribeItem("v301").getLastAlbumId());
    }

    @Test
    public void aSourceMissingOneOrderIsLeftOut() throws Exception {
        // A parts request is made to fail with 500, and the source it belonged to is left out
        // entirely, so only ClipBay and its four parts remain.
        StubServer.failNext("/api/eps", 500);
        openDetail("v301");
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3", "Episode 4"), parts());
        assertEquals("ClipBay", ((TextView) shown(decor, R.id.tv_album_source_info)).getText().toString());
        shown(decor, R.id.btn_more_urls).performClick();
        assertEquals(1, urls().getAdapter().getCount());
    }

    @Test
    public void aVideoWithoutPartsShowsEmpty() throws Exception {
        StubServer.fail("/api/eps", 500, -1);
        decor = startMain(detail("v302")).get().getWindow().getDecorView();
        waitFor("the empty page", () -> find(decor, context.getString(R.string.no_data_text)) != null);
        // The empty text takes the place of the parts grid, which is not shown at all.
        assertNull(shown(decor, R.id.gv_video_list));
    }

    @Test
    public void withoutTheFlashPluginAnUnresolvedOrWebOnlyPartOffersItAndThenShowsThePage() throws Exception {
        openDetail("v301");
        // A segments request fails before the first part is tapped, so that part cannot be
        // resolved; the ClipBay part is tapped later with no failure set.
        StubServer.failNext("/api/vsegs", 500);
        playPart(0);
        pickSource("ClipBay");
        playPart(0);
    }

    /** Taps a part; the plugin's offer comes up in place of the loading dialog, and cancelling it leaves the page. */
    private void playPart(int position) throws Exception {
        // Clears the recorded dialogs, so the checks below see only those this tap opens.
        ShadowDialog.reset();
        GridView grid = (GridView) shown(decor, R.id.gv_video_list);
        // The child at the position is passed as the clicked view, so that part must be laid out
        // in the grid.
        grid.performItemClick(grid.getChildAt(position), position, position);
        String offer = context.getString(R.string.flash_player_download_msg);
        // The wait matches the message text, so only the plugin offer ends it and any other dialog
        // does not.
        waitFor("the plugin's offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && offer.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runHost();
        // Every dialog recorded since the reset must be closed, the loading one included, and the
        // grid must still be shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertTrue(shown(decor, R.id.gv_video_list) != null);
    }

    private void openDetail(String id) throws Exception {
        decor = startMain(detail(id)).get().getWindow().getDecorView();
        // Both the grid and a non-empty adapter are awaited, because the parts arrive after the
        // activity starts.
        waitFor("the parts", () -> shown(decor, R.id.gv_video_list) != null
                && ((GridView) shown(decor, R.id.gv_video_list)).getAdapter().getCount() > 0);
    }

    private static Intent detail(String id) {
        return detailLink("video_detail", "video", id);
    }

    /** Opens the source list by its button and picks a source, as a user does. */
    private void pickSource(String name) throws Exception {
        shown(decor, R.id.btn_more_urls).performClick();
        ListView urls = urls();
        for (int i = 0; i < urls.getAdapter().getCount(); i++) {
            // The source name is compared with the adapter item itself, so the items are plain
            // name strings; a name with no match clicks nothing.
            if (name.equals(urls.getAdapter().getItem(i))) {
                urls.performItemClick(urls.getAdapter().getView(i, null, urls), i, i);
            }
        }
        // runHost makes sure the new source's parts are in the grid before the caller reads them.
        runHost();
    }

    /** The source list of the popup the more-urls button opens. */
    private ListView urls() {
        View page = shown(decor, R.id.gv_video_list);
        // Climbs the parent chain from the parts grid; the loop ends only on finding a
        // VideoDetailPageView, so the grid must sit inside one.
        while (!(page instanceof VideoDetailPageView)) {
            page = (View) page.getParent();
        }
        // The list lives in the popup window's content view, not in the page's view tree, so it is
        // reached through the page's window.
        return (ListView) ((VideoDetailPageView) page).getMoreUrlWindow().getContentView().findViewById(R.id.lv_urls_items);
    }

    private List<String> parts() {
        return names((GridView) shown(decor, R.id.gv_video_list), R.id.video_part_name);
    }
}
