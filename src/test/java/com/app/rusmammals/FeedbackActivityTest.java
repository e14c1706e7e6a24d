package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/** Job 15: feedback sent to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private StubServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        data = TestSupport.tempDir();
        server = TestSupport.startServer(data);
        TestSupport.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void emptyTextOrEmailIsRefusedOtherwiseFeedbackIsStored() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View send = TestSupport.viewWithText(activity, "Отправить");
        EditText text = activity.findViewById(R.id.feedback_input);
        EditText email = activity.findViewById(R.id.feedback_email_input);

        send.performClick();
        assertEquals("Вы не ввели сообщение", TestSupport.dialogMessage());
        text.setText("Нашёл ошибку в карточке волка");
        send.performClick();
        assertEquals("Вы не ввели email", TestSupport.dialogMessage());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) assertFalse(d.isShowing());
        }
        assertFalse(new File(data, "feedback").exists());

        email.setText("ivan@example.org");
        send.performClick();
        TestSupport.idleUntil(() -> "Успешно отправлено".equals(ShadowToast.getTextOfLatestToast()));
        String stored = Files.readString(new File(data, "feedback/1.json").toPath());
        assertTrue(stored, stored.contains("Нашёл ошибку в карточке волка") && stored.contains("ivan@example.org"));
    }
}
