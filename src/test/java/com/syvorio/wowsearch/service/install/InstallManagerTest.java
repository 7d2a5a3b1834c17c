/*
 * Tests the install path after a download from the soft list. With unknown sources allowed, the
 * app starts an ACTION_VIEW on the APK file with the package-archive type and keeps no local
 * record of it. With them off, a dialog either opens the application settings or deletes the file.
 * A platform-signed build uses a PackageInstaller session instead, whose commit the DeviceSession
 * shadow ends by sending the chosen status to the app's IntentSender, so the failure and success
 * toasts and the row's button text can be checked. When a differently signed copy is installed,
 * the app asks to uninstall it and installs only on the removal broadcast for that package.
 * Started intents are drained into a list, so later lookups still find them.
 */
package com.syvorio.wowsearch.service.install;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.syvorio.wowsearch.DownloadTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.local.LocalDataManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A downloaded app is handed to the system installer, installed silently by a platform-signed build, or the user is asked to allow unknown sources. */
@Config(shadows = InstallManagerTest.DeviceSession.class)
public class InstallManagerTest extends DownloadTestCase {

    @Test
    public void aDownloadedAppOpensTheSystemInstaller() throws Exception {
        // Setting INSTALL_NON_MARKET_APPS to 1 lets the path go straight to the installer, without
        // the unknown-sources dialog.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        installFromTheSoftList("Pocket Notes");

        waitFor("the system installer", () -> startedActivity(Intent.ACTION_VIEW) != null);
        Intent installer = startedActivity(Intent.ACTION_VIEW);
        File apk = new File(root, "wowResource/app/pocketnotes_3.apk");
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(apk.exists());
        // While only the system installer is open, the item is not yet recorded locally.
        assertNull(LocalDataManager.getInstance().getLocalItem("soft", "s101"));
    }

    @Test
    public void withUnknownSourcesOffTheDialogOpensTheSettings() throws Exception {
        AlertDialog dialog = dialogAfterTheDownload();
        // The positive button must open the application settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runHost();

        assertNotNull(startedActivity("android.settings.APPLICATION_SETTINGS"));
    }

    @Test
    public void decliningUnknownSourcesDeletesTheDownloadedApp() throws Exception {
        AlertDialog dialog = dialogAfterTheDownload();
        // The negative button must delete the APK, leave no local record and start no installer.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runHost();

        assertFalse(new File(root, "wowResource/app/pocketnotes_3.apk").exists());
        assertNull(LocalDataManager.getInstance().getLocalItem("soft", "s101"));
        assertNull(startedActivity(Intent.ACTION_VIEW));
    }

    @Test
    public void aPlatformSignedBuildInstallsSilentlyAndSaysWhetherItWorked() throws Exception {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        platformSignedBuild();

        // The shadow's static status decides how the next commit ends; here it fails first.
        DeviceSession.sStatus = PackageInstaller.STATUS_FAILURE;
        installFromTheSoftList("Pocket Notes");
        waitFor("the failure", () -> ShadowToast.showedToast("pocketnotes_3.apk" + context.getString(R.string.install_apk_failed)));
        // After a failure the row offers install again, so the same button can retry.
        assertEquals(context.getString(R.string.search_results_install), installButton().getText().toString());

        DeviceSession.sStatus = PackageInstaller.STATUS_SUCCESS;
        installButton().performClick();
        waitFor("the success", () -> ShadowToast.showedToast("pocketnotes_3.apk" + context.getString(R.string.install_apk_suc)));
        // After success the row says open, the APK is deleted, and no ACTION_VIEW installer was
        // used.
        assertEquals(context.getString(R.string.search_results_open), installButton().getText().toString());
        assertFalse(new File(root, "wowResource/app/pocketnotes_3.apk").exists());
        assertNull(startedActivity(Intent.ACTION_VIEW));
    }

    /** An app whose installed copy is signed otherwise installs once that copy is removed, and not on other removals. */
    @Test
    public void anAppReplacingAnOtherwiseSignedCopyInstallsOnlyOnceThatCopyIsRemoved() throws Exception {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        PackageInfo copy = new PackageInfo();
        copy.packageName = "com.example.pocketnotes";
        copy.versionCode = 1;
        copy.applicationInfo = new ApplicationInfo();
        copy.applicationInfo.packageName = copy.packageName;
        // The installed copy carries a signature other than the download's, so the app asks for
        // its removal first.
        copy.signatures = new Signature[] {new Signature("0a0b0c")};
        shadowOf(context.getPackageManager()).installPackage(copy);
        installFromTheSoftList("Pocket Notes");
        waitFor("the uninstaller", () -> startedActivity(Intent.ACTION_DELETE) != null);

        // A removal broadcast for an unrelated package must not start the install.
        removed("com.example.torchlight");
        assertEquals(0, started(Intent.ACTION_VIEW));
        // The copy is dropped from the shadow package manager before its broadcast, so it is
        // already gone when the broadcast is handled.
        shadowOf(context.getPackageManager()).deletePackage(copy.packageName);
        removed(copy.packageName);
        assertEquals(1, started(Intent.ACTION_VIEW));
        // A second removal broadcast for the same package must not install again: the count stays
        // at one.
        removed(copy.packageName);
        assertEquals(1, started(Intent.ACTION_VIEW));
    }

    private void removed(String pkg) throws Exception {
        // The package name goes in the data URI as a package: scheme part.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null)));
        runHost();
    }

    private TextView installButton() throws Exception {
        // The host runs first so the row's text shows the latest install result.
        runHost();
        return (TextView) softListRow("Pocket Notes").findViewById(R.id.bs_install);
    }

    /** The system's part of an install session, as on a device: its commit ends with the status set here, sent to the app's IntentSender. */
    @Implements(PackageInstaller.Session.class)
    public static class DeviceSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, because Robolectric creates the shadow instance itself; each test sets the
         * status here before the commit it is meant for.
         */
        static int sStatus;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            try {
                // The status goes to the app through its IntentSender, with code 0 and the status
                // extra, as the system would deliver it.
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                        new Intent().putExtra(PackageInstaller.EXTRA_STATUS, sStatus), null, null);
            } catch (IntentSender.SendIntentException e) {
                // Wrapped because commit cannot throw the checked exception.
                throw new RuntimeException(e);
            }
        }
    }

    private AlertDialog dialogAfterTheDownload() throws Exception {
        installFromTheSoftList("Pocket Notes");
        // This path leaves INSTALL_NON_MARKET_APPS unset, so the download ends in the
        // unknown-sources dialog.
        waitFor("the unknown-sources dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.alert_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Keeps every intent drained from the shadow, since getNextStartedActivity hands each one out
     * only once.
     */
    private final List<Intent> startedActivities = new ArrayList<Intent>();

    /** How many activities the app started with that action. */
    private long started(String action) {
        // Drains any pending intents into the list before counting.
        startedActivity(action);
        // For example, after the copy's removal the list holds one ACTION_VIEW, so this returns 1;
        // a repeated removal that starts nothing keeps it at 1.
        return startedActivities.stream().filter(a -> action.equals(a.getAction())).count();
    }

    /** The activity the app started with that action, or null. */
    private Intent startedActivity(String action) {
        Intent started;
        // Drains first, then searches the whole list, so an intent drained by an earlier call is
        // still found.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            startedActivities.add(started);
        }
        for (Intent activity : startedActivities) {
            if (action.equals(activity.getAction())) {
                // The first match in start order is returned.
                return activity;
            }
        }
        return null;
    }
}
