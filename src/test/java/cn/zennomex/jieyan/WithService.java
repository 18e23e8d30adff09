/*
 * Before each test it writes a 300000-byte package to a temp file and starts the stub WidgetServer
 * with two known sessions. After each test it stops the server, clears widget.origin and deletes
 * the file. Subclasses change the offered version through offeredVersion, and tests wait for
 * worker results with await.
 */
package cn.zennomex.jieyan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WidgetServer;

/** Starts the stub web service on a loopback port for each test and points the app's origin at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithService {
    WidgetServer service;
    Path apk;
    String origin;

    /** The version the service offers; 6 is the app's own, so nothing is newer. */
    int offeredVersion() {
        return 6;
    }

    @Before
    public void startService() throws Exception {
        apk = Files.createTempFile("bayikou", ".apk");
        Files.write(apk, new byte[300000]);
        // Only alice-token and bob-token are sessions the stub knows. The origin uses the port
        // read back from the server, not the 0 passed in.
        service = new WidgetServer(0, apk, offeredVersion(), "1.4.0", Map.of("alice-token", "alice", "bob-token", "bob"));
        origin = "http://127.0.0.1:" + service.port();
        System.setProperty("widget.origin", origin);
    }

    @After
    public void stopService() throws Exception {
        service.stop();
        System.clearProperty("widget.origin");
        Files.deleteIfExists(apk);
    }

    void signIn(String token) {
        // Sets the sid cookie for the origin in the WebView's CookieManager, where the app looks
        // for the session.
        CookieManager.getInstance().setCookie(origin, "sid=" + token);
    }

    /** The bridge the page calls, as the WebView holds it. */
    static MainActivity.Bridge page(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Bayikou");
    }

    /** Runs the main thread's queue until done holds, while worker threads talk to the service. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 2000 tries with 5 ms sleeps give about ten seconds before the test fails.
        for (int tries = 0; tries < 2000; tries++) {
            // Idling before each check runs main-thread work the worker threads have posted, so
            // their results become visible.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(5);
        }
        fail("timed out");
    }
}
