/*
 * Drives the feedback screen under Robolectric after TestSupport has reset state and signed a user
 * in. The single test presses the send button three times: with no message, then with no email,
 * then with both filled in. Refusals are read from the latest dialog. A send only counts once the
 * record has been written into the StandIn rule's data directory.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 15: feedback sent to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signIn();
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
        // Validation has to refuse before any network work starts: any progress dialog shown so
        // far must be closed again, and no feedback folder may exist yet.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) assertFalse(d.isShowing());
        }
        assertFalse(new File(standIn.data, "feedback").exists());

        email.setText("ivan@example.org");
        send.performClick();
        // The send finishes asynchronously. idleUntil keeps the loopers running until the success
        // toast appears, and that must happen before the stored file is read back.
        TestSupport.idleUntil(() -> "Успешно отправлено".equals(ShadowToast.getTextOfLatestToast()));
        String stored = Files.readString(new File(standIn.data, "feedback/1.json").toPath());
        assertTrue(stored, stored.contains("Нашёл ошибку в карточке волка") && stored.contains("ivan@example.org"));
    }
}
