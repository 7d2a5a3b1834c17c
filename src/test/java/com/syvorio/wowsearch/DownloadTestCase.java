package com.syvorio.wowsearch;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syvorio.wowsearch.download.DownloadManager;
import com.syvorio.wowsearch.download.DownloadTaskInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Base of the download, install and uninstall tests: the pages they start from. */
public abstract class DownloadTestCase extends AppTestCase {
    /**
     * The main screen's decor view from the last startMainWithDownloads call. shown, tap and
     * softListRow search only this view, so they need that call first.
     */
    protected View decor;

    /** Starts the main screen (deep link extras, or none) and lets its core broadcast start the download service. */
    protected void startMainWithDownloads(String... extras) throws Exception {
        Intent intent = new Intent();
        // Extras come as name/value pairs, so their count must be even. An odd count reads past
        // the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra("com.syvorio.wowsearch.EXTRA_" + extras[i], extras[i + 1]);
        }
        // With no extras the main screen is started with no intent at all, not an empty one.
        decor = startMain(extras.length == 0 ? null : intent).get().getWindow().getDecorView();
        startTheCore();
    }

    /** A platform-signed build: the app is signed as the system's settings provider, which InstallManager compares it with. */
    protected void platformSignedBuild() {
        // Only equality matters here: the same signature goes on this app and on the settings
        // provider, so the two match.
        Signature platform = new Signature("0102030405");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {platform};
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.providers.settings";
        settings.applicationInfo = new ApplicationInfo();
        settings.applicationInfo.packageName = settings.packageName;
        settings.applicationInfo.nonLocalizedLabel = "Settings Storage";
        settings.signatures = new Signature[] {platform};
        shadowOf(context.getPackageManager()).installPackage(settings);
    }

    /** Opens the soft list and taps the install button of the named app. */
    protected void installFromTheSoftList(final String name) throws Exception {
        startMainWithDownloads("URI", "soft_list");
        // The soft list fills in after it loads. Until then softListRow gives null, so the row can
        // only be tapped after this wait.
        waitFor("the row of " + name, () -> softListRow(name) != null);
        softListRow(name).findViewById(R.id.bs_install).performClick();
        runHost();
    }

    /** Opens a detail page by its deep link, then, once it shows its parts, its download page by the given button. */
    protected void openDownloadPage(String uri, String type, String id, final int downloadButton) throws Exception {
        startMainWithDownloads("URI", uri, "TYPE", type, "ID", id);
        // A picture page also waits for its thumbnail grid to have items. The download button
        // alone may show before the parts have loaded.
        waitFor("the detail page", () -> shown(downloadButton) != null && (!"picture".equals(type)
                || ((AdapterView<?>) shown(R.id.thumb_gv)).getCount() > 0));
        shown(downloadButton).performClick();
        waitFor("the download page", () -> shown(R.id.btn_download_selected_video) != null);
    }

    /** Opens the download page of the picture set p401 and queues its four pictures for the given time. */
    protected void downloadPicturesAt(int hour, int minute) throws Exception {
        openDownloadPage("picture_detail", "picture", "p401", R.id.download_btn);
        downloadSelectedAt(hour, minute);
    }

    /** On the download page, chooses a timed download at the given time and queues the selected parts. */
    protected void downloadSelectedAt(int hour, int minute) throws Exception {
        shown(R.id.btn_download_timing).performClick();
        // Lets the click open its popup, so the next line reads this popup as the latest one.
        runHost();
        PopupWindow timeWindow = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TimePicker picker = (TimePicker) timeWindow.getContentView().findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        timeWindow.getContentView().findViewById(R.id.btn_set_time_yes).performClick();
        shown(R.id.btn_download_selected_video).performClick();
    }

    /** The view of that id on the screen, or null. */
    protected View shown(int id) {
        View v = decor.findViewById(id);
        // An inflated but hidden view counts as absent, so waits built on shown() wait for it to
        // be visible.
        return v != null && v.isShown() ? v : null;
    }

    /** Taps the shown view that reads the given text. */
    protected void tap(String text) throws Exception {
        View v = withText(decor, text);
        if (v == null) {
            throw new AssertionError("nothing on the screen reads " + text);
        }
        v.performClick();
        runHost();
    }

    /**
     * Depth first, it returns the first shown TextView whose whole text equals the given text.
     * Buttons are TextViews, so they are found too.
     */
    protected static View withText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The soft list's row of the named app, or null. */
    protected View softListRow(String name) {
        ViewGroup grid = (ViewGroup) shown(R.id.list_gridview);
        // Only rows the grid currently holds as children are searched. A row scrolled out of the
        // grid is not found.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            // Every child of the grid must hold a bsi_name TextView, or this throws.
            if (name.equals(((TextView) row.findViewById(R.id.bsi_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    protected static List<DownloadTaskInfo> tasks() {
        return DownloadManager.getInstance().getDownloadingTaskInfoList();
    }

    protected static long requestsTo(String url) {
        // Only exact matches count, so the same path with a query string is a different request.
        return StubServer.requests().stream().filter(r -> r.equals("GET " + url)).count();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads straight from the stub server, past the app, to compare with what the app saved.
     */
    protected static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
