/*
 * Drives real downloads through pages the base class opens, shapes single transfers with the stub
 * server's cut, hold, fail and failNext controls, then checks files under the test root, the
 * server's request log and task status. tasks() shows the queue, which is empty once all of its
 * tasks have finished. Each test waits on the files and the queue, since the worker runs apart
 * from the test thread.
 */
package com.syvorio.wowsearch.download;

import com.syvorio.wowsearch.DownloadTestCase;
import com.syvorio.wowsearch.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The download engine runs what the app queues, resumes a broken transfer and marks what fails. */
public class DownloadManagerTest extends DownloadTestCase {
    /**
     * Segment the video's first part downloads; the resumed request must target it.
     */
    private static final String SEGMENT = "http://content.example/files/seg/v305/a/1/1.mp4";
    private static final String APK = "http://content.example/files/apk/pocketnotes_3.apk";

    @Test
    public void aBrokenTransferResumesWithARangeAndTheFinishedPartIsShown() throws Exception {
        openDownloadPage("video_detail", "video", "v305", R.id.btn_free_download);
        // The segment's response is cut after 45000 bytes, so its resume starts from an offset.
        StubServer.cutNext("/files/seg/v305/a/1/", 45000);
        shown(R.id.btn_download_selected_video).performClick();

        final File part = new File(root, "wowResource/video/PaperKites/Diamondkite/v305_a_1_1.mp4");
        final String finished = context.getString(R.string.download_task_finished_toast, "Diamond kite");
        // the worker tells the page after it has put the file in place
        waitFor("the three parts", () -> tasks().isEmpty() && part.exists() && finished.equals(lastToast()));
        List<String> ranges = StubServer.ranges();
        // Exactly one range request: the single resume after the cut.
        assertEquals(1, ranges.size());
        // An open-ended range from a five-digit offset, e.g. "bytes=45000-".
        assertTrue(ranges.get(0), ranges.get(0).matches(SEGMENT + " bytes=\\d{5}-"));
        assertArrayEquals(served(SEGMENT), Files.readAllBytes(part.toPath()));
        // Neither the .part file nor the hidden working folder remains once the finished part is
        // moved into place.
        assertFalse(new File(part.getPath() + ".part").exists());
        assertFalse(new File(root, "wowResource/video/PaperKites/.Diamondkite").exists());
    }

    @Test
    public void anAppIsDownloadedUnderAFreeNameWhenItsFileExists() throws Exception {
        File old = new File(root, "wowResource/app/pocketnotes_3.apk");
        old.getParentFile().mkdirs();
        // A one-byte file takes the apk's name, so the download must choose another.
        Files.write(old.toPath(), new byte[] {1});
        installFromTheSoftList("Pocket Notes");

        // The free name puts "(0)" before the extension.
        final File copy = new File(root, "wowResource/app/pocketnotes_3(0).apk");
        waitFor("the second copy", () -> tasks().isEmpty() && copy.exists());
        assertArrayEquals(served(APK), Files.readAllBytes(copy.toPath()));
        // The old file still holds its single byte.
        assertEquals(1, old.length());
    }

    @Test
    public void aDroppedConnectionIsRetried() throws Exception {
        StubServer.failNext("/files/apk/pocketnotes_3.apk", 0);
        installFromTheSoftList("Pocket Notes");

        final File apk = new File(root, "wowResource/app/pocketnotes_3.apk");
        waitFor("the app file", () -> tasks().isEmpty() && apk.exists());
        // Two requests: the dropped one and one retry.
        assertEquals(2, requestsTo(APK));
    }

    @Test
    public void anErrorAnswerEndsInADeadLinkOnceTheRetriesAreSpent() throws Exception {
        StubServer.fail("/files/apk/pocketnotes_3.apk", 404, -1);
        installFromTheSoftList("Pocket Notes");

        waitFor("a dead link", () -> tasks().get(0).getStatus() == DownloadTaskInfo.STATUS_DEAD_LINK);
        // Fifteen requests are made before the task is marked a dead link.
        assertEquals(15, requestsTo(APK));
        assertFalse(new File(root, "wowResource/app/pocketnotes_3.apk").exists());
    }

    @Test
    public void aFailureOnAFullDiskWaitsAndTellsTheUser() throws Exception {
        // Registers 100000 blocks for the root with only one free and one available, so the disk
        // reads as full.
        ShadowStatFs.registerStats(root, 100000, 1, 1);
        StubServer.failNext("/files/apk/pocketnotes_3.apk", 500);
        installFromTheSoftList("Pocket Notes");

        // the install's own toast is posted too and may come after it
        waitFor("the disk-full toast", () -> ShadowToast.showedToast(context.getString(R.string.download_disk_full_toast)));
        assertEquals(DownloadTaskInfo.STATUS_DOWNLOAD_FAILED, tasks().get(0).getStatus());
        // On a full disk the failed request is not retried: the server sees it once.
        assertEquals(1, requestsTo(APK));
    }
}
