/*
 * Tests the search history panel both inside the main activity opened on its search page and as a
 * layout inflated on its own. Config stores the history as a comma-joined string, which the panel
 * lists, and which must be empty after clearing and activity teardown. find and texts walk a view
 * tree depth-first: one locates a TextView by its exact text, the other lists every TextView's
 * text in order, so the assertions see the entries followed by the clear button.
 */
package com.syvorio.wowsearch.widget;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.utils.Config;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/** The search page's right panel: the saved search history. */
public class HistoryContainerTest extends AppTestCase {

    @Test
    public void thePanelListsTheHistoryAPickedEntrySearchesAndClearingEmptiesIt() throws Exception {
        // A trailing comma is stored too, yet the panel lists only two entries, with no empty one.
        Config.setSearchHistory("zzzz,reader,");
        // The EXTRA_URI value search makes the main activity open on its search page, where the
        // history panel sits.
        Intent search = new Intent().putExtra("com.syvorio.wowsearch.EXTRA_URI", "search");
        ActivityController<WowSearchMain> controller = startMain(search);
        View decor = controller.get().getWindow().getDecorView();
        HistoryContainer history = null;
        ViewGroup panel = (ViewGroup) decor.findViewById(R.id.image_parent);
        // The panel is found by type among image_parent's children; if none matches, history stays
        // null and texts gives an empty list.
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof HistoryContainer) {
                history = (HistoryContainer) panel.getChildAt(i);
            }
        }
        assertEquals(Arrays.asList("zzzz", "reader", "Clear history"), texts(history));

        find(history, "reader").performClick();
        TitleView title = (TitleView) decor.findViewById(R.id.title);
        // Picking an entry only fills the title's search box; keyCodeEnter then submits it as a
        // search.
        assertEquals("reader", title.getSearchKey());
        title.keyCodeEnter();
        waitFor("the search for the picked entry", () -> {
            for (String request : StubServer.requests()) {
                if (request.contains("/search") && request.contains("reader")) {
                    return true;
                }
            }
            return false;
        });

        find(history, "Clear history").performClick();
        // After clearing, a single TextView with empty text is left in the panel.
        assertEquals(Arrays.asList(""), texts(history));
        // The stored history is checked after teardown, by which time Config must hold an empty
        // string.
        controller.pause().stop().destroy();
        assertEquals("", Config.getSearchHistory());
    }

    @Test
    public void anAddedKeyGoesFirstAndOnlyOnce() {
        HistoryContainer history = (HistoryContainer) LayoutInflater.from(context).inflate(R.layout.right_search, null);
        history.setHistory(Arrays.asList("zzzz", "reader"));
        // Adding reader again moves it to the front instead of listing it twice: [zzzz, reader]
        // becomes [reader, zzzz], then torch goes in front.
        history.addHistory("reader");
        history.addHistory("torch");
        assertEquals(Arrays.asList("torch", "reader", "zzzz", "Clear history"), texts(history));
    }

    /**
     * Depth-first in child index order; returns the first TextView whose text equals the given one
     * exactly, or null if none does.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects every TextView's text, empty ones included, depth-first in child index order.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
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
