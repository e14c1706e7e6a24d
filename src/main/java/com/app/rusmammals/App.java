/*
 * Installs, at application start, a process-wide handler for uncaught exceptions. The handler logs
 * the thread name and stack trace, stores them in private preferences, and then passes the
 * exception on to the handler that was there before. The static methods read, clear and copy that
 * stored report, so it can be fetched after a restart.
 */
package com.app.rusmammals;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class App extends Application {
    private static final String PREFS_NAME = "crash_prefs";
    private static final String KEY_CRASH = "last_crash";

    @Override
    public void onCreate() {
        super.onCreate();
        setupCrashHandler();
    }

    private void setupCrashHandler() {
        // The previous handler is captured before being replaced, so the exception still reaches
        // it after the report is saved.
        final Thread.UncaughtExceptionHandler defaultHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                String stackTrace = sw.toString();

                Log.e("APP_CRASH", "Uncaught exception on thread: " + thread.getName());
                Log.e("APP_CRASH", stackTrace);

                // Save crash to SharedPreferences (available on next app start); commit writes it
                // before the process dies.
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                prefs.edit()
                        .putString(KEY_CRASH, "Thread: " + thread.getName() + "\n\n" + stackTrace)
                        .commit();
            } catch (Exception ignored) {}

            // Reached even if building or saving the report threw, since the catch above swallows
            // that exception.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
    }

    /**
     * Returns null when no crash has been stored, or after clearLastCrash.
     */
    public static String getLastCrash(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_CRASH, null);
    }

    public static void clearLastCrash(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().remove(KEY_CRASH).apply();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("crash_log", text));
        }
    }
}
