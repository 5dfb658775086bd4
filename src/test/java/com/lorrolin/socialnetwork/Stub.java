package com.lorrolin.socialnetwork;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lorrolin.stubs.LorroLinServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The tests' one helper: the stub server in its first state, and the main looper idled up to a deadline. */
public final class Stub {

    /** The stub server, back in its first state, on a device that has a camera (FeedActivity needs one). */
    public static LorroLinServer server() throws Exception {
        // Shadows start over for each test, so the camera is set on each call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        LorroLinServer server = LorroLinServer.start();
        // start() returns the same server, still holding what earlier tests left.
        server.reset();
        return server;
    }

    /** The next activity the given one started, waiting for it as for any condition. */
    public static Intent started(Activity activity) throws InterruptedException {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Peek leaves it in place; get removes it, so the next call gets the following one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("condition not met within 10 s");
            }
            // Advances looper time by 100 ms; the sleep lets other threads run in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
