/*
 * Covers the my-objects list and AddEditMyObjectActivity: adding, editing and deleting, refusing a
 * bad coordinate, a cancelled photo and keeping the created time. Each test starts from
 * TestSupport.reset with a fresh MyObjectsListActivity. Editors are built from the intent the list
 * started, and returnResult hands their result back to the list. The test then idles until the
 * stored objects or the RecyclerView's rows reflect the change, with stored objects read through
 * TestSupport.myObjects.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.app.rusmammals.entities.MyObject;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16: my objects - the list, the object editor with its icon, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class MyObjectsTest {
    private MyObjectsListActivity list;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        list = Robolectric.buildActivity(MyObjectsListActivity.class).setup().get();
        // Idling lets the list load and lay out its rows before any test touches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView rows() {
        // The RecyclerView lives in the list activity's fragment, so it is found through
        // fragmentView and not on the activity itself.
        return TestSupport.fragmentView(list).findViewById(R.id.my_objects_list);
    }

    private static AddEditMyObjectActivity editor(Intent started) {
        AddEditMyObjectActivity editor = Robolectric.buildActivity(AddEditMyObjectActivity.class, started).setup().get();
        // Runs queued main-thread work so the editor has filled its form from the intent before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static void waitForDescription(String description) throws Exception {
        // Only the first stored object is checked, so callers rely on there being exactly one.
        TestSupport.idleUntil(() -> description.equals(TestSupport.myObjects().get(0).getDescription()));
    }

    /** Taps the only row and opens the editor it starts. */
    private Intent tapRow() throws Exception {
        return TestSupport.tapOnlyRow(list, rows(), AddEditMyObjectActivity.class);
    }

    @Test
    public void addWithIconThenEditKeepsIdAndDeleteRemovesIt() throws Exception {
        TestSupport.touchCentre(list, TestSupport.fragmentView(list).findViewById(R.id.fab_my_object));
        Intent started = TestSupport.nextStarted(list);
        AddEditMyObjectActivity add = editor(started);
        Spinner icons = add.findViewById(R.id.icons_spinner);
        assertEquals(add.getIcons().size(), icons.getCount());
        // Position 1 picks an icon other than the first one. The saved object must carry the icon
        // at that same index of getIcons.
        icons.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.my_object_description)).setText("Родник");
        ((EditText) add.findViewById(R.id.add_my_object_latitude)).setText("55,75");
        ((EditText) add.findViewById(R.id.add_my_object_longitude)).setText("37.62");
        TestSupport.viewWithText(add, "Сохранить").performClick();
        TestSupport.returnResult(add, list, started);

        TestSupport.idleUntil(() -> rows().getChildCount() == 1);
        MyObject added = TestSupport.myObjects().get(0);
        assertEquals("Родник", added.getDescription());
        assertEquals(55.75, added.getLatitude(), 1e-9);
        assertEquals(37.62, added.getLongitude(), 1e-9);
        assertEquals(add.getIcons().get(1).getIcon(), (int) added.getIcon());
        assertEquals("Родник", TestSupport.text(rows().getChildAt(0), R.id.description_obj));

        // Editing: the form and the icon come from the row; the saved object keeps its id.
        started = tapRow();
        AddEditMyObjectActivity edit = editor(started);
        assertEquals("Родник", TestSupport.text(edit, R.id.my_object_description));
        // The editor shows the stored latitude with a dot, whatever separator was typed.
        assertEquals("55.75", TestSupport.text(edit, R.id.add_my_object_latitude));
        assertEquals(edit.getIconPosition(added.getIcon()), ((Spinner) edit.findViewById(R.id.icons_spinner)).getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.my_object_description)).setText("Родник у дороги");
        TestSupport.viewWithText(edit, "Сохранить").performClick();
        TestSupport.returnResult(edit, list, started);
        waitForDescription("Родник у дороги");
        List<MyObject> all = TestSupport.myObjects();
        assertEquals(1, all.size());
        // The same id and a single object together show that the edit updated the row instead of
        // inserting a copy.
        assertEquals(added.getId(), all.get(0).getId());
        assertEquals(added.getIcon(), all.get(0).getIcon());

        // Deleting from the editor's menu, confirmed: result 7 removes the row.
        started = tapRow();
        AddEditMyObjectActivity delete = editor(started);
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        TestSupport.confirmDialog();
        assertEquals(7, shadowOf(delete).getResultCode());
        TestSupport.returnResult(delete, list, started);
        TestSupport.idleUntil(() -> rows().getChildCount() == 0);
        assertEquals(0, TestSupport.myObjects().size());
    }

    @Test
    public void editorRefusesAnUnreadableCoordinateDropsACancelledPhotoAndListensOnlyWhileShown() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // TestSupport.listensOnlyWhileShown builds the editor, with location and camera
        // permissions and a camera feature granted, and returns it for the rest of the test.
        AddEditMyObjectActivity add = TestSupport.listensOnlyWhileShown(AddEditMyObjectActivity.class);

        TestSupport.viewWithText(add, "Сфотографировать").performClick();
        // The camera comes back cancelled, and the later save must then carry a null photo list.
        shadowOf(add).receiveResult(TestSupport.nextStarted(add), Activity.RESULT_CANCELED, null);
        ((EditText) add.findViewById(R.id.add_my_object_latitude)).setText("-");
        TestSupport.viewWithText(add, "Сохранить").performClick();
        assertEquals("Неверный формат координат", TestSupport.dialogMessage());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.add_my_object_latitude)).setText("55.75");
        TestSupport.viewWithText(add, "Сохранить").performClick();
        // The saved object comes back in the result intent's my_object extra.
        MyObject saved = shadowOf(add).getResultIntent().getParcelableExtra("my_object");
        assertEquals(55.75, saved.getLatitude(), 1e-9);
        assertNull(saved.getPhotos());
    }

    @Test
    public void editorKeepsTimeAndEmptyCoordinatesAndCancelChangesNothing() throws Exception {
        MyObject old = new MyObject();
        old.setDescription("Кормушка");
        old.setIcon(R.drawable.ic_m_star_24dp);
        old.setCreated(new LocalDateTime(2020, 5, 1, 10, 30));
        // The object is stored with no coordinates and a fixed created time, so the test can check
        // that both survive an edit.
        TestSupport.onWorker(() -> TestSupport.db().myObjectDao().insert(old));

        // Back without saving: no extras come back and nothing changes.
        Intent started = tapRow();
        // The list receives RESULT_CANCELED with no data and must leave storage unchanged, so the
        // next tap still finds the single row.
        shadowOf(list).receiveResult(started, Activity.RESULT_CANCELED, null);

        started = tapRow();
        AddEditMyObjectActivity edit = editor(started);
        // Missing coordinates show as an empty field, and the created time is shown as
        // hours:minutes day.month.year.
        assertEquals("", TestSupport.text(edit, R.id.add_my_object_latitude));
        assertEquals("10:30 01.05.2020", TestSupport.text(edit, R.id.add_my_object_date));
        ((EditText) edit.findViewById(R.id.my_object_description)).setText("Кормушка у тропы");
        TestSupport.viewWithText(edit, "Сохранить").performClick();
        TestSupport.returnResult(edit, list, started);
        waitForDescription("Кормушка у тропы");
        MyObject saved = TestSupport.myObjects().get(0);
        assertEquals(1, TestSupport.myObjects().size());
        assertEquals(new LocalDateTime(2020, 5, 1, 10, 30), saved.getCreated());
        // The coordinates stay null instead of turning into zero. The icon is kept, and the object
        // still has its id after the update.
        assertNull(saved.getLatitude());
        assertNull(saved.getLongitude());
        assertEquals(R.drawable.ic_m_star_24dp, (int) saved.getIcon());
        assertNotNull(saved.getId());
    }
}
