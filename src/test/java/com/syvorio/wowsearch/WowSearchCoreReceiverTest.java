package com.syvorio.wowsearch;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.syvorio.wowsearch.network.ApiConfig;
import com.syvorio.wowsearch.utils.Config;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The core receiver, broadcast 10 s after start, reloads the config and starts the services. */
public class WowSearchCoreReceiverTest extends AppTestCase {

    /**
     * Tests that clear or move the root leave it changed, so the test's own root is set back
     * before the app is closed.
     */
    @After
    public void endTheCoreReceiversWork() throws Exception {
        Config.setRootPath(root.getAbsolutePath()); // nothing may write to a cleared root; closeApp ends the work
    }

    @Test
    public void tenSecondsAfterStartTheConfigIsReloadedAndTheServicesStart() throws Exception {
        startMain(null);
        // the start's own config load ends first: a load still running makes the core's reload a no-op
        waitFor("the start's config load", () -> !ReflectionHelpers.<Boolean>getField(ApiConfig.getInstance(), "mIsIniting"));
        // Clearing the record means the config request checked below must come from the receiver's
        // reload, not from the start.
        StubServer.reset();
        // One second before the broadcast is due, there must be no broadcast, no service start and
        // no config request yet.
        passTime(Duration.ofSeconds(9));
        assertFalse(coreBroadcastSent());
        assertFalse(started("SystemService") || requested(Config.getConfigUrl()));
        passTime(Duration.ofSeconds(1));
        assertTrue(coreBroadcastSent());
        // the config reloads on its own thread, so its request may come after the services' start
        waitFor("the config reload and the services' start commands", () -> requested(Config.getConfigUrl() + "?cn=s")
                && started("SystemService") && started("SubscribeService") && started("wowSearch:DownloadService"));
    }

    @Test
    public void aRootThatIsAMountedVolumeIsKept() throws Exception {
        mountVolumes(true);
        // udisk0's path is the root and it is mounted, so the root stays as it is.
        assertEquals(root.getPath(), rootAfterBootstrap(root.getPath()));
    }

    @Test
    public void aRootThatIsNoMountedVolumeBecomesTheFirstVolume() throws Exception {
        File card = mountVolumes(true);
        // "gone" is no volume's path, so the root becomes C, the first volume named in
        // sys.ext.stor.set.
        assertEquals(card.getPath(), rootAfterBootstrap(new File(root, "gone").getPath()));
    }

    @Test
    public void withNoMountedVolumeTheRootIsCleared() throws Exception {
        mountVolumes(false);
        // With both volumes unmounted, no volume is left to move to, so the root becomes "".
        assertEquals("", rootAfterBootstrap(root.getPath()));
    }

    @Test
    public void anEmptyRootBecomesTheMediaRoot() throws Exception {
        // No volume properties are set here. An empty root is replaced by Environment's external
        // storage directory.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), rootAfterBootstrap(""));
    }

    /** Multi-sd properties: volume C (a card) and udisk0 (the test's root), both mounted or both not. */
    private File mountVolumes(boolean mounted) {
        // The card sits beside the root and is named after the test class, so it is a real
        // directory apart from the root.
        File card = new File(root.getParentFile(), "card-" + getClass().getSimpleName());
        card.mkdirs();
        String state = mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED;
        // The volume list is colon-separated, and each name in it has its own state and path
        // properties.
        ShadowSystemProperties.override("ro.config.multisd", "true");
        ShadowSystemProperties.override("sys.ext.stor.set", "C:udisk0");
        ShadowSystemProperties.override("sys.ext.stor.state.C", state);
        ShadowSystemProperties.override("sys.ext.stor.path.C", card.getPath());
        ShadowSystemProperties.override("sys.ext.stor.state.udisk0", state);
        ShadowSystemProperties.override("sys.ext.stor.path.udisk0", root.getPath());
        return card;
    }

    /**
     * The root the receiver leaves. Its services are not started here: with a cleared root they would write to
     * the file system's root.
     */
    private String rootAfterBootstrap(String rootPath) throws Exception {
        // the config it reloads would be cached under the root it may clear: the config server fails here
        StubServer.fail("/search/config2", 404, -1);
        Config.setRootPath(rootPath);
        context.sendBroadcast(new Intent(context, WowSearchCoreReceiver.class));
        // Idling the main looper runs onReceive, which queues the receiver's task.
        shadowOf(Looper.getMainLooper()).idle();
        // The 20 s bound makes a task that never ends fail the test instead of stalling it.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown); // runs once the receiver's task has
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The log line shows doInBackground ran to its end rather than stopping early.
        assertTrue(logged(WowSearchCoreReceiver.TAG, "wowSearchCoreReceiver CoreAsyncTask end of doInBackground"));
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return Config.getRootPath();
    }

    private boolean coreBroadcastSent() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only explicit broadcasts have a component; implicit ones are skipped.
            if (i.getComponent() != null && WowSearchCoreReceiver.class.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean started(String serviceTag) {
        // A service counts as started once it has logged "onStartCommand" under its tag.
        return logged(serviceTag, "onStartCommand");
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static boolean requested(String url) {
        for (String r : StubServer.requests()) {
            // Prefix match, so a request for the URL with any query string still counts.
            if (r.startsWith("GET " + url)) {
                return true;
            }
        }
        return false;
    }
}
