/*
 * Checks where the launcher screen sends the user: to LoginActivity when no token or an empty one
 * is stored, and to EntryListActivity when a non-empty one is. It also checks that a crash stored
 * by App's uncaught-exception handler is shown once in a dialog and that navigation waits until
 * that dialog is closed.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;

import com.app.rusmammals.entities.Token;
import com.app.rusmammals.viewmodels.TokenViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the start screen, the app's launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() throws Exception {
        // Drops the cached database and factories, so the first launch below finds no token at
        // all.
        TestSupport.reset();
    }

    private Intent launch() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        return TestSupport.nextStarted(activity);
    }

    @Test
    public void withoutTokenOrWithAnEmptyOneOpensLoginAndWithTokenOpensEntries() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());

        // Tokens go in through the app's own view model. The empty string stored first must still
        // count as no token.
        TokenViewModel tokens = new TokenViewModel(RuntimeEnvironment.getApplication());
        tokens.insertToken(new Token(""));
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());

        tokens.insertToken(new Token("abc"));
        assertEquals(EntryListActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedCrashIsShownOnceThenNavigationResumes() {
        Application app = RuntimeEnvironment.getApplication();
        // The JVM-wide handler is saved here and restored in finally, so the handler that
        // App.onCreate installs does not carry over into later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // App's handler stores the report and passes the crash on; keep it from the JVM.
            Thread.setDefaultUncaughtExceptionHandler(null);
            ((App) app).onCreate();
            // Calling the handler directly stores a crash report. Because the previous handler was
            // set to null, nothing further receives the crash.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // While the report is pending nothing is started. The stored report is cleared as soon as
        // it is shown, which is why getLastCrash already returns null.
        assertNull(TestSupport.nextStarted(start));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(App.getLastCrash(app));
        // Closing the report goes on to the next screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog posts its button clicks, so the looper must run before StartActivity goes on
        // to login.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(start).getComponent().getClassName());

        ShadowDialog.reset();
        // This second launch finds no stored crash, so it navigates at once and no dialog is left
        // showing.
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
