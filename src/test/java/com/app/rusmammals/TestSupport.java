package com.app.rusmammals;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Helpers shared by the tests: waiting for background work, fresh state, the stand-in server. */
final class TestSupport {
    private TestSupport() {}

    /** Runs the paused main looper until cond holds (work posted from background threads). */
    static void idleUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Robolectric makes a new Application and data folder per test, while statics live on: drop
     * lifecycle's cached factory and the app's database instance. Call from @Before.
     */
    static void reset() throws Exception {
        Field f = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        Field db = RusMammalsDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) ((RusMammalsDatabase) db.get(null)).close();
        db.set(null, null);
    }

    /** The stand-in server on the port that surefire's rusmammals.server names, with fresh data. */
    static StubServer startServer() throws Exception {
        File data = Files.createTempDirectory("stub-data").toFile();
        StubServer server = new StubServer(8089, data);
        server.start();
        return server;
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        return controller.setup().get();
    }

    /** The activity that the given one started last, or null. */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
