package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.rusmammals.entities.MyObject;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: my objects - the list, the object editor with its icon, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class MyObjectsTest {
    private MyObjectsListActivity list;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        list = Robolectric.buildActivity(MyObjectsListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list fragment's own view (the activity's layout holds a second, idle copy of it). */
    private View fragmentView(int id) {
        return list.getSupportFragmentManager().findFragmentById(R.id.activity_content).getView().findViewById(id);
    }

    private RecyclerView rows() {
        return (RecyclerView) fragmentView(R.id.my_objects_list);
    }

    private static List<MyObject> stored() throws Exception {
        return TestSupport.onWorker(() -> TestSupport.db().myObjectDao().getAllSync());
    }

    private static AddEditMyObjectActivity editor(Intent started) {
        AddEditMyObjectActivity editor = Robolectric.buildActivity(AddEditMyObjectActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the editor's result back to the list, as the system does when the editor finishes. */
    private void finishInto(Intent started, Activity editor) {
        shadowOf(list).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static void waitForDescription(String description) throws Exception {
        TestSupport.idleUntil(() -> {
            try {
                return description.equals(stored().get(0).getDescription());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Taps the only row and opens the editor it starts. */
    private Intent tapRow() throws Exception {
        TestSupport.idleUntil(() -> rows().getChildCount() == 1);
        rows().getChildAt(0).performClick();
        Intent started = TestSupport.nextStarted(list);
        assertEquals(AddEditMyObjectActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void addWithIconThenEditKeepsIdAndDeleteRemovesIt() throws Exception {
        fragmentView(R.id.fab_my_object).performClick();
        Intent started = TestSupport.nextStarted(list);
        AddEditMyObjectActivity add = editor(started);
        Spinner icons = add.findViewById(R.id.icons_spinner);
        assertEquals(add.getIcons().size(), icons.getCount());
        icons.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.my_object_description)).setText("Родник");
        ((EditText) add.findViewById(R.id.add_my_object_latitude)).setText("55,75");
        ((EditText) add.findViewById(R.id.add_my_object_longitude)).setText("37.62");
        clickText(add, "Сохранить");
        finishInto(started, add);

        TestSupport.idleUntil(() -> rows().getChildCount() == 1);
        MyObject added = stored().get(0);
        assertEquals("Родник", added.getDescription());
        assertEquals(55.75, added.getLatitude(), 1e-9);
        assertEquals(37.62, added.getLongitude(), 1e-9);
        assertEquals(add.getIcons().get(1).getIcon(), (int) added.getIcon());
        assertEquals("Родник", ((TextView) rows().getChildAt(0).findViewById(R.id.description_obj)).getText().toString());

        // Editing: the form and the icon come from the row; the saved object keeps its id.
        started = tapRow();
        AddEditMyObjectActivity edit = editor(started);
        assertEquals("Родник", text(edit, R.id.my_object_description));
        assertEquals("55.75", text(edit, R.id.add_my_object_latitude));
        assertEquals(edit.getIconPosition(added.getIcon()), ((Spinner) edit.findViewById(R.id.icons_spinner)).getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.my_object_description)).setText("Родник у дороги");
        clickText(edit, "Сохранить");
        finishInto(started, edit);
        waitForDescription("Родник у дороги");
        List<MyObject> all = stored();
        assertEquals(1, all.size());
        assertEquals(added.getId(), all.get(0).getId());
        assertEquals(added.getIcon(), all.get(0).getIcon());

        // Deleting from the editor's menu, confirmed: result 7 removes the row.
        started = tapRow();
        AddEditMyObjectActivity delete = editor(started);
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, shadowOf(delete).getResultCode());
        finishInto(started, delete);
        TestSupport.idleUntil(() -> rows().getChildCount() == 0);
        assertEquals(0, stored().size());
    }

    @Test
    public void editorKeepsTimeAndEmptyCoordinatesAndCancelChangesNothing() throws Exception {
        MyObject old = new MyObject();
        old.setDescription("Кормушка");
        old.setIcon(R.drawable.ic_m_star_24dp);
        old.setCreated(new LocalDateTime(2020, 5, 1, 10, 30));
        TestSupport.onWorker(() -> TestSupport.db().myObjectDao().insert(old));

        // Back without saving: no extras come back and nothing changes.
        Intent started = tapRow();
        shadowOf(list).receiveResult(started, Activity.RESULT_CANCELED, null);

        started = tapRow();
        AddEditMyObjectActivity edit = editor(started);
        assertEquals("", text(edit, R.id.add_my_object_latitude));
        assertEquals("10:30 01.05.2020", text(edit, R.id.add_my_object_date));
        ((EditText) edit.findViewById(R.id.my_object_description)).setText("Кормушка у тропы");
        clickText(edit, "Сохранить");
        finishInto(started, edit);
        waitForDescription("Кормушка у тропы");
        MyObject saved = stored().get(0);
        assertEquals(1, stored().size());
        assertEquals(new LocalDateTime(2020, 5, 1, 10, 30), saved.getCreated());
        assertNull(saved.getLatitude());
        assertNull(saved.getLongitude());
        assertEquals(R.drawable.ic_m_star_24dp, (int) saved.getIcon());
        assertNotNull(saved.getId());
    }
}
