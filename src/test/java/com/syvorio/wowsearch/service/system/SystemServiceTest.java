/*
 * Starts SystemService against the stub update server and waits for Config's update flag to reach
 * the value each server answer should leave: set for a mandatory or optional update, cleared when
 * there is none or the server cannot be reached. The flag is state shared across tests, so each
 * test sets the opposite value before starting the service, and the @After hook clears it.
 * setVersionCode changes the version code that the package manager reports for this app.
 */
package com.syvorio.wowsearch.service.system;

import android.content.Context;
import android.content.Intent;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The background check asks the HTTPS update server and keeps its answer in need_update. */
public class SystemServiceTest extends AppTestCase {

    @Before
    public void needsHttps() {
    }

    @After
    public void clearUpdateFlag() {
        // The flag lives in Config and outlives the test, so a value left set here would carry
        // into the next test.
        Config.setUpdateFlag(false);
    }

    @Test
    public void aMandatoryUpdateSetsTheFlag() throws Exception {
        // Starting from false means the wait can only pass once the service itself sets the flag.
        Config.setUpdateFlag(false);
        context.startService(new Intent(context, SystemService.class));
        waitFor("need_update", () -> Config.getUpdateFlag());
        // No version code is set in this test, so the single request carries vcode=1.
        assertEquals(Arrays.asList("package=com.syvorio.wowsearch&vcode=1&edition=pad"),
                StubServer.selfUpdateRequests());
    }

    @Test
    public void anOptionalUpdateSetsTheFlag() throws Exception {
        setVersionCode(context, 50); // the server makes updates below 10 mandatory
        Config.setUpdateFlag(false);
        context.startService(new Intent(context, SystemService.class));
        waitFor("need_update", () -> Config.getUpdateFlag());
    }

    @Test
    public void noUpdateClearsTheFlag() throws Exception {
        setVersionCode(context, 100); // the server's newest
        // Starting from true means the wait can only pass once the service clears the flag, and
        // exactly one request must have gone out.
        Config.setUpdateFlag(true);
        context.startService(new Intent(context, SystemService.class));
        waitFor("need_update cleared", () -> !Config.getUpdateFlag());
        assertEquals(1, StubServer.selfUpdateRequests().size());
    }

    @Test
    public void anUnreachableServerClearsTheFlag() throws Exception {
        // The update path fails at the stub, and the flag set just below must still end up
        // cleared.
        StubServer.fail("/device/appupd", 0, -1);
        Config.setUpdateFlag(true);
        context.startService(new Intent(context, SystemService.class));
        waitFor("need_update cleared", () -> !Config.getUpdateFlag());
    }

    /**
     * Public and static, so other tests can reuse it. It writes into Robolectric's mutable
     * PackageInfo for this app's own package, so any later package lookup by the service sees the
     * new code.
     */
    public static void setVersionCode(Context context, int versionCode) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode =
                versionCode;
    }
}
