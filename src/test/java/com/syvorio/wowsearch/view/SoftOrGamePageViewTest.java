/*
 * Drives the main screen's app and game grids the way a user does, by tapping right-panel buttons,
 * pulling the page and pressing install buttons, then checks both the screen and the requests the
 * stub server recorded. Each test starts the screen through the inherited startMainWithDownloads.
 * It then either opens a category with openCategory or passes a "URI" extra naming a list. Page
 * loads run as background tasks, so results are polled with waitFor. grid() and installButton()
 * look the views up again on every call, so they always read the latest data.
 */
package com.syvorio.wowsearch.view;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import com.syvorio.android.widget.SlideFlow;
import com.syvorio.wowsearch.DownloadTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;
import com.syvorio.wowsearch.download.DownloadTaskInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

import static com.syvorio.wowsearch.view.Pages.find;
import static com.syvorio.wowsearch.view.Pages.names;
import static com.syvorio.wowsearch.view.Pages.requests;
import static com.syvorio.wowsearch.view.Pages.rightPanel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app and game lists of the right panel, their paging, promotions, clicks and install button. */
public class SoftOrGamePageViewTest extends DownloadTestCase {

    @Test
    public void theAppsPageFirstTheFirstPageSizeWithPromotionsThenTheOtherSize() throws Exception {
        startMainWithDownloads();
        openCategory("Apps");
        // The first page is asked for by offset and size, start=0 and limit=8, with ads=1 for its
        // promotions; exactly one such request means the list loaded once.
        assertEquals(1, requests("/api/soft/nav?", "&start=0&limit=8&ads=1").size());
        // Eight names, matching the limit of 8 in the first request.
        assertEquals(Arrays.asList("Pocket Notes", "Torchlight", "Unit Shifter", "Page Turner", "Daily Almanac",
                "Sound Jar", "Frame Viewer", "Motion Plugin"), names(grid(), R.id.bsi_name));
        Adapter promotions = ((SlideFlow) shown(R.id.ad_slide)).getAdapter();
        assertEquals(1, promotions.getCount());
        assertEquals("Unit Shifter 3.4", ((PromotionThumbAdapterListItem) promotions.getItem(0)).getPromotion().getName());

        // The second request starts at 8, just past the first page's eight items, and asks for up
        // to 20.
        Pages.pullToNextPage(decor);
        // The grid must hold exactly these two names, so the first page's eight are no longer
        // among the adapter's items.
        waitFor("the second page", () -> names(grid(), R.id.bsi_name).equals(Arrays.asList("Motion Web Bridge", "Voice Finder")));
        assertTrue(requests("/api/soft/nav?", "&start=8&limit=20").size() > 0);
        // Later pages carry no promotion slide.
        assertNull(shown(R.id.ad_slide));
    }

    /** Two pulls before the next page's load has started: the list moves on one page. */
    @Test
    public void twoQuickPullsMoveOnOnePage() throws Exception {
        startMainWithDownloads();
        openCategory("Apps");
        // Loads queued after this call wait behind the blocking task until countDown, so both
        // pulls happen before any load can start.
        CountDownLatch held = Pages.holdTheTasks();
        Pages.pullToNextPage(decor);
        Pages.pullToNextPage(decor);
        held.countDown();
        // The grid is expected to end on the second page's two names.
        waitFor("the second page", () -> names(grid(), R.id.bsi_name).equals(Arrays.asList("Motion Web Bridge", "Voice Finder")));
    }

    @Test
    public void aSecondaryCategoryPagesByNavIdAndShowsItsTotal() throws Exception {
        startMainWithDownloads();
        openCategory("Apps");
        find(rightPanel(decor), "Reading").performClick();
        waitFor("the Reading apps", () -> names(grid(), R.id.bsi_name).equals(Arrays.asList("Page Turner", "Daily Almanac")));
        // A secondary category pages by p and ps with its nav_id instead of start and limit.
        assertEquals(1, requests("/api/soft/nav?", "&p=1&ps=20&nav_id=12").size());
        // No request for this category asks for promotions.
        assertEquals(Collections.emptyList(), requests("nav_id=12", "ads="));
        // The count shown in the title bar, here 2 for the two Reading apps.
        assertEquals("2 apps", ((TextView) shown(R.id.title_right)).getText().toString());
        assertNull(shown(R.id.ad_slide));
    }

    @Test
    public void aListWithinTheFirstPageHasNoNextPage() throws Exception {
        startMainWithDownloads();
        openCategory("Games");
        // Six items, fewer than a full first page of eight.
        assertEquals(6, grid().getAdapter().getCount());
        Pages.pullToNextPage(decor);
        // Once every load the pull may have queued has run, runHost lets its results reach the
        // screen; the count must stay 6.
        waitForTheTasksBefore();
        runHost();
        assertEquals(6, grid().getAdapter().getCount());
    }

    @Test
    public void aListTheServerCannotGiveShowsNoData() throws Exception {
        // The game list endpoint answers with status 500.
        StubServer.fail("/api/game/nav", 500, -1);
        startMainWithDownloads();
        // openCategory cannot be used here: it waits for a non-empty grid, which never comes when
        // the load fails.
        waitFor("the right panel", () -> find(rightPanel(decor), "Games") != null);
        find(rightPanel(decor), "Games").performClick();
        waitFor("the no-data page", () -> find(decor, context.getString(R.string.no_data_text)) != null);
        assertNull(shown(R.id.list_gridview));
    }

    @Test
    public void theDetailPromotionOfTheFirstPageOpensThatApp() throws Exception {
        // A "URI" extra of soft_list, which the test expects to show the app list with its
        // promotions.
        startMainWithDownloads("URI", "soft_list");
        waitFor("the promotions", () -> shown(R.id.ad_slide) != null);
        SlideFlow promotions = (SlideFlow) shown(R.id.ad_slide);
        // The promotion's position doubles as its item id.
        promotions.performItemClick(promotions.getAdapter().getView(0, null, promotions), 0, 0);
        // s103 is the app of the single first-page promotion, Unit Shifter.
        waitFor("the detail of Unit Shifter", () -> requests("/api/soft/detail?", "id=s103").size() == 1);
    }

    @Test
    public void anAppOpensItsDetailAsItsType() throws Exception {
        startMainWithDownloads("URI", "game_list");
        waitFor("the games", () -> grid() != null && grid().getAdapter().getCount() > 0);
        // Position 2 is the third game; its detail must be asked for from the game endpoint, not
        // the soft one.
        Pages.tapItem(grid(), 2);
        waitFor("the detail of Dune Dash", () -> requests("/api/game/detail?", "id=g203").size() == 1);
    }

    @Test
    public void theInstallButtonDownloadsTheAppAndThenReadsInstalling() throws Exception {
        // Holds the answer for this APK so the download is still running when the button is read;
        // release at the end lets it finish.
        StubServer.holdNext("/files/apk/pocketnotes_3.apk");
        startMainWithDownloads("URI", "soft_list");
        waitFor("the apps", () -> grid() != null && grid().getAdapter().getCount() > 0);
        TextView install = installButton(0);
        assertEquals("Install", install.getText().toString());
        install.performClick();
        runHost();

        // Pocket Notes is row 0 of the app list, with id s101.
        assertEquals(1, tasks().size());
        DownloadTaskInfo task = tasks().get(0);
        assertEquals("soft", task.getCategory());
        assertEquals("s101", task.getId());
        assertEquals("Downloading Pocket Notes", lastToast());
        // installButton builds the row afresh from the adapter, so this reads the state after the
        // tap.
        assertEquals("Installing", installButton(0).getText().toString());
        StubServer.release();
    }

    @Test
    public void theInstallButtonOpensTheInstalledVersionAndUpgradesAnOlderOne() throws Exception {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // The installed versions the list compares with: the test expects version 3 of Pocket
        // Notes to read Open and version 6 of Torchlight to read Upgrade.
        packages.installPackage(packageInfo("com.example.pocketnotes", 3));
        packages.installPackage(packageInfo("com.example.torchlight", 6));
        ComponentName notes = new ComponentName("com.example.pocketnotes", "com.example.pocketnotes.Main");
        // Gives Pocket Notes an activity with a MAIN/LAUNCHER filter, the entry a package's launch
        // intent resolves to.
        packages.addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(notes, launcher);

        startMainWithDownloads("URI", "soft_list");
        waitFor("the apps", () -> grid() != null && grid().getAdapter().getCount() > 0);
        assertEquals("Open", installButton(0).getText().toString());
        assertEquals("Upgrade", installButton(1).getText().toString());
        assertEquals("Install", installButton(2).getText().toString());

        installButton(0).performClick();
        runHost();
        Intent started = null;
        // Drains the queue of started activities and keeps the last one.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started = next;
        }
        assertEquals(notes, started.getComponent());
        // Opening an installed app queues no download.
        assertTrue(tasks().isEmpty());
    }

    /** Taps a main category of the right panel, as a user does, and waits for its list. */
    private void openCategory(String name) throws Exception {
        // The panel's buttons appear only after the screen has loaded, so the button is awaited
        // before it is tapped.
        waitFor("the right panel", () -> find(rightPanel(decor), name) != null);
        find(rightPanel(decor), name).performClick();
        waitFor("the list of " + name, () -> grid() != null && grid().getAdapter().getCount() > 0);
    }

    /**
     * Null while the list grid is not on the screen, which the waitFor conditions check for.
     */
    private GridView grid() {
        return (GridView) shown(R.id.list_gridview);
    }

    private TextView installButton(int position) {
        // A null convertView makes the adapter build a fresh row for this position.
        return (TextView) grid().getAdapter().getView(position, null, grid()).findViewById(R.id.bs_install);
    }

    /**
     * Only the package name and version code are set, which is all these rows are compared
     * against.
     */
    private static PackageInfo packageInfo(String name, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        return info;
    }

    /** AsyncTasks run one after another: once this marker has run, the loads queued before it have too. */
    private void waitForTheTasksBefore() throws Exception {
        // Set on the executor's thread and read on the test's, hence the atomic flag.
        final AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("the page loads", done::get);
    }
}
