/*
 * Tests the subscription check of the subscribe service. Before each test the observers are
 * cleared, and the subscription table is emptied and given two video rows: v301 seen up to episode
 * 4, and v302 with a single part already seen. Started with the main screen up, the service posts
 * both ids with their last seen numbers to videoupd, marks v301 as updated to episode 6, leaves
 * v302 alone, and posts one notification naming the title and the new episode. Its content intent,
 * handed to the main screen, opens the video detail and clears the mark. When videoupd refuses,
 * the post is still made but no row changes.
 */
package com.syvorio.wowsearch.service.subscribe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.db.subscribe.SubscribeDBHelper;
import com.syvorio.wowsearch.observer.SubscribeUpdateObservable;
import com.syvorio.wowsearch.uri.UriManager;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.view.PictureDetailPageView.SubscribeItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The subscription check asks videoupd, marks the updated rows and the main screen notifies them. */
public class SubscribeServiceTest extends AppTestCase {
    private SubscribeDBHelper mSubscriptions;

    @Before
    public void subscribeTwoVideos() {
        // the database and the observers outlive a test: start from no rows and no earlier screens
        ((List<?>) ReflectionHelpers.getField(SubscribeUpdateObservable.getInstance(), "mObservers")).clear();
        // The database helper is a process-wide singleton, so rows from earlier tests would still
        // be there.
        mSubscriptions = DBHelper.getInstance(context).getSubscribeDBHelper();
        // Every existing row is deleted by its id before the two rows are added.
        for (SubscribeItem old : mSubscriptions.getSubscribe()) {
            mSubscriptions.deleteSubscribeValue(old.getId());
        }
        // seen up to episode 4 of v301 (6 are out); v302 has a single part, already seen
        mSubscriptions.setSubscribeValue(new SubscribeItem("v301", "video", "Harbor Lights", "Series", "", "",
                "v301", "video", "4", "4", "Episode 4", "a", false, 2, -1));
        mSubscriptions.setSubscribeValue(new SubscribeItem("v302", "video", "The Quiet Orchard", "Films", "", "",
                "v302", "video", "1", "1", "Full film", "a", false, 2, -1));
    }

    @Test
    public void anUpdatedSubscriptionIsNotifiedAndItsTapOpensTheVideo() throws Exception {
        ActivityController<WowSearchMain> main = startMain(null);
        final NotificationManager notifications =
                (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        context.startService(new Intent(context, SubscribeService.class));
        // The rows are read only after the notification appears.
        waitFor("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());

        // The post lists each subscribed id with its last seen number, here 4 and 1.
        assertEquals(Collections.singletonList("[[\"v301\",4],[\"v302\",1]]"), StubServer.videoUpdRequests());
        SubscribeItem updated = mSubscriptions.getSingleSubscribeItem("v301");
        assertTrue(updated.isShow());
        assertEquals("6", updated.getLastSeq());
        assertEquals("Episode 6", updated.getLastName());
        // v302 has no newer part, so it is not marked.
        assertFalse(mSubscriptions.getSingleSubscribeItem("v302").isShow());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Harbor Lights", shadowOf(n).getContentTitle());
        assertEquals("Updated: Episode 6", shadowOf(n).getContentText());

        // The saved intent of the notification's PendingIntent is delivered to the running main
        // screen as a new intent, as a tap would deliver it.
        main.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        runHost();
        // The last URI the screen opened must be the detail of v301.
        VideoDetailUri page = (VideoDetailUri) ((UriManager) ReflectionHelpers.getField(main.get(), "mUriManager")).getLastUri();
        assertEquals("v301", page.getItem().getThumbId());
        SubscribeItem seen = mSubscriptions.getSingleSubscribeItem("v301");
        assertFalse(seen.isShow());
        // Opening it records episode 6 as the last album and clears the mark.
        assertEquals("6", seen.getLastAlbumId());
    }

    @Test
    public void aRefusedCheckChangesNothing() throws Exception {
        // The stub is set to refuse videoupd.
        StubServer.fail("/api/videoupd", 0, -1);
        context.startService(new Intent(context, SubscribeService.class));
        runHost();
        // The check runs as an AsyncTask, so the test waits for a marker queued behind it.
        waitForTheTasksBefore();
        // The post must have gone out, so unchanged rows show the refusal was handled rather than
        // the check skipped.
        assertTrue(StubServer.requests().toString(), posted());
        assertFalse(mSubscriptions.getSingleSubscribeItem("v301").isShow());
        assertEquals("4", mSubscriptions.getSingleSubscribeItem("v301").getLastSeq());
    }

    /** AsyncTasks run one after another: once this marker has run, the service's check has too. */
    private void waitForTheTasksBefore() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker runs only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("the service's check", done::get);
    }

    private static boolean posted() {
        for (String r : StubServer.requests()) {
            // Matches the method and the full URL prefix as the stub records each request.
            if (r.startsWith("POST http://content.example/api/videoupd")) {
                return true;
            }
        }
        return false;
    }
}
