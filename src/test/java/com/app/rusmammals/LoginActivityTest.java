/*
 * Runs sign-in, registration and password recovery end to end with Robolectric against the server
 * behind the StandIn rule. The login helper builds a fresh LoginActivity, fills both fields and
 * clicks the button, so each call leaves its own activity. Outcomes are checked through the latest
 * dialog message, the next started intent, the token TokenViewModel reads and files in the rule's
 * data directory. Accounts are created either by posting straight to the registration endpoint
 * with TestSupport.http or through RegistrationActivity, after reset() has cleared earlier state.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.rusmammals.viewmodels.TokenViewModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 2, 3 and 4: signing in, registering and a forgotten password against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Returns the activity without waiting. Each caller decides whether to idle until it finishes
     * or to read a dialog shown at once.
     */
    private LoginActivity login(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginField)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordField)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void signInStoresTokenAndOpensEntriesWithSpeciesUpdate() throws Exception {
        // Registers ivan directly through the registration endpoint so that the sign-in below has
        // an account to match.
        TestSupport.http("POST", "api/v1/auth/registration/", "{\"username\":\"ivan\",\"email\":\"i@example.org\",\"password\":\"secret\"}", null);
        LoginActivity activity = login("ivan", "secret");
        TestSupport.idleUntil(activity::isFinishing);

        Intent next = TestSupport.nextStarted(activity);
        assertEquals(EntryListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("com.app.rusmammals.EXTRA_NEED_UPDATE_SPECIES"));
        // A token longer than ten characters must now be stored, so sign-in has saved a
        // non-trivial token rather than an empty one.
        assertTrue(new TokenViewModel(RuntimeEnvironment.getApplication()).getLastToken().getToken().length() > 10);
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        // The empty-field checks are synchronous: the dialog is there as soon as the click
        // returns, with no idling needed.
        login("", "secret");
        assertEquals("Не введён логин!", TestSupport.dialogMessage());
        login("ivan", "");
        assertEquals("Не введён пароль!", TestSupport.dialogMessage());

        LoginActivity activity = login("ivan", "wrong");
        // A wrong password still needs the server's answer, so the test idles until the error
        // dialog appears. After that, no token may be stored and no next screen may have started.
        TestSupport.idleUntil(() -> TestSupport.dialogMessage().contains("Неверный"));
        assertEquals(null, new TokenViewModel(RuntimeEnvironment.getApplication()).getLastToken());
        assertEquals(null, TestSupport.nextStarted(activity));
    }

    /**
     * Checks that a dialog shows the full string resource as linked text. The view is found by the
     * first 20 characters, so the resource must be at least that long. The text must carry URL
     * spans and use LinkMovementMethod so that its links respond to taps.
     */
    private static void assertLinkedText(Dialog dialog, int stringId) {
        String text = RuntimeEnvironment.getApplication().getString(stringId);
        TextView view = TestSupport.viewWithText(dialog.getWindow().getDecorView(), text.substring(0, 20));
        assertEquals(text, view.getText().toString());
        assertTrue(((Spanned) view.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void registrationWarningOpensRegistrationOrTheCredentialsDialog() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.viewWithText(activity, "Регистрация").performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertLinkedText(warning, R.string.are_you_sure);

        // Confirming the warning opens RegistrationActivity. Declining it instead replaces the
        // warning with a second dialog about app credentials and starts nothing.
        TestSupport.confirmDialog();
        assertEquals(RegistrationActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());

        TestSupport.viewWithText(activity, "Регистрация").performClick();
        warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the main looper lets the warning's dismissal and the second dialog take effect
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(warning.isShowing());
        assertTrue(second.isShowing());
        assertLinkedText(second, R.string.using_credentionals_for_app);
        assertEquals(null, TestSupport.nextStarted(activity));
    }

    @Test
    public void registrationRefusesEmptyFieldThenRegistersAndTheUserSignsIn() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.registration_login)).setText("olga");
        ((EditText) activity.findViewById(R.id.registration_password)).setText("pw1");
        View send = TestSupport.viewWithText(activity, "Зарегистрироваться");
        // With the email field still empty the form is refused and the activity stays open.
        send.performClick();
        assertEquals("Заполните все поля!", TestSupport.dialogMessage());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.registration_email)).setText("olga@example.org");
        send.performClick();
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals("Вы зарегистрированы, войдите с новым логином и паролем", ShadowToast.getTextOfLatestToast());

        // The new account works: signing olga in with the login helper opens the entries list.
        LoginActivity login = login("olga", "pw1");
        TestSupport.idleUntil(login::isFinishing);
        assertEquals(EntryListActivity.class.getName(), TestSupport.nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordShowsServerErrorForUnknownEmailAndSendsForRegisteredOne() throws Exception {
        TestSupport.http("POST", "api/v1/auth/registration/", "{\"username\":\"ivan\",\"email\":\"i@example.org\",\"password\":\"secret\"}", null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.viewWithText(activity, "Забыли пароль?").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.email_input);
        email.setText("nobody@example.org");
        dialog.findViewById(R.id.dialog_btn_send).performClick();
        // An unknown email leaves the dialog open with the server's error text, and no reset
        // record is written.
        TestSupport.idleUntil(() -> "Пользователь с таким e-mail не найден".equals(TestSupport.dialogMessage()));
        assertTrue(dialog.isShowing());
        assertFalse(new File(standIn.data, "password-resets.txt").exists());

        email.setText("i@example.org");
        dialog.findViewById(R.id.dialog_btn_send).performClick();
        // A registered email closes the dialog and shows the sent message. It also leaves a reset
        // line holding the email and the username separated by a tab.
        String sent = activity.getString(R.string.message_sended);
        TestSupport.idleUntil(() -> sent.equals(TestSupport.dialogMessage()));
        assertFalse(dialog.isShowing());
        assertTrue(Files.readString(new File(standIn.data, "password-resets.txt").toPath()).contains("i@example.org\tivan"));
    }
}
