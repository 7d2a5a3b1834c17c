/*
 * Opens a video's download page from its detail screen, chooses parts and checks what gets queued:
 * the tasks, their folder, the toast and, for a timed download, the scheduled alarm. Parts are
 * chosen through toggle, which builds a row afresh from the list's adapter and taps its select
 * button. page() climbs from the part list up to the enclosing page view to reach its popup
 * windows, the time picker and the source list. A source is switched through that popup before its
 * part list is read.
 */
package com.syvorio.wowsearch.view;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import com.syvorio.wowsearch.DownloadTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.download.DownloadTaskInfo;
import com.syvorio.wowsearch.download.VideoPartsDownloadTaskInfo;
import com.syvorio.wowsearch.time.TimeDownloadReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static com.syvorio.wowsearch.view.Pages.names;
import static com.syvorio.wowsearch.view.Pages.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video's download page lists the downloadable parts and queues the chosen ones, now or at a time. */
public class VideoDownloadPageViewTest extends DownloadTestCase {

    @Test
    public void downloadNowQueuesOnePartTaskPerChosenPartInTheVideosFolder() throws Exception {
        // Holds the first segments request so the queued tasks are read before any of them starts;
        // the release near the end lets the first part's request through.
        StubServer.holdNext("/api/vsegs");
        openDownloadPage("video_detail", "video", "v301", R.id.btn_free_download);
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3", "Episode 4", "Episode 5", "Episode 6"),
                names(list(), R.id.video_part_name));
        // Every part starts chosen; leaving out row 1, Episode 2, leaves 6 − 1 = 5 parts, the 5 of
        // the toast.
        toggle(1);
        shown(R.id.btn_download_selected_video).performClick();
        runHost();

        assertEquals("5 videos added to downloads", lastToast());
        List<String> queued = new ArrayList<String>();
        for (DownloadTaskInfo task : tasks()) {
            assertTrue(task instanceof VideoPartsDownloadTaskInfo);
            assertEquals("video", task.getCategory());
            // Each task saves into a folder named after the video, created under the root as
            // wowResource/video/HarborLights.
            assertEquals("HarborLights", task.getSaveToPath());
            queued.add(task.getSaveToName());
        }
        // Tasks come in the list's order, with Episode 2 missing.
        assertEquals(Arrays.asList("Episode 1", "Episode 3", "Episode 4", "Episode 5", "Episode 6"), queued);
        assertTrue(new File(root, "wowResource/video/HarborLights").isDirectory());
        StubServer.release();
        waitFor("the first part's segments", () -> !requests("/api/vsegs?", "v301").isEmpty());
    }

    @Test
    public void aTimedDownloadWaitsForAnAlarmAtTheChosenHour() throws Exception {
        openDownloadPage("video_detail", "video", "v302", R.id.btn_free_download);
        shown(R.id.btn_download_timing).performClick();
        runHost();
        View time = page().getSetTimeWindow().getContentView();
        // The picker's hour is kept unchanged and read before confirming, to compare with the
        // alarm.
        int hour = ((TimePicker) time.findViewById(R.id.timePicker)).getCurrentHour();
        time.findViewById(R.id.btn_set_time_yes).performClick();
        assertEquals("Download time set", lastToast());
        shown(R.id.btn_download_selected_video).performClick();
        runHost();

        // v302 lists a single part, all chosen, so one task.
        assertEquals("1 videos will be downloaded at the set time", lastToast());
        assertEquals(1, tasks().size());
        // The task waits for its start time instead of running.
        assertEquals(DownloadTaskInfo.STATUS_WAITTING_START_TIME, tasks().get(0).getStatus());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm's pending intent targets the receiver for timed downloads.
        assertEquals(new ComponentName(context, TimeDownloadReceiver.class),
                shadowOf(alarm.operation).getSavedIntent().getComponent());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm fires on the chosen hour, with minute and second at 0.
        assertEquals(Arrays.asList(hour, 0, 0), Arrays.asList(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE),
                at.get(Calendar.SECOND)));
        runHost();
        // Nothing has started before the alarm: no segments were asked for.
        assertEquals(Collections.emptyList(), requests("/api/vsegs"));
    }

    @Test
    public void aTimedDownloadWithoutAConfirmedTimeQueuesNothing() throws Exception {
        openDownloadPage("video_detail", "video", "v302", R.id.btn_free_download);
        shown(R.id.btn_download_timing).performClick();
        runHost();
        // Without a confirmed time, the button shows a tip instead of queuing.
        shown(R.id.btn_download_selected_video).performClick();
        assertEquals(context.getString(R.string.tips_set_download_time), lastToast());
        assertTrue(tasks().isEmpty());
    }

    @Test
    public void aSourceWithoutDownloadablePartsCannotBeDownloaded() throws Exception {
        openAndPickTheSecondSource("v301");

        // The second source of v301 lists four episodes, none of them downloadable.
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3", "Episode 4"), names(list(), R.id.video_part_name));
        View row = list().getAdapter().getView(0, null, list());
        assertEquals(View.VISIBLE, row.findViewById(R.id.vds_no_support).getVisibility());
        // With no downloadable part the download button is disabled.
        assertFalse(shown(R.id.btn_download_selected_video).isEnabled());
    }

    @Test
    public void aSourceWithoutPartsKeepsTheShownPartsChosen() throws Exception {
        openAndPickTheSecondSource("v302");

        // The second source of v302 lists one part, still chosen, so the download queues it.
        assertEquals(Collections.singletonList("Full film"), names(list(), R.id.video_part_name));
        shown(R.id.btn_download_selected_video).performClick();
        runHost();
        assertEquals("1 videos added to downloads", lastToast());
        assertEquals("Full film", tasks().get(0).getSaveToName());
    }

    /** Opens the video's download page and picks the second source in its source list. */
    private void openAndPickTheSecondSource(String videoId) throws Exception {
        openDownloadPage("video_detail", "video", videoId, R.id.btn_free_download);
        shown(R.id.btn_select_more_resource_site).performClick();
        ListView sites = (ListView) page().getMoreUrlWindow().getContentView().findViewById(R.id.lv_settings);
        // Position 1 is the second source; it doubles as the item id.
        sites.performItemClick(sites.getAdapter().getView(1, null, sites), 1, 1);
        runHost();
    }

    private ListView list() {
        return (ListView) shown(R.id.lv_download_video_list);
    }

    private VideoDownloadPageView page() {
        View v = list();
        // Walks up the parents until it reaches the page view that holds the list.
        while (!(v instanceof VideoDownloadPageView)) {
            v = (View) v.getParent();
        }
        return (VideoDownloadPageView) v;
    }

    /** Taps the select button of a part's row, as a user does: a chosen part is left out, and the other way round. */
    private void toggle(int position) throws Exception {
        // The tap goes through the row's own button, so a row built afresh from the adapter
        // reaches the same listener a user's tap does.
        list().getAdapter().getView(position, null, list()).findViewById(R.id.vds_button).performClick();
        runHost();
    }
}
