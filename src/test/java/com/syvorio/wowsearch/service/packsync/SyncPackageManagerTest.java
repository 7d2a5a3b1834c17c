/*
 * Tests the sync of installed packages with the appupd endpoint. Before each test the sync
 * singleton and the observers are reset, and two packages are installed in the shadow package
 * manager: the notes app at version 1 and an unlisted one at version 7. The catalogue has the
 * notes app at version 3, so the sync flags it for update, shows a badge of 1 on the main screen
 * and records its resource id and type, while the unlisted package stays unknown. Later tests
 * check that an upgrade clears the flag, by broadcast or at the next sync, and that add and remove
 * broadcasts keep the data in step.
 */
package com.syvorio.wowsearch.service.packsync;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.observer.LocalAppChangeObservable;
import com.syvorio.wowsearch.observer.ManagementTipsObservable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The installed packages go to appupd; the reply drives the update badge and the apps' update flags. */
public class SyncPackageManagerTest extends AppTestCase {
    static final String NOTES = "com.example.pocketnotes"; // s101, version 3 in the catalogue

    @Before
    public void freshSync() {
        // the sync and the observers are process-wide: this test's app starts them anew
        ReflectionHelpers.setStaticField(SyncPackageManager.class, "mInstance", null);
        ((List<?>) ReflectionHelpers.getField(ManagementTipsObservable.getInstance(), "mObservers")).clear();
        LocalAppChangeObservable.getInstance().removeObserver(null);
        // Both packages are installed before any sync, so the first post lists them.
        install(NOTES, 1);
        install("com.example.unlisted", 7);
    }

    @Test
    public void anInstalledAppWithANewerVersionGetsTheBadgeAndItsUpdateFlag() throws Exception {
        WowSearchMain main = startMain(null).get();
        // The badge is a private field of the title view, read by reflection.
        final TextView badge = (TextView) ReflectionHelpers.getField(main.findViewById(R.id.title), "mManagerTip");
        waitFor("the update badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        // One post in all, listing each package with its version code as a JSON pair; sorted()
        // puts the pairs in name order so the comparison does not hang on the package manager's
        // order.
        assertEquals(Collections.singletonList("[[\"com.example.pocketnotes\",1],[\"com.example.unlisted\",7]]"),
                sorted(StubServer.appUpdRequests()));
        InstalledApplicationInfo notes = SyncPackageManager.getInstance().queryDataForPkg(NOTES);
        assertEquals(InstalledApplicationInfo.STATUS_UPDATE, notes.status);
        assertEquals("s101", notes.resId);
        assertEquals("soft", notes.type);
        // A package the catalogue does not know keeps the unknown status.
        assertEquals(InstalledApplicationInfo.STATUS_UNKNOW,
                SyncPackageManager.getInstance().queryDataForPkg("com.example.unlisted").status);
    }

    @Test
    public void anUpgradedAppLosesItsUpdateFlag() throws Exception {
        flagNotesThenUpgradeIt();
        // EXTRA_REPLACING marks the broadcast as an upgrade of an installed package, now at
        // version 3 in the shadow.
        context.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, NOTES).putExtra(Intent.EXTRA_REPLACING, true));
        runHost();
        InstalledApplicationInfo notes = SyncPackageManager.getInstance().queryDataForPkg(NOTES);
        // The stored version follows the installed one, and the count of updatable apps drops to
        // zero.
        assertEquals(3, notes.versionCode);
        assertEquals(InstalledApplicationInfo.STATUS_UNKNOW, notes.status);
        assertEquals(0, SyncPackageManager.getInstance().queryUpdateableApkSize());
    }

    /** An app upgraded while this app was not running loses its update flag at the next sync. */
    @Test
    public void anAppUpgradedUnseenLosesItsUpdateFlagAtTheNextSync() throws Exception {
        flagNotesThenUpgradeIt();
        // the app's next start syncs the installed packages anew
        ReflectionHelpers.setStaticField(SyncPackageManager.class, "mInstance", null);
        SyncPackageManager.init(context);
        // Two posts in all: the first from flagNotesThenUpgradeIt, the second from this start.
        waitFor("the second sync", () -> StubServer.appUpdRequests().size() == 2);
        endTheBackgroundWork();
        assertEquals(0, SyncPackageManager.getInstance().queryUpdateableApkSize());
        assertEquals(InstalledApplicationInfo.STATUS_UNKNOW, SyncPackageManager.getInstance().queryDataForPkg(NOTES).status);
    }

    /** Syncs with Pocket Notes v1 installed, so its update flag is set and saved, then installs v3. */
    private void flagNotesThenUpgradeIt() throws Exception {
        SyncPackageManager.init(context);
        // The count reaching one shows the first sync reply has been applied.
        waitFor("the update flag", () -> SyncPackageManager.getInstance().queryUpdateableApkSize() == 1);
        endTheBackgroundWork(); // the sync task saves the flag after it sets it
        // Installing version 3 changes only the shadow package manager; no broadcast is sent here.
        install(NOTES, 3);
    }

    @Test
    public void addedAndRemovedPackagesFollowTheBroadcasts() throws Exception {
        SyncPackageManager.init(context);
        // The package is installed before its ADDED broadcast, so its info can be read when the
        // broadcast is handled.
        install("com.example.fresh", 2);
        context.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.fresh"));
        runHost();
        assertNotNull(SyncPackageManager.getInstance().queryDataForPkg("com.example.fresh"));

        // The package is deleted before its REMOVED broadcast, in the order a device gives.
        shadowOf(context.getPackageManager()).deletePackage("com.example.unlisted");
        context.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.unlisted"));
        runHost();
        assertNull(SyncPackageManager.getInstance().queryDataForPkg("com.example.unlisted"));
    }

    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Only the name, the version code and the application info are set; that is all these
        // tests need.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static Intent packageIntent(String action, String pkg) {
        return new Intent(action, Uri.fromParts("package", pkg, null));
    }

    /** The post lists the packages in the package manager's order: compare them sorted. */
    private static List<String> sorted(List<String> posts) {
        // Each post is rewritten in place: "[[\"b\",7],[\"a\",1]]" loses its outer brackets,
        // splits on "],[" into "\"b\",7" and "\"a\",1", sorts to a before b, and joins back as
        // "[[\"a\",1],[\"b\",7]]".
        for (int i = 0; i < posts.size(); i++) {
            String[] pairs = posts.get(i).replaceAll("^\\[\\[|\\]\\]$", "").split("\\],\\[");
            java.util.Arrays.sort(pairs);
            posts.set(i, "[[" + String.join("],[", pairs) + "]]");
        }
        // The same list is returned, with its strings replaced.
        return posts;
    }
}
