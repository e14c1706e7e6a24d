package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.MyObject;
import com.app.rusmammals.entities.Token;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Helpers shared by the tests: background work, fresh state, the stand-in server, views, dialogs and results. */
final class TestSupport {
    private TestSupport() {}

    /** Runs the paused main looper (and its clock) until cond holds: work from background threads. */
    static void idleUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Robolectric makes a new Application and data folder per test, while statics live on: drop
     * lifecycle's cached factory, FileProvider's cached folders and the app's database instance.
     * Call from @Before.
     */
    static void reset() throws Exception {
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Field f = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        Field db = RusMammalsDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) ((RusMammalsDatabase) db.get(null)).close();
        db.set(null, null);
    }

    static RusMammalsDatabase db() {
        return RusMammalsDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs database work off the main thread (Room refuses it there) and waits for it. */
    static <T> T onWorker(Callable<T> work) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(work).get();
        } finally {
            executor.shutdown();
        }
    }

    /** The stand-in server where rusmammals.server points the app, with a fresh data folder per test. */
    static final class StandIn extends ExternalResource {
        File data;
        private StubServer server;

        @Override
        protected void before() throws Throwable {
            data = tempDir();
            server = new StubServer(URI.create(BaseActivity.SERVER_PREFIX).getPort(), data);
            server.start();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    static File tempDir() throws Exception {
        return Files.createTempDirectory("rusmammals-test").toFile();
    }

    /** A call to the stand-in server as another client would make it; returns the body. */
    static String http(String method, String path, String json, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BaseActivity.SERVER_PREFIX + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) in.transferTo(body);
        return body.toString(StandardCharsets.UTF_8);
    }

    /** Registers a user on the stand-in, signs in and stores the token as LoginActivity does. */
    static String signIn() throws Exception {
        http("POST", "api/v1/auth/registration/", "{\"username\":\"ivan\",\"email\":\"ivan@example.org\",\"password\":\"secret\"}", null);
        String token = http("POST", "api/v1/auth/login/", "{\"username\":\"ivan\",\"password\":\"secret\"}", null)
                .replaceAll("(?s).*\"token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        onWorker(() -> { db().tokenDao().insert(new Token(token)); return null; });
        return token;
    }

    /** The text of the latest dialog's message. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The activity that the given one started last, or null. */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The stored entries, read on a worker (usable in idleUntil's conditions). */
    static List<Entry> entries() {
        try {
            return onWorker(() -> db().entryDao().getAllSync());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The stored objects of "my objects", read on a worker (usable in idleUntil's conditions). */
    static List<MyObject> myObjects() {
        try {
            return onWorker(() -> db().myObjectDao().getAllSync());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The view showing the given text (or containing it) in the activity's window, as a user finds it. */
    static <T extends View> T viewWithText(Activity activity, String text) {
        return viewWithText(activity.getWindow().getDecorView(), text);
    }

    /** The view showing the given text (or containing it) under root, e.g. a dialog's decor view. */
    static <T extends View> T viewWithText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view with " + text, found.isEmpty());
        @SuppressWarnings("unchecked") T view = (T) found.get(0);
        return view;
    }

    /** The text of the TextView with the given id under parent. */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the given id in the activity's window. */
    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A real JPEG outside the app, as a gallery holds it, filled with the given colour. */
    static File jpeg(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(tempDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Hands the finished screen's result to the screen that started it, as the system does. */
    static void returnResult(Activity from, Activity to, Intent started) {
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Starts the screen and checks that it asks for location updates while shown and not while paused. */
    static <T extends Activity> T listensOnlyWhileShown(Class<T> screen) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup().pause();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Clicks the positive button of the latest AlertDialog (platform or AppCompat) and runs the click it posts. */
    static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ok = dialog instanceof AlertDialog
                ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // AlertDialog posts its button clicks
    }

    /** The view of the fragment in activity_content (list layouts also hold a second, idle copy of it). */
    static View fragmentView(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_content).requireView();
    }

    /** Touches the activity's window at the centre of where the view is drawn, as a finger does. */
    static void touchCentre(Activity activity, View shown) {
        int[] at = new int[2];
        shown.getLocationInWindow(at);
        float x = at[0] + shown.getWidth() / 2f, y = at[1] + shown.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list's only row and returns the intent it started, checking which screen that opens. */
    static Intent tapOnlyRow(Activity list, RecyclerView rows, Class<? extends Activity> opens) throws Exception {
        idleUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        Intent started = nextStarted(list);
        assertEquals(opens.getName(), started.getComponent().getClassName());
        return started;
    }
}
