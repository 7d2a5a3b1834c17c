/*
 * Starts the main screen against the stub server and polls its view tree until a shown text reads
 * "Hot apps", one of the home page's block titles.
 */
package com.syvorio.wowsearch;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The app starts on its main screen and shows the server's home page. */
public class WowSearchMainTest extends AppTestCase {

    @Test
    public void launchShowsTheHomePage() throws Exception {
        final Activity main = startMain(null).get();
        waitFor("the home page's blocks", () -> texts(main.getWindow().getDecorView()).contains("Hot apps"));
    }

    /**
     * Walks the tree depth first and keeps only TextViews that are shown, so text on hidden pages
     * does not count.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView && v.isShown()) {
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
