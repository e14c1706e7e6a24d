package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.app.rusmammals.viewmodels.TokenViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Job 2: signing in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startServer(TestSupport.tempDir());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LoginActivity login(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginField)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordField)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void signInStoresTokenAndOpensEntriesWithSpeciesUpdate() throws Exception {
        TestSupport.http("POST", "api/v1/auth/registration/", "{\"username\":\"ivan\",\"email\":\"i@example.org\",\"password\":\"secret\"}", null);
        LoginActivity activity = login("ivan", "secret");
        TestSupport.idleUntil(activity::isFinishing);

        Intent next = TestSupport.nextStarted(activity);
        assertEquals(EntryListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("com.app.rusmammals.EXTRA_NEED_UPDATE_SPECIES"));
        assertTrue(new TokenViewModel(RuntimeEnvironment.getApplication()).getLastToken().getToken().length() > 10);
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        login("", "secret");
        assertEquals("Не введён логин!", TestSupport.dialogMessage());
        login("ivan", "");
        assertEquals("Не введён пароль!", TestSupport.dialogMessage());

        LoginActivity activity = login("ivan", "wrong");
        TestSupport.idleUntil(() -> TestSupport.dialogMessage().contains("Неверный"));
        assertEquals(null, new TokenViewModel(RuntimeEnvironment.getApplication()).getLastToken());
        assertEquals(null, TestSupport.nextStarted(activity));
    }
}
