/*
 * Robolectric tests of the download task page, run against a stub server that can hold open its
 * next request to a path. A held request keeps a download in progress long enough to open the
 * manager and pause, resume or delete it. Releasing the request lets the download finish. Timed
 * downloads are scheduled at the current hour, which lets the tests check that the panel's
 * all-actions treat them apart from a running download. Results are read back from the task list,
 * the server's request count and the files under the test root.
 */
package com.syvorio.wowsearch.view;

import android.view.View;
import android.view.ViewGroup;

import com.syvorio.wowsearch.DownloadTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.download.DownloadTaskInfo;
import com.syvorio.wowsearch.local.LocalDataManager;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The download task page pauses, resumes and deletes downloads, one at a time or all from the right panel. */
public class DownloadTaskManagerViewTest extends DownloadTestCase {
    /**
     * The file URLs the stub server should be asked for; requestsTo counts the requests made to
     * each.
     */
    private static final String APK = "http://content.example/files/apk/pocketnotes_3.apk";
    private static final String PICTURE = "http://content.example/files/pic/p401/1.png";

    @Test
    public void tappingADownloadPausesItAndTappingAgainResumesIt() throws Exception {
        // Holding the app's file keeps its task running until release, so it is still on the page
        // to tap.
        StubServer.holdNext("/files/apk/pocketnotes_3.apk");
        installFromTheSoftList("Pocket Notes");
        // One request means the download has reached the server before the manager opens.
        waitFor("the slow server", () -> requestsTo(APK) == 1);
        tap("Manager");

        taskRow("pocketnotes_3").findViewById(R.id.app_task_bg).performClick();
        // The first tap pauses the only task in the list.
        assertEquals(DownloadTaskInfo.STATUS_PAUSED, tasks().get(0).getStatus());
        // Released before the second tap, so the request sent on resume can complete.
        StubServer.release();
        taskRow("pocketnotes_3").findViewById(R.id.app_task_bg).performClick();

        final File apk = new File(root, "wowResource/app/pocketnotes_3.apk");
        waitFor("the app file", () -> tasks().isEmpty() && apk.exists());
        // Two requests: the first was held and paused, and the second was sent on resume.
        assertEquals(2, requestsTo(APK));
    }

    @Test
    public void deletingADownloadDropsItAndItsLocalRecord() throws Exception {
        StubServer.holdNext("/files/apk/pocketnotes_3.apk");
        installFromTheSoftList("Pocket Notes");
        waitFor("the slow server", () -> requestsTo(APK) == 1);
        tap("Manager");

        // The delete comes before the release, so the task is removed while its request is still
        // held.
        taskRow("pocketnotes_3").findViewById(R.id.delete_task).performClick();
        StubServer.release();
        assertTrue(tasks().isEmpty());
        // Deleting also drops the app's local record, keyed by the soft category and the id s101.
        assertNull(LocalDataManager.getInstance().getLocalItem("soft", "s101"));
    }

    @Test
    public void pauseAllAndResumeAllActOnTheDownloadButLeaveTimedOnesToTheirClock() throws Exception {
        // The first part is downloaded now and held at the server; the next three are then
        // scheduled for later.
        openDownloadPage("picture_detail", "picture", "p401", R.id.download_btn);
        selectOnly(0);
        StubServer.holdNext("/files/pic/p401/1.png");
        shown(R.id.btn_download_selected_video).performClick();
        waitFor("the slow server", () -> requestsTo(PICTURE) == 1);
        selectOnly(1, 2, 3);
        // The current hour with minute 0 gives parts 1 to 3 a timed start instead of an immediate
        // one.
        downloadSelectedAt(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 0);
        tap("Manager");
        taskRow("p401_1"); // the page acts on its menu once its list is in

        tap("Pause all");
        // Only the first entry differs: the held download ends with one status code, while the
        // three timed tasks keep another.
        assertEquals(Arrays.asList(2, 8, 8, 8), statuses());
        StubServer.release();
        tap("Resume all");
        final File set = new File(root, "wowResource/picture/Misty Ridges");
        waitFor("the first picture", () -> tasks().size() == 3 && new File(set, "p401_1.png").exists());
        // Resume all restarts the held download, which finishes and leaves the list. The three
        // timed tasks keep their code.
        assertEquals(Arrays.asList(8, 8, 8), statuses());
    }

    @Test
    public void aTappedTimedDownloadStartsAndDeleteAllDropsTheRest() throws Exception {
        downloadPicturesAt(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 0);
        tap("Manager");

        // Tapping a timed task starts it at once instead of on its clock.
        taskRow("p401_2").findViewById(R.id.photo_task_bg).performClick();
        final File set = new File(root, "wowResource/picture/Misty Ridges");
        // The tapped picture finishes and leaves the list while the other three still wait.
        waitFor("the tapped picture", () -> tasks().size() == 3 && new File(set, "p401_2.png").exists());
        tap("Delete all");
        assertTrue(tasks().isEmpty());
        // Only the tapped picture reached disk; Delete all dropped the rest before they ran.
        assertEquals(Arrays.asList("p401_2.png"), Arrays.asList(set.list((dir, name) -> name.endsWith(".png"))));
    }

    /** On the download page, leaves only the parts at these rows selected. */
    private void selectOnly(Integer... rows) {
        ViewGroup list = (ViewGroup) shown(R.id.lv_download_video_list);
        // Only child rows already attached to the list are visited. A select button is clicked
        // once when its state differs from the wanted one; for example, rows (1, 2, 3) after (0)
        // clicks row 0 off and rows 1 to 3 on.
        for (int i = 0; i < list.getChildCount(); i++) {
            View select = list.getChildAt(i).findViewById(R.id.vds_button);
            if (select.isSelected() != Arrays.asList(rows).contains(i)) {
                select.performClick();
            }
        }
    }

    private static List<Integer> statuses() {
        List<Integer> out = new ArrayList<Integer>();
        for (DownloadTaskInfo task : tasks()) {
            out.add(task.getStatus());
        }
        return out;
    }

    /** The task's cell on the download task page, once it shows. */
    private View taskRow(final String title) throws Exception {
        // Polls first, because the page fills its list after it opens.
        waitFor("the task " + title + " on the page", () -> withText(decor, title) != null);
        View cell = withText(decor, title);
        // Climbs from the title text to the first ancestor that holds a delete button. That
        // ancestor is the task's whole cell, with both its tap and delete targets.
        while (cell.findViewById(R.id.delete_task) == null) {
            cell = (View) cell.getParent();
        }
        return cell;
    }
}
