/*
 * Schedules picture downloads for a chosen hour and minute, then checks through Robolectric's
 * alarm shadow when the alarm fires and which receiver it targets. Firing that alarm must move the
 * waiting tasks on until all four pictures are on disk. A time already past today rolls over to
 * the same time tomorrow. The download-now button skips the wait. When the download manager has
 * been stopped, the alarm brings it back with its four saved tasks, each waiting again under an
 * alarm of its own.
 */
package com.syvorio.wowsearch.time;

import android.app.AlarmManager;
import android.content.Context;

import com.syvorio.wowsearch.DownloadTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.download.DownloadManager;
import com.syvorio.wowsearch.download.DownloadTaskInfo;
import com.syvorio.wowsearch.observer.DownloadTaskManagerObservable;
import com.syvorio.wowsearch.observer.DownloadTaskManagerObserver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A timed download waits for the alarm set for the chosen time, whose broadcast moves the waiting tasks on. */
public class TimeDownloadReceiverTest extends DownloadTestCase {

    @Test
    public void aTimedDownloadStartsWhenItsAlarmGoesOff() throws Exception {
        // Two hours ahead at minute 30. At 13:12:45.500, for example, the chosen time is 15:30,
        // and the Calendar rolls the date over if the hours pass midnight.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        downloadPicturesAt(at.get(Calendar.HOUR_OF_DAY), 30);
        assertEquals(context.getString(R.string.tips_download_pic_at_time, "4"), lastToast());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();

        // The expected trigger is that hour at minute 30 with zero seconds and milliseconds: in
        // the example, 15:30:00.000.
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
        // The alarm's pending intent must be aimed at TimeDownloadReceiver, since that broadcast
        // is what starts the tasks.
        assertEquals(TimeDownloadReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Until the alarm fires, every task holds the waiting-for-start-time status.
        for (DownloadTaskInfo task : tasks()) {
            assertEquals(DownloadTaskInfo.STATUS_WAITTING_START_TIME, task.getStatus());
        }
        final File set = new File(root, "wowResource/picture/Misty Ridges");
        // The first picture must be absent, so the later wait proves that the alarm caused the
        // download.
        assertFalse(new File(set, "p401_1.png").exists());

        alarms().fireAlarm(alarm);
        // Done only when the task list has emptied and the last of the four pictures exists.
        waitFor("the four pictures", () -> tasks().isEmpty() && new File(set, "p401_4.png").exists());
    }

    @Test
    public void aTimeAlreadyPastTodayIsSetForTomorrow() throws Exception {
        Calendar at = Calendar.getInstance();
        // One hour back at the current minute is already past. At 10:20:33, for example, the alarm
        // is expected at 09:20:00.000 tomorrow. At 00:30 the hour is taken from yesterday's 23:30,
        // and adding a day gives tonight's 23:30, which is still ahead.
        at.add(Calendar.HOUR_OF_DAY, -1);
        downloadPicturesAt(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();

        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
    }

    @Test
    public void downloadingTimedPartsNowStartsThemAtOnce() throws Exception {
        // Minute 0 of the current hour is now or already past, so the tasks are still waiting when
        // download-now is tapped.
        downloadPicturesAt(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 0);
        shown(R.id.btn_download_now).performClick();
        // Timing starts between the two taps, so only the start of the selected downloads is
        // measured.
        long clicked = System.currentTimeMillis();
        shown(R.id.btn_download_selected_video).performClick();

        final File set = new File(root, "wowResource/picture/Misty Ridges");
        waitFor("the four pictures", () -> tasks().isEmpty() && new File(set, "p401_4.png").exists());
        // Ten seconds is the bound used to tell a start at once from one that waits for the
        // scheduler.
        assertTrue("not at once but after the scheduler's idle wait", System.currentTimeMillis() - clicked < 10000);
    }

    @Test
    public void anAlarmWithoutTheDownloadServiceStartsItAndItsTasksWaitAgain() throws Exception {
        // The observer records the size of each list the manager publishes; a size of 4 shows that
        // all four tasks were published.
        final List<Integer> published = new ArrayList<Integer>();
        DownloadTaskManagerObservable.getInstance().registerObserver(new DownloadTaskManagerObserver() {
            @Override
            public void updateDownloadingTaskStatus(List<DownloadTaskInfo> list) {
                published.add(list.size());
            }

            @Override
            public void notifyTaskDownloadFinished(DownloadTaskInfo info) {
            }
        });
        downloadPicturesAt(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // the manager saves its task list each time it publishes it; then the app ends
        waitFor("the saved task list", () -> published.contains(4));
        // The manager is stopped only after the list of four has been published, so there is a
        // saved list to load.
        stopDownloadManager();
        alarms().fireAlarm(alarm);

        // the manager loads its task list, then sets each waiting task's alarm again
        waitFor("the download service and the alarms", () -> DownloadManager.getInstance() != null && tasks().size() == 4
                && tasks().stream().allMatch(task -> alarmFor(task) != null));
        for (DownloadTaskInfo task : tasks()) {
            assertEquals(DownloadTaskInfo.STATUS_WAITTING_START_TIME, task.getStatus());
            // Each alarm set again keeps the original trigger time.
            assertEquals(alarm.getTriggerAtMs(), alarmFor(task).getTriggerAtMs());
        }
    }

    /** The alarm set for that task, or null: its request code is the task's hash code. */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(DownloadTaskInfo task) {
        // Returns the first alarm whose request code matches, so alarmFor returns null until the
        // manager has set that task's alarm again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == task.hashCode()) {
                return alarm;
            }
        }
        return null;
    }

    private ShadowAlarmManager alarms() {
        // Shadow of the app's AlarmManager, where the alarms set during the test are recorded.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }
}
