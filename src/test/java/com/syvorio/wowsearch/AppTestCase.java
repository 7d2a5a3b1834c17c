package com.syvorio.wowsearch;

import android.content.Context;
import android.os.Looper;

import com.syvorio.wowsearch.utils.Config;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the replacement server of stubs/ answers the app's host names (the run's hosts file),
 * and the app's storage root (root_path) is a folder under the build dir, empty at each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Context context;
    protected File root;

    @Before
    public void setUpApp() throws Exception {
        StubServer.start();
        StubServer.reset();
        context = RuntimeEnvironment.getApplication();
        root = new File(System.getProperty("build.dir", "target"), "app-root/" + getClass().getSimpleName());
        deleteTree(root);
        root.mkdirs();
        context.getSharedPreferences("wowSearchConfig", Context.MODE_PRIVATE).edit()
                .putString("root_path", root.getAbsolutePath()).commit();
        // Config reads its preferences once per process: later tests set the root through it
        Config.initConfig(context);
        Config.setRootPath(root.getAbsolutePath());
    }

    /** Runs the main looper and waits for the app's background work until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
