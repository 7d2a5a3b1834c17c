package com.syvorio.wowsearch.view;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.widget.DynamicView;
import com.syvorio.wowsearch.widget.SlideView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import static com.syvorio.wowsearch.view.Pages.find;
import static com.syvorio.wowsearch.view.Pages.names;
import static com.syvorio.wowsearch.view.Pages.requests;
import static com.syvorio.wowsearch.view.Pages.rightPanel;
import static com.syvorio.wowsearch.view.Pages.shown;
import static org.junit.Assert.assertEquals;

/** The topic list, from the right panel and from the home page's "more". */
public class TopicPageViewTest extends AppTestCase {
    private View decor;

    @Test
    public void theTopicsButtonListsEveryTopicWithTheServersTotal() throws Exception {
        openTheTopics();

        assertEquals(Arrays.asList("Pocket helpers", "Rainy day puzzles", "Binge this week", "Calm walls", "Reading corner"),
                names(grid(), R.id.ststv_name));
        assertEquals("5 topics", ((TextView) shown(decor, R.id.topic_num)).getText().toString());
        assertEquals(1, requests("/api/topics?", "&p=1&ps=10").size());
        assertEquals(Collections.emptyList(), requests("/api/topics?", "type="));
    }

    /** Topics in the right panel opens the server's topic sub-categories beside it, and one lists its topics. */
    @Test
    public void aTopicSubCategoryListsItsTopics() throws Exception {
        decor = startMain(null).get().getWindow().getDecorView();
        // what a device sends the screen's new network receiver: the server's config then rebuilds the panel
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the right panel", () -> find(rightPanel(decor), "Topics") != null);
        find(rightPanel(decor), "Topics").performClick();
        waitFor("the topic sub-categories", () -> subCategories() != null && subCategories().getChildCount() == 4);
        assertEquals("Games", ((TextView) subCategories().getChildAt(1)).getText().toString());

        subCategories().getChildAt(1).performClick();
        waitFor("the game topics", () -> requests("/api/topics?type=game&", "&p=1&ps=10").size() == 1);
    }

    /** Two swipes on before the next page's load has started: the list moves on one page. */
    @Test
    public void twoQuickSwipesMoveOnOnePage() throws Exception {
        openTheTopics();
        SlideView.IPageLoadListener swipes = ReflectionHelpers.getField(decor.findViewById(R.id.slideview), "mPageLoadListener");
        CountDownLatch held = Pages.holdTheTasks();
        swipes.onLoadNextPage();
        swipes.onLoadNextPage();
        held.countDown();
        waitFor("the next page's load", () -> !requests("/api/topics?", "&p=2&ps=10").isEmpty());
        assertEquals(Collections.emptyList(), requests("/api/topics?", "&p=3&"));
    }

    @Test
    public void moreOnTheHomePageListsTheAppTopicsAndATopicOpensItsDetail() throws Exception {
        decor = startMain(null).get().getWindow().getDecorView();
        final DynamicView blocks = homeBlocks(decor);
        waitFor("the home blocks", () -> blocks.isExist("Topics"));
        blocks.getCommonView("Topics").findViewById(R.id.common_view_more).performClick();
        waitFor("the app topics", () -> grid() != null && grid().getAdapter().getCount() > 0);

        assertEquals(Arrays.asList("Pocket helpers", "Reading corner"), names(grid(), R.id.ststv_name));
        assertEquals("2 topics", ((TextView) shown(decor, R.id.topic_num)).getText().toString());
        assertEquals(1, requests("/api/topics?type=soft&", "&p=1&ps=10").size());

        Pages.tapItem(grid(), 1);
        waitFor("the detail of Reading corner", () -> requests("/api/topic?type=soft&", "&topic_id=t505").size() == 1);
    }

    /** Opens the main screen and the right panel's Topics, and waits for its list. */
    private void openTheTopics() throws Exception {
        decor = startMain(null).get().getWindow().getDecorView();
        waitFor("the right panel", () -> find(rightPanel(decor), "Topics") != null);
        find(rightPanel(decor), "Topics").performClick();
        waitFor("the topics", () -> grid() != null && grid().getAdapter().getCount() > 0);
    }

    /** The right panel's second column, after the categories' one and the divider; null while none shows. */
    private ViewGroup subCategories() {
        ViewGroup buttons = (ViewGroup) find(rightPanel(decor), "Topics").getParent().getParent();
        return buttons.getChildCount() == 3 ? (ViewGroup) buttons.getChildAt(2) : null;
    }

    private GridView grid() {
        return (GridView) shown(decor, R.id.topic_grid_view);
    }
}
