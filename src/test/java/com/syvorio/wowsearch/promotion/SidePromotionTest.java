/*
 * Checks the right panel's side promotions against the stub server's data. On the home category
 * the single promotion opens a browser on its link. After picking Pictures, its promotion requests
 * the picture detail p403. After picking Apps, its promotion requests the soft topic t501. The
 * last test compares the layout params of the first side image and the first publicity board image
 * with their dimension resources. The start helper pulls both layouts out of the main screen's
 * proxy by reflection and waits for them to fill.
 */
package com.syvorio.wowsearch.promotion;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.syvorio.wowsearch.view.Pages.find;
import static com.syvorio.wowsearch.view.Pages.requests;
import static com.syvorio.wowsearch.view.Pages.rightPanel;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The side promotions of the right panel follow the category and open what each one's type says. */
public class SidePromotionTest extends AppTestCase {
    /**
     * Set by start() and used by each test after it.
     */
    private View decor;
    private LinearLayout mSide;

    @Test
    public void theHomeLinkPromotionOpensTheBrowser() throws Exception {
        start();
        // Each category in these tests shows exactly one promotion.
        assertEquals(1, mSide.getChildCount());
        mSide.getChildAt(0).performClick();
        // The started browser intent is read from the application's shadow.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://content.example/promo/ad603"), browser.getData());
    }

    @Test
    public void aCategorysDetailPromotionOpensThatDetail() throws Exception {
        start();
        find(rightPanel(decor), "Pictures").performClick();
        // The host runs so the category change can rebuild the side promotions before they are
        // counted.
        runHost();
        assertEquals(1, mSide.getChildCount());
        mSide.getChildAt(0).performClick();
        // Success is one detail request carrying id p403: neither none nor a repeat.
        waitFor("the detail of Ink Gardens", () -> requests("/api/picture/detail?", "id=p403").size() == 1);
    }

    @Test
    public void aCategorysTopicPromotionOpensThatTopic() throws Exception {
        start();
        find(rightPanel(decor), "Apps").performClick();
        runHost();
        assertEquals(1, mSide.getChildCount());
        mSide.getChildAt(0).performClick();
        // Success is one soft topic request carrying topic_id t501.
        waitFor("the topic Pocket helpers", () -> requests("/api/topic?type=soft&", "&topic_id=t501").size() == 1);
    }

    @Test
    public void theSideAndBoardImagesHaveTheSizesOfTheirDimensions() throws Exception {
        WowSearchMain main = start();
        final LinearLayout board = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mWowSearchMainProxy"),
                "mPublicityBoardLayout");
        // The board fills apart from the side panel, so it is waited for on its own.
        waitFor("the publicity board", () -> board.getChildCount() > 0);
        assertSize(R.dimen.wowsearch_sidepromotion_item_width, R.dimen.wowsearch_sidepromotion_item_height,
                mSide.getChildAt(0));
        assertSize(R.dimen.wowsearch_publicity_board_item_width, R.dimen.wowsearch_publicity_board_item_height,
                board.getChildAt(0));
    }

    private void assertSize(int width, int height, View image) {
        // getDimensionPixelSize gives the resource in pixels for the test's density, which is what
        // the layout params must hold.
        assertEquals(context.getResources().getDimensionPixelSize(width), image.getLayoutParams().width);
        assertEquals(context.getResources().getDimensionPixelSize(height), image.getLayoutParams().height);
    }

    /** Starts the main screen and waits for its side promotion, the home one, and the categories. */
    private WowSearchMain start() throws Exception {
        WowSearchMain main = startMain(null).get();
        decor = main.getWindow().getDecorView();
        // The side layout is a private field of the proxy, itself a private field of the activity,
        // so both are read by reflection.
        mSide = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mWowSearchMainProxy"), "mSidePromotionLayout");
        // The category list must be in as well, since the tests click Apps or Pictures in it.
        waitFor("the side promotion and the categories", () -> mSide.getChildCount() > 0
                && find(rightPanel(decor), "Apps") != null);
        return main;
    }
}
