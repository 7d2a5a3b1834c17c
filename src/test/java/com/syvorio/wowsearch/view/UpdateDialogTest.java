/*
 * Sets the update flag before each test and clears it after, then starts the main screen and waits
 * for the update dialog Robolectric records as the latest dialog. The tests cover five cases: a
 * mandatory update whose OK downloads the APK, checks its MD5 against the server's and starts the
 * installer; a damaged partial file that fails the check; an APK already in place that is
 * installed with no download request; an optional update that can be cancelled; and an up-to-date
 * version code that shows no dialog. Installer launches are found among the activities the
 * application started, by their APK MIME type.
 */
package com.syvorio.wowsearch.view;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import stubserver.StubServer;

import static com.syvorio.wowsearch.service.system.SystemServiceTest.setVersionCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With need_update set, the next launch asks the update server, shows the dialog and installs the APK. */
public class UpdateDialogTest extends AppTestCase {
    /**
     * The path where the tests expect the APK. One test pre-fills this file and another seeds a
     * ".part" file beside it.
     */
    private File mApk;

    @Before
    public void pendingUpdate() {
        // The flag is set before startMain so that the launch runs the update check.
        Config.setUpdateFlag(true);
        mApk = new File(root, "wowResource/com.syvorio.wowsearch_100.apk");
    }

    @After
    public void clearUpdateFlag() {
        // Cleared after every test so the flag does not stay set for later tests.
        Config.setUpdateFlag(false);
    }

    @Test
    public void okDownloadsTheMandatoryUpdateChecksItAndStartsTheInstaller() throws Exception {
        final UpdateDialog dialog = launchForDialog();
        // The flag is already false once the dialog shows, so reaching the dialog has consumed it.
        assertFalse(Config.getUpdateFlag());
        // At the default version code the update is mandatory: the dialog cannot be cancelled and
        // the cancel button is gone.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals("4.0.0", text(dialog, R.id.txt_version));

        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor("the installer", () -> installer() != null);
        Intent install = installer();
        // The install intent's data path is the downloaded APK file itself.
        assertEquals(mApk.getPath(), install.getData().getPath());
        // The MD5 of the file on disk equals the server's MD5 for WowSearch, so the whole file was
        // written.
        assertEquals(StubServer.apkMd5("WowSearch"), md5(mApk));
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    @Test
    public void aWrongChecksumShowsTheErrorAndStartsNoInstaller() throws Exception {
        // an earlier, damaged partial download: the app resumes it and the whole file fails the check
        mApk.getParentFile().mkdirs();
        try (FileOutputStream part = new FileOutputStream(mApk.getPath() + ".part")) {
            part.write("not the apk".getBytes("UTF-8"));
        }
        final UpdateDialog dialog = launchForDialog();
        dialog.findViewById(R.id.btn_ok).performClick();
        // The wait needs the dialog still showing with the file error in its prompt, so the error
        // appears in the same dialog instead of closing it.
        waitFor("the error", () -> dialog.isShowing()
                && context.getString(R.string.update_error_file).equals(text(dialog, R.id.txt_prompt)));
        // After the error the dialog becomes cancelable, unlike its mandatory state before OK.
        assertTrue(shadowOf(dialog).isCancelable());
        // installer() returns null here because no started activity has the APK MIME type.
        assertNull(installer());
    }

    @Test
    public void anApkAlreadyDownloadedIsInstalledWithoutDownloadingAgain() throws Exception {
        mApk.getParentFile().mkdirs();
        // Copies the server's APK into place so the app finds a complete file at the target path.
        Files.copy(StubServer.apkFile("WowSearch"), mApk.toPath());
        launchForDialog().findViewById(R.id.btn_ok).performClick();
        waitFor("the installer", () -> installer() != null);
        // No logged request may hit the APK download path, which shows the existing file was used.
        for (String request : StubServer.requests()) {
            assertFalse(request, request.contains("/files/apk/"));
        }
    }

    @Test
    public void anOptionalUpdateCanBeCancelled() throws Exception {
        setVersionCode(context, 50); // the server makes updates below 10 mandatory
        UpdateDialog dialog = launchForDialog();
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anUpToDateAppShowsNoDialog() throws Exception {
        setVersionCode(context, 100); // the server's newest: errcode 15
        startMain(null);
        // Waits for at least one self-update request and for the check thread to be gone, so the
        // server's answer has been handled before asserting.
        waitFor("the update check", () -> !StubServer.selfUpdateRequests().isEmpty() && !checking());
        // runHost runs before the assertion so that any dialog the answer posted would already be
        // shown.
        runHost();
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertFalse(Config.getUpdateFlag());
    }

    private UpdateDialog launchForDialog() throws Exception {
        startMain(null);
        // Both conditions are needed, because the latest dialog may be another dialog, or not yet
        // showing, before the check answers.
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean checking() {
        // getAllStackTraces holds only live threads, so false means the check thread has ended or
        // has not started; the request condition in anUpToDateAppShowsNoDialog rules out the
        // second case.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("update:ServerConnectThread".equals(t.getName())) {
                return true;
            }
        }
        return false;
    }

    private static Intent installer() {
        Intent started;
        // Discards started activities until one has the APK MIME type, and consumes only those
        // before it. The match is only peeked, so the next call returns the same intent, as the
        // two calls in the first test rely on; null means no installer was started.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && !"application/vnd.android.package-archive".equals(started.getType())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String md5(File f) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
            // %02x gives two lowercase hex digits per byte, e.g. 0x0a becomes "0a", and a negative
            // byte such as -1 becomes "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
