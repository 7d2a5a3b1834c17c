/*
 * Robolectric tests of the home page, run against a stub server. The first two tests open Apps >
 * Reading in the right panel and go back home, which puts Reading among the most-clicked
 * categories. They then check the promotions and blocks shown, or that tapping Reading asks the
 * server for its apps again. The third test taps Install in the Hot apps block and looks for the
 * home operation among the analytics posts. Server traffic is checked by finding requests and
 * posts whose text contains a given piece.
 */
package com.syvorio.wowsearch.view;

import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.syvorio.android.widget.SlideFlow;
import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;
import com.syvorio.wowsearch.widget.DynamicView;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static com.syvorio.wowsearch.view.Pages.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home page. */
public class HomeViewTest extends AppTestCase {

    @Test
    public void homeShowsTheServersPromotionsBlocksAndTheMostClickedCategories() throws Exception {
        final View decor = startMain(null).get().getWindow().getDecorView();
        pickReadingAndGoHome(decor);

        // The promotion names are read from the slide flow's adapter items, in their list order.
        Adapter promotions = ((SlideFlow) decor.findViewById(R.id.home_promotion_list)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < promotions.getCount(); i++) {
            names.add(((PromotionThumbAdapterListItem) promotions.getItem(i)).getPromotion().getName());
        }
        assertEquals(Arrays.asList("Unit Shifter 3.4", "Rainy day puzzles", "Harbor Lights"), names);
        DynamicView blocks = homeBlocks(decor);
        // Both server blocks must be present on the home page.
        assertTrue(blocks.isExist("Hot apps") && blocks.isExist("Top pictures"));
    }

    @Test
    public void aMostClickedCategoryOpensThatCategory() throws Exception {
        final View decor = startMain(null).get().getWindow().getDecorView();
        TextView reading = pickReadingAndGoHome(decor);
        // Counted before the tap, because opening Reading earlier already sent a request with
        // nav_id=12.
        final int before = requests("nav_id=12");
        reading.performClick();
        waitFor("the Reading apps", () -> requests("nav_id=12") > before);
    }

    @Test
    public void anInstallInAHomeBlockIsReportedAsAHomeOperation() throws Exception {
        final View decor = startMain(null).get().getWindow().getDecorView();
        startTheCore();
        final DynamicView blocks = homeBlocks(decor);
        waitFor("the apps block", () -> blocks.isExist("Hot apps")
                && find(blocks.getCommonView("Hot apps"), "Install") != null);
        // The first Install on show inside the Hot apps block.
        find(blocks.getCommonView("Hot apps"), "Install").performClick();
        // the block's install reports the block's category and the position, as JSON ("/" written "\/")
        waitFor("the home operation", () -> posted("\"s\":\"\\/home\\/soft\\/0\""));
    }

    /** Opens Apps > Reading in the right panel, as a user does, then goes back to the home page. */
    private TextView pickReadingAndGoHome(final View decor) throws Exception {
        // Both the home page's Hot apps block and the panel's Apps button must show before
        // anything is tapped.
        waitFor("the home page and the right panel", () -> find(decor, "Hot apps") != null && find(decor, "Apps") != null);
        find(decor, "Apps").performClick();
        waitFor("the app categories", () -> find(decor, "Reading") != null);
        find(decor, "Reading").performClick();
        // A request with nav_id=12 shows that the Reading category has been opened.
        waitFor("the Reading apps", () -> requests("nav_id=12") > 0);
        find(decor, "Home").performClick();
        // the grid lays out its new cells on the next frames
        waitFor("Reading among the most-clicked categories", () -> {
            // Each poll advances 20 ms of time so the grid can lay out its cells.
            passTime(Duration.ofMillis(20));
            View attention = decor.findViewById(R.id.home_grid_attention);
            return attention != null && find(attention, "Reading") != null;
        });
        // Looked up inside the most-clicked grid, so the panel's own Reading button is not
        // returned instead.
        return find(decor.findViewById(R.id.home_grid_attention), "Reading");
    }

    /**
     * Counts instead of just finding, so a test can tell a new request from an earlier one.
     */
    private static int requests(String text) {
        int n = 0;
        for (String request : StubServer.requests()) {
            if (request.contains(text)) {
                n++;
            }
        }
        return n;
    }

    private static boolean posted(String text) {
        for (String post : StubServer.analyticsPosts()) {
            // True at the first analytics post that holds the text; false when no post does.
            if (post.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
