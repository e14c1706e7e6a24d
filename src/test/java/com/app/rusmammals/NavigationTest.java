/*
 * Checks the menu BaseActivity puts into each screen's action bar, and the sign-out path. A token
 * inserted straight into the database counts as signed in, and the menu is read from the AppCompat
 * toolbar after idling. One test clicks each item in turn and checks which screen starts, then
 * signs out. The other shows that there is no menu without a token and that ViewEntryActivity
 * keeps its own menu instead.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.app.rusmammals.entities.Token;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 19: moving between the screens through BaseActivity's menu, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** The menu the action bar shows (AppCompat builds it on a posted pass). */
    private static Menu menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** A stored token, as sign-in leaves it (the menu needs no server). */
    private static void signedIn() throws Exception {
        TestSupport.onWorker(() -> { TestSupport.db().tokenDao().insert(new Token("abc")); return null; });
    }

    @Test
    public void menuOpensEachScreenAndSignOutClearsTokensAndBackStack() throws Exception {
        signedIn();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The menu has six items: the five screens checked below plus sign-out.
        assertEquals(6, menu(activity).size());

        int[] items = {R.id.menu_entries, R.id.menu_map, R.id.menu_my_objects, R.id.menu_species, R.id.menu_feedback};
        Class<?>[] screens = {EntryListActivity.class, MapActivity.class, MyObjectsListActivity.class,
                SpeciesListActivity.class, FeedbackActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem must report the item as handled, and every click must start the
            // matching screen, including Feedback from the Feedback screen itself.
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
        }

        shadowOf(activity).clickMenuItem(R.id.menu_sign_out);
        Intent login = TestSupport.nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Both flags must be set so that the login screen starts a new task and leaves nothing on
        // the back stack.
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(cleared, login.getFlags() & cleared);
        assertTrue(activity.isFinishing());
        // The token is removed asynchronously, so the test waits on the view model and then checks
        // the table through a worker.
        TestSupport.idleUntil(() -> activity.getTokenViewModel().getLastToken() == null);
        assertNull(TestSupport.onWorker(() -> TestSupport.db().tokenDao().getLast()));
    }

    @Test
    public void ownMenusStayAndNoMenuWithoutToken() throws Exception {
        Activity signedOut = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // With no stored token the shared menu is empty.
        assertEquals(0, menu(signedOut).size());

        signedIn();
        Menu own = menu(Robolectric.buildActivity(ViewEntryActivity.class).setup().get());
        assertNotNull(own.findItem(R.id.action_refresh));
        assertNotNull(own.findItem(R.id.action_delete));
        // ViewEntryActivity shows its own refresh and delete items and none of the shared screen
        // items.
        assertNull(own.findItem(R.id.menu_entries));
    }
}
