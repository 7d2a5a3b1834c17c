/*
 * Stores subscription rows in the app's subscription database and opens the Videos category from
 * the main screen's right panel, then its subscriptions entry, and checks the page that appears.
 * The open helper waits until both videos' thumbnail files exist in the image cache before it
 * opens the subscriptions. The tests read the grid through the shared Pages helpers and read the
 * updated badge by reflection on the icon view. After a tap they check both the detail request the
 * server received and the row written back.
 */
package com.syvorio.wowsearch.view;

import android.view.View;
import android.widget.GridView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.db.subscribe.SubscribeDBHelper;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.view.PictureDetailPageView.SubscribeItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import static com.syvorio.wowsearch.view.Pages.find;
import static com.syvorio.wowsearch.view.Pages.names;
import static com.syvorio.wowsearch.view.Pages.requests;
import static com.syvorio.wowsearch.view.Pages.rightPanel;
import static com.syvorio.wowsearch.view.Pages.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The subscriptions page lists the subscribed videos, marks the updated ones and opens them. */
public class SubscribePageViewTest extends AppTestCase {
    /**
     * The decor view of the started activity. openVideosThenSubscriptions sets it and grid and
     * badge read it, so that helper must run before either of them.
     */
    private View decor;
    private SubscribeDBHelper mSubscriptions;

    @Before
    public void noSubscriptions() {
        // Only the helper is fetched here; subscribeTwoVideos adds rows in the tests that need
        // them.
        mSubscriptions = DBHelper.getInstance(context).getSubscribeDBHelper();
    }

    @Test
    public void theSubscriptionsListTheRowsAndMarkTheUpdatedOne() throws Exception {
        subscribeTwoVideos();
        openVideosThenSubscriptions();

        assertEquals(Arrays.asList("Harbor Lights", "The Quiet Orchard"), names(grid(), R.id.textview_subscibepic));
        // Harbor Lights was stored as updated, from part 4 to part 6, so its icon carries the
        // badge; The Quiet Orchard, at its only part, carries none.
        assertNotNull(badge(0));
        assertNull(badge(1));
    }

    @Test
    public void aSubscriptionOpensItsVideoAndIsNoLongerUpdated() throws Exception {
        subscribeTwoVideos();
        openVideosThenSubscriptions();
        Pages.tapItem(grid(), 0);

        // The tap is confirmed by exactly one detail request for v301 reaching the server; only
        // after that is the stored row read back.
        waitFor("the detail of Harbor Lights", () -> requests("/api/video/detail?", "id=v301").size() == 1);
        SubscribeItem seen = mSubscriptions.getSingleSubscribeItem("v301");
        // Opening the video clears the row's shown flag, while the last part id stays 6, the
        // newest part the row was stored with.
        assertFalse(seen.isShow());
        assertEquals("6", seen.getLastAlbumId());
    }

    @Test
    public void withoutSubscriptionsThePageSaysSo() throws Exception {
        openVideosThenSubscriptions();
        assertNotNull(find(decor, context.getString(R.string.no_subscriptions)));
        assertNull(shown(decor, R.id.gridview_subscirbepic));
    }

    /** Subscribed at episode 4 of Harbor Lights, now updated to 6, and at the only part of The Quiet Orchard. */
    private void subscribeTwoVideos() {
        mSubscriptions.setSubscribeValue(new SubscribeItem("v301", "video", "Harbor Lights", "Series", "",
                "http://content.example/img/video/v301?v=1", "v301", "video", "4", "6", "Episode 6", "a", true, 2, -1));
        mSubscriptions.setSubscribeValue(new SubscribeItem("v302", "video", "The Quiet Orchard", "Films", "",
                "http://content.example/img/video/v302?v=1", "v302", "video", "1", "1", "Full film", "a", false, 2, -1));
    }

    /**
     * Opens Videos in the right panel, whose list caches the thumbnails the subscriptions show, and
     * then its first entry, the subscriptions.
     */
    private void openVideosThenSubscriptions() throws Exception {
        decor = startMain(null).get().getWindow().getDecorView();
        // The panel fills asynchronously, so the Videos entry is awaited before it is clicked.
        waitFor("the right panel", () -> find(rightPanel(decor), "Videos") != null);
        find(rightPanel(decor), "Videos").performClick();
        waitFor("the video thumbnails", () -> thumbnail("v301").isFile() && thumbnail("v302").isFile());
        find(rightPanel(decor), context.getString(R.string.category_video_attention)).performClick();
        // Either the tips view or the grid ends the wait, so the same helper serves both the empty
        // case and the case with rows.
        waitFor("the subscriptions", () -> shown(decor, R.id.tips_subscribe) != null || grid() != null);
    }

    private static File thumbnail(String video) {
        // The cache file name is the MD5 of the thumbnail URL with the "?v=1120x160" size suffix,
        // not of the "?v=1" URL stored in the rows.
        return new File(Config.getImageTempDir(), Helper.md5Encode("http://content.example/img/video/" + video + "?v=1120x160"));
    }

    private GridView grid() {
        // Returns null while the subscriptions grid is not shown, which is why
        // openVideosThenSubscriptions can use it as a wait condition.
        return (GridView) shown(decor, R.id.gridview_subscirbepic);
    }

    /** The "updated" badge of a subscription's icon, or null. */
    private Object badge(int position) {
        // A fresh view is built for the position, so the badge can be read without the grid having
        // laid the cell out.
        View item = grid().getAdapter().getView(position, null, grid());
        // The field is read by reflection, by name, from the icon view inside the built cell.
        return ReflectionHelpers.getField(item.findViewById(R.id.img_subscribepic), "mHdDrawable");
    }
}
