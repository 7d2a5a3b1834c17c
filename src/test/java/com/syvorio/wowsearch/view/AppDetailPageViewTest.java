/*
 * Opens an app's detail page through a "soft_detail" deep link and reads its views from the
 * window's decor, which is kept in a field for the helpers. Results are checked against the
 * comments, ratings and requests the stub server records. openDetail waits until more than one
 * comment has loaded and then resets the stub, so later checks only see requests caused by the
 * test's own action. write fills in the name, text and star rating and submits them. comments()
 * renders the comment list as strings, marking replies with two leading spaces.
 */
package com.syvorio.wowsearch.view;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An app's detail page, and the comments and ratings sent from it. */
public class AppDetailPageViewTest extends AppTestCase {
    /**
     * Set by openDetail, or directly in the failure test, before any helper reads it.
     */
    private View decor;

    @Test
    public void theDetailShowsTheItemItsCommentsWithRepliesAndRelatedAppsAndARelatedAppOpens() throws Exception {
        // The expected order shows a reply placed right under its parent comment and indented by
        // comments().
        openDetail("s101");
        assertEquals("Pocket Notes", text(R.id.app_detail_name));
        assertEquals(Arrays.asList("Would like folders.", "Light and quick, does what it says.",
                "  Thank you for the kind words!"), comments());

        final GridView related = (GridView) decor.findViewById(R.id.app_detail_related_grid);
        // The related grid fills in later than the comments, so it needs its own wait.
        waitFor("the related apps", () -> related.getAdapter().getCount() > 0);
        ThumbAdapterListItem first = (ThumbAdapterListItem) related.getAdapter().getItem(0);
        assertEquals("Torchlight", first.getItem().getName());

        // the page's images load one after the other through its filter: the next page starts once they are in
        final ViewGroup gallery = (ViewGroup) decor.findViewById(R.id.app_detail_gallery);
        // The reset comes only after all four gallery images are in, so that the request check
        // below sees the related app's load and not leftover image requests.
        waitFor("the demo and the three screenshots", () -> gallery.getChildCount() == 4);
        StubServer.reset();
        // The click passes a view built from the adapter at position 0, which is Torchlight.
        related.performItemClick(related.getAdapter().getView(0, null, related), 0, 0);
        waitFor("the related app's detail", () -> "Torchlight".equals(text(R.id.app_detail_name)));
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.contains("/api/soft/detail") && r.contains("id=s102")));
    }

    @Test
    public void aScreenshotTapShowsItsFullImageOverThePageAndATapOnThatClosesIt() throws Exception {
        openDetail("s101");
        final ViewGroup gallery = (ViewGroup) decor.findViewById(R.id.app_detail_gallery);
        waitFor("the demo and the three screenshots", () -> gallery.getChildCount() == 4);
        ViewGroup root = (ViewGroup) decor.findViewById(R.id.main_root);
        // The layer count before the tap lets the test find the preview as the single view added
        // on top.
        int pageLayers = root.getChildCount();

        // Child 2 is the second screenshot after the demo, and the full-image request asserted
        // below ends in /2.
        gallery.getChildAt(2).performClick();
        assertEquals(pageLayers + 1, root.getChildCount());
        final View preview = root.getChildAt(pageLayers);
        // The preview is ready once its image has been requested and it holds one child.
        waitFor("the full screenshot", () -> StubServer.requests().contains("GET http://content.example/img/shot/s101/2?v=1")
                && ((ViewGroup) preview).getChildCount() == 1);
        preview.performClick();
        // Tapping the preview removes it, bringing main_root back to its original layer count.
        assertEquals(pageLayers, root.getChildCount());
    }

    @Test
    public void aCommentAndARatingReachTheServerAndShowAfterTheReload() throws Exception {
        openDetail("s101");
        // A name, a text and 4 stars, so both a comment post and a rating post are expected.
        write("kai", "Handy & quick", 4);

        waitFor("the new comment", () -> comments().contains("Handy & quick"));
        // After the reload the new comment comes first.
        assertEquals("Handy & quick", comments().get(0));
        Map<String, String> comment = StubServer.postedComments().get(0);
        // A top-level comment sends an empty parent_id, and version_code is sent as "3".
        assertEquals(Arrays.asList("s101", "", "Handy & quick", "kai", "3"), Arrays.asList(comment.get("id"),
                comment.get("parent_id"), comment.get("comment"), comment.get("name"), comment.get("version_code")));
        Map<String, String> rating = StubServer.postedRatings().get(0);
        assertEquals(Arrays.asList("s101", "4", "kai"), Arrays.asList(rating.get("id"), rating.get("rating"), rating.get("name")));
        // The rating count reads 3 after the reload.
        assertEquals(context.getString(R.string.app_detail_rating_count, 3), text(R.id.app_detail_rating_count));
    }

    @Test
    public void aReplyGoesToItsCommentAndShowsUnderIt() throws Exception {
        openDetail("s101");
        // Tapping reply on a row makes the next submission a reply to that comment.
        row("Light and quick, does what it says.").findViewById(R.id.app_detail_comment_reply).performClick();
        write("lea", "Agreed", 0);

        // The two leading spaces come from the row's left padding, as read by comments().
        waitFor("the reply", () -> comments().contains("  Agreed"));
        assertEquals(Arrays.asList("Would like folders.", "Light and quick, does what it says.",
                "  Thank you for the kind words!", "  Agreed"), comments());
        assertEquals(1, StubServer.postedComments().size());
        // The reply carries a non-empty parent id, and 0 stars means no rating is posted.
        assertTrue(StubServer.postedComments().get(0).get("parent_id").length() > 0);
        assertTrue(StubServer.postedRatings().isEmpty());
    }

    @Test
    public void starsAloneAreCountedAndLeaveTheComments() throws Exception {
        openDetail("s101");
        // An empty name and empty text with 5 stars.
        write("", "", 5);

        waitFor("the counted rating", () -> context.getString(R.string.app_detail_rating_count, 3)
                .equals(text(R.id.app_detail_rating_count)));
        assertEquals("5", StubServer.postedRatings().get(0).get("rating"));
        // An empty name is sent as the app's default name string.
        assertEquals(context.getString(R.string.app_detail_default_name), StubServer.postedRatings().get(0).get("name"));
        assertTrue(StubServer.postedComments().isEmpty());
        // The star bar goes back to 0 after submission.
        assertEquals(0, ((RatingBar) decor.findViewById(R.id.app_detail_my_star)).getRating(), 0);
    }

    @Test
    public void nothingIsSentWithoutStarsOrText() throws Exception {
        openDetail("s101");
        // Text made only of spaces with 0 stars counts as empty: a toast, and no comment or rating
        // request.
        write("kai", "   ", 0);

        assertEquals(context.getString(R.string.app_detail_comment_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.requests().stream().noneMatch(r -> r.contains("/api/soft/comment?") || r.contains("/api/soft/rate")));
    }

    @Test
    public void aDetailTheServerFailsToGiveShowsNoData() throws Exception {
        // Makes the stub fail the detail request with status 500.
        StubServer.fail("/api/soft/detail", 500, -1);
        Intent detail = detailLink("soft_detail", "soft", "s101");
        decor = startMain(detail).get().getWindow().getDecorView();
        final String noData = context.getString(R.string.no_data_text);
        waitFor("the no-data page", () -> shownText(decor, noData));
        // the filter's chain runs on (related apps, comments, then the demo shot) and must leave the page as it is
        endTheBackgroundWork();
        // Even after the later steps, the no-data text must still be shown and no app-name view
        // must exist.
        assertTrue(shownText(decor, noData) && decor.findViewById(R.id.app_detail_name) == null);
    }

    private void openDetail(String id) throws Exception {
        Intent detail = detailLink("soft_detail", "soft", id);
        decor = startMain(detail).get().getWindow().getDecorView();
        // More than one comment means the page has loaded; the stub is then reset so tests see
        // only their own requests.
        waitFor("the comments", () -> comments().size() > 1);
        StubServer.reset();
    }

    /** Fills in the user's comment box and submits it. */
    private void write(String name, String comment, int stars) throws Exception {
        ((EditText) decor.findViewById(R.id.app_detail_my_name)).setText(name);
        ((EditText) decor.findViewById(R.id.app_detail_my_text)).setText(comment);
        ((RatingBar) decor.findViewById(R.id.app_detail_my_star)).setRating(stars);
        // runHost follows the submit tap so that the work it queues can run before the caller
        // waits.
        decor.findViewById(R.id.app_detail_submit).performClick();
        runHost();
    }

    /** The comments' texts in display order, replies indented by two spaces. */
    private List<String> comments() {
        // Returns an empty list while the comment view is absent, so waits can poll before the
        // page exists.
        List<String> out = new ArrayList<String>();
        ViewGroup list = (ViewGroup) decor.findViewById(R.id.app_detail_comments);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.app_detail_comment_text);
            // Rows without a comment text view are skipped.
            if (text != null) {
                // Left padding greater than zero marks a reply, which is written with two leading
                // spaces.
                out.add((row.getPaddingLeft() > 0 ? "  " : "") + text.getText());
            }
        }
        return out;
    }

    /**
     * Unlike comments(), row() expects the list and every row's text view to exist. It matches the
     * exact text without the indent, and it fails the test if no row matches.
     */
    private View row(String comment) {
        ViewGroup list = (ViewGroup) decor.findViewById(R.id.app_detail_comments);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (comment.equals(((TextView) row.findViewById(R.id.app_detail_comment_text)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no comment " + comment);
    }

    private String text(int id) {
        TextView v = (TextView) decor.findViewById(id);
        // Returns null when the view is missing, so waits can compare it before the page is built.
        return v == null ? null : v.getText().toString();
    }

    /**
     * Depth-first search for a view that is shown with exactly this text; a matching view that is
     * hidden, or that sits in a hidden parent, does not count.
     */
    private static boolean shownText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shownText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
