/*
 * Replaces the system's "package" binder service with a dynamic proxy that records each
 * deletePackageAsUser call, then drives the app manager's delete button and confirmation dialog.
 * It answers each recorded request through the observer it was given, as the system would. The
 * tests check that a success shows the label followed by the success string. They also check that
 * a second uninstall is only requested after the first observer has answered, even when that
 * answer is a refusal.
 */
package com.syvorio.wowsearch.service.uninstall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.view.View;

import com.syvorio.wowsearch.DownloadTestCase;
import com.syvorio.wowsearch.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a platform-signed build the app manager uninstalls through the system's package service, one app at a time. */
public class UninstallManagerTest extends DownloadTestCase {
    /** The deletes the system's package service was asked for, with the observer each waits on. */
    private final Map<String, IPackageDeleteObserver> asked = new LinkedHashMap<String, IPackageDeleteObserver>();

    @Before
    public void platformSignedBuildWithTwoApps() {
        platformSignedBuild();
        installed("com.example.pocketnotes", "Pocket Notes");
        installed("com.example.torchlight", "Torchlight");
        // Registered under "package", the proxy is what a binder lookup of that service returns.
        // Every method returns null; only deletePackageAsUser is recorded, taking the package name
        // from args[0] and the observer from args[2].
        ShadowServiceManager.addBinderService("package", IPackageManager.class, (IPackageManager) Proxy.newProxyInstance(
                IPackageManager.class.getClassLoader(), new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("deletePackageAsUser")) {
                        // LinkedHashMap keeps the requests in the order they arrived, which the
                        // ordering test compares as a list.
                        asked.put((String) args[0], (IPackageDeleteObserver) args[2]);
                    }
                    return null;
                }));
    }

    @Test
    public void confirmingTheUninstallRemovesTheAppAndSaysSo() throws Exception {
        startMainWithDownloads();
        uninstallFromTheAppManager("Pocket Notes");

        // The observer only exists once the request is recorded, so systemAnswers must wait for
        // it.
        waitFor("the delete request", () -> asked.containsKey("com.example.pocketnotes"));
        // 1 is the success code, so the package is also removed from the shadow package manager
        // before the callback.
        systemAnswers("com.example.pocketnotes", 1);
        waitFor("the result", () -> lastToast() != null);
        assertEquals("Pocket Notes" + context.getString(R.string.uninstall_success), lastToast());
    }

    @Test
    public void theNextAppWaitsForTheResultOfTheFirstEvenARefusal() throws Exception {
        startMainWithDownloads();
        uninstallFromTheAppManager("Pocket Notes");
        waitFor("the first delete request", () -> asked.containsKey("com.example.pocketnotes"));
        // Torchlight is tapped while Pocket Notes is still unanswered, so the map must hold only
        // the first package.
        uninstallFromTheAppManager("Torchlight");
        assertEquals(Arrays.asList("com.example.pocketnotes"), new ArrayList<String>(asked.keySet()));

        // With -1, Pocket Notes stays installed, yet the queue must still move on to Torchlight.
        systemAnswers("com.example.pocketnotes", -1);
        waitFor("the second delete request", () -> asked.containsKey("com.example.torchlight"));
        systemAnswers("com.example.torchlight", 1);
        waitFor("the second result", () -> ShadowToast.showedToast("Torchlight" + context.getString(R.string.uninstall_success)));
        // The refused first app is reported with the failure string appended to its label.
        assertTrue(ShadowToast.showedToast("Pocket Notes" + context.getString(R.string.uninstall_failed)));
    }

    /**
     * Opens Manager and then Local files, waits for the app's row, and taps the delete icon in the
     * row that contains its label. It then confirms the dialog with the positive button.
     */
    private void uninstallFromTheAppManager(String name) throws Exception {
        tap("Manager");
        tap("Local files");
        waitFor("the app manager", () -> withText(decor, name) != null);
        ((View) withText(decor, name).getParent()).findViewById(R.id.delete).performClick();
        // The confirmation is the latest dialog, because the delete tap has just opened it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runHost();
    }

    /** The system's package service ends a delete with that return code (1 done), as its binder callback would. */
    private void systemAnswers(String pkg, int returnCode) throws Exception {
        // On success the package leaves the shadow package manager first, so the app sees it gone
        // when the callback arrives. On any other code it stays installed.
        if (returnCode == 1) {
            shadowOf(context.getPackageManager()).removePackage(pkg);
        }
        // asked.get returns null if no request was recorded, which is why each caller waits for
        // the request first.
        asked.get(pkg).packageDeleted(pkg, returnCode);
    }

    /**
     * nonLocalizedLabel makes the given label the name the app manager lists and shows in its
     * toasts.
     */
    private PackageInfo installed(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(pkg);
    }
}
