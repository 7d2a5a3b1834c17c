/*
 * Installs two packages in Robolectric's package manager before each test. Pocket Notes is
 * installed at version 1 with a launcher activity, and Diary at version 2 without one. Each test
 * opens the Manager tab once the update tip has appeared, then acts on an app's row, found through
 * its label's parent. The tests check the intents the app starts, how the list follows package
 * broadcasts, the queued download of a newer version, and the settings screen opened to move an
 * app.
 */
package com.syvorio.wowsearch.view;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.syvorio.wowsearch.DownloadTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.uri.UriManager;
import com.syvorio.wowsearch.uri.impl.AppLocalResourceManagerUri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The installed-app manager lists the apps and opens, uninstalls, updates and moves them. */
public class AppManagerViewTest extends DownloadTestCase {
    /**
     * Installed at version 1 against version 3 in the catalogue, so its row offers an update.
     */
    static final String NOTES = "com.example.pocketnotes"; // s101, version 3 in the catalogue
    /**
     * Not in the catalogue, so its row offers no update.
     */
    static final String DIARY = "com.example.diary";       // not in the catalogue
    /**
     * Taken from the title view's context in openTheAppManager, because decor is what the base
     * class provides.
     */
    private WowSearchMain main;

    @Before
    public void installedApps() throws Exception {
        ManagerViewFactory.getInstance().onDestroy(); // the manager views of an earlier test's screen
        ComponentName notesLauncher = new ComponentName(NOTES, NOTES + ".Notes");
        ShadowPackageManager pm = install(NOTES, "Pocket Notes", 1);
        // The MAIN/LAUNCHER filter lets a launch intent resolve for Pocket Notes; Diary gets no
        // activity, so it has none.
        pm.addActivityIfNotPresent(notesLauncher);
        pm.addIntentFilterForActivity(notesLauncher, launcher());
        install(DIARY, "Diary", 2);
    }

    @Test
    public void theManagerTabWithTheUpdateTipListsTheInstalledApps() throws Exception {
        openTheAppManager();
        // mUriManager is private, so it is read by reflection; its last URI shows which page is
        // showing.
        UriManager uris = (UriManager) ReflectionHelpers.getField(main, "mUriManager");
        assertEquals(AppLocalResourceManagerUri.class, uris.getLastUri().getClass());
        // Pocket Notes shows an update because version 1 is below version 3 in the catalogue,
        // while Diary's update button stays invisible.
        assertEquals(View.VISIBLE, row("Pocket Notes").findViewById(R.id.update).getVisibility());
        assertEquals(View.INVISIBLE, row("Diary").findViewById(R.id.update).getVisibility());
    }

    @Test
    public void openingAnAppStartsItsLauncherActivityAndAnAppWithoutOneStartsNothing() throws Exception {
        openTheAppManager();
        row("Pocket Notes").findViewById(R.id.appicon).performClick();
        // getNextStartedActivity consumes the intent, so the later null check only sees what the
        // Diary tap started.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(NOTES, NOTES + ".Notes"), started.getComponent());
        assertEquals(Intent.ACTION_MAIN, started.getAction());

        row("Diary").findViewById(R.id.appicon).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void uninstallingOnABuildThatIsNotPlatformSignedLeavesItToTheSystemAndTheAppLeavesTheList() throws Exception {
        openTheAppManager();
        // This setup makes no platformSignedBuild call, so the uninstall goes through the system's
        // delete intent for the package URI.
        row("Diary").findViewById(R.id.delete).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("package:" + DIARY, started.getDataString());

        // the system's uninstaller removes the app and says so
        shadowOf(context.getPackageManager()).deletePackage(DIARY);
        // The app is removed from the package manager before the broadcast, and runHost lets the
        // app manager handle it.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", DIARY, null)));
        runHost();
        assertNull(withText(decor, "Diary"));
        assertNotNull(withText(decor, "Pocket Notes"));
    }

    @Test
    public void appsAddedUpgradedOrOnAnSdCardComingAndGoingShowWithTheirNames() throws Exception {
        openTheAppManager();
        // The package is reinstalled under a new label and version, then announced with
        // EXTRA_REPLACING, so the row must show the new name.
        install(DIARY, "Diary Plus", 3);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", DIARY, null))
                .putExtra(Intent.EXTRA_REPLACING, true));
        runHost();
        assertNotNull(withText(decor, "Diary Plus"));

        // An app whose package is listed in the changed-package extra of the available broadcast
        // must be added to the list.
        install("com.example.cardnotes", "Card Notes", 1);
        context.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[] {"com.example.cardnotes"}));
        runHost();
        assertNotNull(withText(decor, "Card Notes"));

        // The unavailable broadcast removes both listed apps, while Pocket Notes, which is not
        // listed, stays.
        context.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[] {DIARY, "com.example.cardnotes"}));
        runHost();
        assertNull(withText(decor, "Diary Plus"));
        assertNull(withText(decor, "Card Notes"));
        assertNotNull(withText(decor, "Pocket Notes"));
    }

    @Test
    public void theUpdateButtonQueuesTheNewVersion() throws Exception {
        openTheAppManager();
        // Holding the apk keeps the download pending, so its task is still in tasks() for the id
        // check; release() frees it at the end.
        StubServer.holdNext("/files/apk/pocketnotes_3.apk");
        row("Pocket Notes").findViewById(R.id.update).performClick();
        waitFor("the new version's download", () -> StubServer.requests()
                .contains("GET http://content.example/files/apk/pocketnotes_3.apk"));
        assertEquals(context.getString(R.string.res_start_download_toast, "Pocket Notes"), lastToast());
        // The task carries the catalogue id s101, not the package name.
        assertEquals("s101", tasks().get(0).getId());
        StubServer.release();
    }

    @Test
    public void movingAnAppOpensItsSystemScreen() throws Exception {
        openTheAppManager();
        // From API 11 on the location check leaves the button hidden; its action is the same
        row("Pocket Notes").findViewById(R.id.move).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The move button opens the system's app-details settings for the package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + NOTES, started.getDataString());
    }

    /** Starts the app, waits for the update tip from the server, and taps the manager tab. */
    private void openTheAppManager() throws Exception {
        startMainWithDownloads();
        main = (WowSearchMain) decor.findViewById(R.id.title).getContext();
        // mManagerTip is a private field of the title view, so it is read by reflection.
        final View tip = (View) ReflectionHelpers.getField(main.findViewById(R.id.title), "mManagerTip");
        waitFor("the update tip", () -> tip.getVisibility() == View.VISIBLE);
        tap("Manager");
        // The list loads after the tap, so the wait covers both installed apps.
        waitFor("the installed apps", () -> withText(decor, "Pocket Notes") != null && withText(decor, "Diary") != null);
    }

    private View row(String name) {
        // Assumes the label view's parent is the row. It throws if no view shows this name.
        return (View) withText(decor, name).getParent();
    }

    /**
     * Returns the shadow package manager so that callers can add activities. Installing a package
     * that is already present replaces its label and version, which the broadcast test relies on.
     */
    private ShadowPackageManager install(String pkg, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        return pm;
    }

    private static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }
}
