package com.syvorio.wowsearch;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.dralalix.handler.ProcessThread;
import com.syvorio.wowsearch.appwidget.WowSearchAppWidgetDataManager;
import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.download.DownloadManager;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.observer.DownloadTaskManagerObservable;
import com.syvorio.wowsearch.observer.LocalAppChangeObservable;
import com.syvorio.wowsearch.observer.LocalResourceObservable;
import com.syvorio.wowsearch.observer.ManagementTipsObservable;
import com.syvorio.wowsearch.service.download.DownloadService;
import com.syvorio.wowsearch.service.install.InstallManager;
import com.syvorio.wowsearch.service.packsync.SyncPackageManager;
import com.syvorio.wowsearch.service.uninstall.UninstallManager;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.widget.DynamicView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. The replacement server of stubs/ answers the app's host names (the run's hosts file),
 * and each test runs as in a fresh app process: the singletons and observers an earlier test of this JVM left are
 * gone. The app's storage root (root_path) is an empty folder under the build dir, which is the device's mounted
 * sdcard with free space (Robolectric reports 0 bytes for an unknown path, which the download manager takes for a
 * full disk). The host's part that Robolectric leaves out is done here: a started service is created and given its
 * start command (an implicit intent resolved through the manifest, which the app's target SDK 20 allows), and the
 * download service is what the main screen binds to.
 */
@RunWith(AppTestCase.Runner.class)
@org.robolectric.annotation.Config(shadows = AppTestCase.TargetSdkContextImpl.class)
public abstract class AppTestCase {
    /**
     * The application, set again before each test.
     */
    protected Context context;
    protected File root;
    /** Robolectric's runner, with org.apache.http taken from httpclient, as the app ships it, not from android-all. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // httpclient's classes are left uninstrumented, so the app's HTTP code uses them and
            // not android-all's copies.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    private final Map<Class<?>, ServiceController<? extends Service>> mServices =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Each started main screen is kept, so closeApp can destroy the ones still running.
     */
    private final List<ActivityController<WowSearchMain>> mStarted = new ArrayList<ActivityController<WowSearchMain>>();

    /** Robolectric's ContextImpl, checking service intents only as a device does for the app's target SDK. */
    @Implements(className = "android.app.ContextImpl")
    public static class TargetSdkContextImpl extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            // From Lollipop on, an implicit service intent is refused. Below that, the check is
            // skipped, as on a device.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(service);
            }
        }
    }

    @Before
    public void setUpApp() throws Exception {
        StubServer.start();
        StubServer.reset();
        // What an earlier test left running is ended before any new singleton is made.
        endProcess();
        for (Class<?> singleton : new Class<?>[] {InstallManager.class, UninstallManager.class,
                LocalDataManager.class, SyncPackageManager.class}) {
            // These singletons are nulled, so each is built again with this test's context and
            // root.
            ReflectionHelpers.setStaticField(singleton, "mInstance", null);
        }
        ReflectionHelpers.setStaticField(DBHelper.class, "sInstance", null);
        context = RuntimeEnvironment.getApplication();
        root = new File(System.getProperty("build.dir", "target"), "app-root/" + getClass().getSimpleName());
        // The root is emptied, so files from an earlier run of this class do not reach this test.
        deleteTree(root);
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The root reports 100000 blocks each of total, free and available space.
        ShadowStatFs.registerStats(root, 100000, 100000, 100000);
        // commit writes at once, so root_path is there before Config reads it.
        context.getSharedPreferences("wowSearchConfig", Context.MODE_PRIVATE).edit()
                .putString("root_path", root.getAbsolutePath()).commit();
        // Config reads its preferences once per process: later tests set the root through it
        Config.initConfig(context);
        Config.setRootPath(root.getAbsolutePath());
        // Every test starts with the update flag cleared.
        Config.setUpdateFlag(false);
        // The service is created through the same controller runHost uses, so the binding and the
        // start commands reach one instance.
        DownloadService downloadService = (DownloadService) service(DownloadService.class).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DownloadService.class), downloadService.onBind(null));
    }

    /** The main screens a test started are closed, and the app's process ends. */
    @After
    public void closeApp() throws Exception {
        // what the test's pages still load ends here: posted later, it would run in the next test's start
        StubServer.release();
        endTheBackgroundWork();
        for (ActivityController<WowSearchMain> controller : mStarted) {
            // A test may have finished the screen itself, and a destroyed screen is not destroyed
            // again.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Runs once the screens are gone, so the agent's last messages end with this app.
        finishAnalytics();
        endProcess();
    }

    /**
     * What the end of the app's process would end: the download manager and its transfers, the widget's update loop,
     * and the views listening to the app's observables.
     */
    private static void endProcess() throws InterruptedException {
        ((WowSearchAppWidgetDataManager) ReflectionHelpers.getStaticField(WowSearchAppWidgetDataManager.class, "mInstance")).destory();
        DownloadManager downloads = DownloadManager.getInstance();
        // Stopped first, as the service's destroy does.
        stopDownloadManager();
        if (downloads != null) {
            // Stub requests still held are let go, so the transfers waiting on them can end.
            StubServer.release();
            ExecutorService pool = ReflectionHelpers.getField(downloads, "threadPool");
            if (pool != null) {
                pool.shutdownNow();
                // Running transfers get up to 20 s to stop after their interrupt.
                pool.awaitTermination(20, TimeUnit.SECONDS);
            }
        }
        for (Object observable : new Object[] {DownloadStatusObservable.getInstance(),
                DownloadTaskManagerObservable.getInstance(), LocalAppChangeObservable.getInstance(),
                LocalResourceObservable.getInstance(), ManagementTipsObservable.getInstance()}) {
            // Observables that keep a list have it cleared. Those that keep a single mObserver
            // field have it set to null instead; a missing mObservers field ends up in the catch.
            try {
                ((List<?>) ReflectionHelpers.getField(observable, "mObservers")).clear();
            } catch (RuntimeException oneObserverOnly) {
                ReflectionHelpers.setField(observable, "mObserver", null);
            }
        }
    }

    /** What the download service does when it is destroyed. */
    protected static void stopDownloadManager() {
        if (DownloadManager.getInstance() != null) {
            DownloadManager.getInstance().stop();
        }
    }

    /**
     * The analytics agent's calls (a thread each, then one handler thread for the whole process) end with this
     * app: run after it, they block for good on its preferences and no later test's event is ever sent.
     */
    private static void finishAnalytics() throws InterruptedException {
        // Each call's own thread is joined first, for up to 20 s each.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ProcessThread) {
                t.join(20000);
            }
        }
        CountDownLatch sent = new CountDownLatch(1);
        // A message posted now runs after the messages already queued without a delay.
        ProcessThread.mHandler.post(sent::countDown);
        if (!sent.await(20, TimeUnit.SECONDS)) {
            fail("the analytics messages did not end");
        }
    }

    /** Starts the main screen as a launcher intent (or the given intent) would. */
    protected ActivityController<WowSearchMain> startMain(Intent intent) throws Exception {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // The class is set on a given intent too, so any intent opens the main screen.
        intent.setClass(context, WowSearchMain.class);
        // setup() takes the screen from create to resume and makes it visible.
        ActivityController<WowSearchMain> controller = Robolectric.buildActivity(WowSearchMain.class, intent).setup();
        mStarted.add(controller);
        // Starts the services the screen asked for while it started.
        runHost();
        return controller;
    }

    /** The deep link to a detail page: the extras WowSearchMain reads for the page, its type and the item id. */
    protected static Intent detailLink(String uri, String type, String id) {
        return new Intent().putExtra("com.syvorio.wowsearch.EXTRA_URI", uri)
                .putExtra("com.syvorio.wowsearch.EXTRA_TYPE", type).putExtra("com.syvorio.wowsearch.EXTRA_ID", id);
    }

    /** The home page's blocks, once the home page is on the screen. */
    protected DynamicView homeBlocks(final View decor) throws Exception {
        waitFor("the home page", () -> decor.findViewById(R.id.home_dynamic_container) != null);
        return (DynamicView) decor.findViewById(R.id.home_dynamic_container);
    }

    /** Lets the main looper's clock run on by the given time, as the app's delayed work expects. */
    protected void passTime(Duration duration) throws Exception {
        // idleFor moves the looper's clock on and runs the messages due by then.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        runHost();
    }

    /** Lets the main screen's delayed core broadcast run, and waits until its work has set up the on-device data and downloads. */
    protected void startTheCore() throws Exception {
        passTime(Duration.ofSeconds(10));
        waitFor("the core services", () -> LocalDataManager.getInstance() != null && DownloadManager.getInstance() != null
                && ReflectionHelpers.getField(DownloadManager.getInstance(), "mScheduleThread") != null);
    }

    /** Runs the main looper and waits for the app's background work until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 20 s in all, checked about every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            runHost();
            // Boolean.TRUE.equals treats a null answer as false.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The core receiver's work runs on after a test: its services' AsyncTasks and SystemService's update check,
     * whose answer (need_update) must not reach the next test's launch.
     */
    protected void endTheBackgroundWork() throws Exception {
        // Two rounds, because a task run in the first may queue more. A marker on the serial
        // executor runs after every task queued before it.
        for (int round = 0; round < 2; round++) {
            runHost();
            final AtomicBoolean queued = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> queued.set(true));
            waitFor("the queued tasks", queued::get);
        }
        waitFor("the update check", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // The update check's thread is known by its name. The wait lasts until no thread
                // of that name is alive.
                if ("update:ServerConnectThread".equals(t.getName())) {
                    return false;
                }
            }
            return true;
        });
        // Cleared again once the check has ended, since its answer may have set the flag.
        Config.setUpdateFlag(false);
    }

    /** The system's part: run the main looper and hand each started service its start command. */
    protected void runHost() throws Exception {
        // Messages run first, so the services they start are among those handed out below.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent started;
        while ((started = app.getNextStartedService()) != null) {
            // An implicit intent is resolved through the manifest to its service class.
            ResolveInfo resolved = context.getPackageManager().resolveService(started, 0);
            if (started.getComponent() == null && resolved != null) {
                started = new Intent(started).setClassName(context, resolved.serviceInfo.name);
            }
            // An intent no service answers is dropped.
            if (started.getComponent() == null) {
                continue;
            }
            Class<?> cls = Class.forName(started.getComponent().getClassName());
            // The service is created once and reused, as a running service is. Every command gets
            // flags 0 and startId 1.
            service(cls).withIntent(started).startCommand(0, 1);
            // Work the command posted runs before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Class<?> cls) {
        // There is one controller per class, so repeated starts reach the same service.
        ServiceController<? extends Service> controller = mServices.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) cls).create();
            mServices.put(cls, controller);
        }
        return controller;
    }

    private static void deleteTree(File f) {
        // listFiles is null for a plain file or a missing path, which is then just deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        // Children are deleted first, since only an empty folder can be deleted.
        f.delete();
    }
}
