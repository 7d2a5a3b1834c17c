package com.syvorio.wowsearch.service.install;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.syvorio.wowsearch.DownloadTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.local.LocalDataManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: a downloaded app is handed to the system installer, or the user is asked to allow unknown sources. */
public class InstallManagerTest extends DownloadTestCase {

    @Test
    public void aDownloadedAppOpensTheSystemInstaller() throws Exception {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        installFromTheSoftList("Pocket Notes");

        waitFor("the system installer", () -> startedActivity(Intent.ACTION_VIEW) != null);
        Intent installer = startedActivity(Intent.ACTION_VIEW);
        File apk = new File(root, "wowResource/app/pocketnotes_3.apk");
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(apk.exists());
        assertNull(LocalDataManager.getInstance().getLocalItem("soft", "s101"));
    }

    @Test
    public void withUnknownSourcesOffTheDialogOpensTheSettings() throws Exception {
        AlertDialog dialog = dialogAfterTheDownload();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runHost();

        assertNotNull(startedActivity("android.settings.APPLICATION_SETTINGS"));
    }

    @Test
    public void decliningUnknownSourcesDeletesTheDownloadedApp() throws Exception {
        AlertDialog dialog = dialogAfterTheDownload();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runHost();

        assertFalse(new File(root, "wowResource/app/pocketnotes_3.apk").exists());
        assertNull(LocalDataManager.getInstance().getLocalItem("soft", "s101"));
        assertNull(startedActivity(Intent.ACTION_VIEW));
    }

    private AlertDialog dialogAfterTheDownload() throws Exception {
        installFromTheSoftList("Pocket Notes");
        waitFor("the unknown-sources dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.alert_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private final List<Intent> startedActivities = new ArrayList<Intent>();

    /** The activity the app started with that action, or null. */
    private Intent startedActivity(String action) {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            startedActivities.add(started);
        }
        for (Intent activity : startedActivities) {
            if (action.equals(activity.getAction())) {
                return activity;
            }
        }
        return null;
    }
}
