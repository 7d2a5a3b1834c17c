/*
 * Robolectric tests of the search page. Each test opens the main screen on its search page and
 * starts the core, then types a keyword into the title bar and presses Enter. It then polls the
 * shown grids until the stub server's answers arrive. Grids are found by a depth-first walk that
 * keeps only views on show, because a search opens a page of its own and an earlier page's grid
 * with the same id can stay in the tree. The first test also installs a fake launchable app, so
 * the on-device results have something to match and tapping it can start that app.
 */
package com.syvorio.wowsearch.view;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.widget.TitleView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The search page. */
public class AppSearchPageViewTest extends AppTestCase {

    @Test
    public void aSearchListsTheServersMatchesAndTheInstalledAppsThatMatch() throws Exception {
        // Installed before openSearch starts the core, whose start sets up the on-device data.
        install("com.example.handyreader", "Handy Reader");
        final View decor = openSearch();
        waitFor("the hot words", () -> count(decor, R.id.gv_recommend) > 0);
        assertEquals("notes", ((GridView) decor.findViewById(R.id.gv_recommend)).getAdapter().getItem(0));

        search(decor, "reader");
        // Two server matches and one installed match; Handy Reader is the only package this test
        // installs.
        waitFor("the matches", () -> count(decor, R.id.gv_network_results) == 2 && count(decor, R.id.gv_native_results) == 1);
        GridView installed = shown(decor, R.id.gv_native_results);
        // With no convertView, getView builds a fresh cell from the adapter, the same way the grid
        // would.
        View cell = installed.getAdapter().getView(0, null, installed);
        assertEquals("Handy Reader", ((TextView) cell.findViewById(R.id.native_result_name)).getText().toString());

        // Tapping the cell should start the launcher activity registered by install, so the
        // started intent carries that package.
        installed.performItemClick(cell, 0, 0);
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.handyreader", launched.getComponent().getPackageName());
    }

    @Test
    public void aKeywordWithNoMatchShowsTheNoResultHint() throws Exception {
        View decor = openSearch();
        search(decor, "zzzz");
        // "zzzz" matches nothing, so the page answers with a toast instead of filling a grid.
        waitFor("the hint", () -> "No matching results".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPictureSearchListsThePicturesInResultRows() throws Exception {
        final View decor = openSearch();
        // Switches the category to pictures before searching, so the results come back as picture
        // rows with a bm_name text instead of app cells.
        decor.findViewById(R.id.rb_category_picture).performClick();
        search(decor, "ink");
        waitFor("the pictures", () -> count(decor, R.id.gv_network_results) > 0);
        GridView network = shown(decor, R.id.gv_network_results);
        View row = network.getAdapter().getView(0, null, network);
        assertEquals("Ink Gardens", ((TextView) row.findViewById(R.id.bm_name)).getText().toString());
    }

    /** The grid of the search page on show (a search opens a page of its own). */
    private static GridView shown(View v, int id) {
        // A view with the id that is not on show is not returned, but its children are still
        // searched.
        if (v.getId() == id && v.isShown()) {
            return (GridView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no grid with that id is on show, for example before the results page opens.
        return null;
    }

    private static int count(View decor, int id) {
        GridView grid = shown(decor, id);
        // Returning 0 for a missing grid lets the waitFor conditions poll before the page exists,
        // without a null check.
        return grid == null ? 0 : grid.getAdapter().getCount();
    }

    private View openSearch() throws Exception {
        // The extra asks the main screen to open straight on the search page.
        WowSearchMain main = startMain(new Intent().putExtra("com.syvorio.wowsearch.EXTRA_URI", "search")).get();
        // the core receiver's start sets up the on-device data
        startTheCore();
        return main.getWindow().getDecorView();
    }

    private void search(View decor, String key) {
        TitleView title = (TitleView) decor.findViewById(R.id.title);
        // Sets the text first, then sends Enter as a user would.
        title.setSearchKey(key);
        title.keyCodeEnter();
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // The package alone has no launch target. The activity with a MAIN/LAUNCHER filter makes
        // it a launchable app, and its component is what the tap in the first test should start.
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }
}
