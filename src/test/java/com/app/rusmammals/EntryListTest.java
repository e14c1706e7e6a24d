package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieBuilder;
import com.app.rusmammals.entities.enums.DataSource;
import com.app.rusmammals.entities.enums.DeterminationMethod;
import com.app.rusmammals.viewmodels.SpecieViewModel;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-9: the entry list, a new entry from its fab, editing an unsent entry, deleting from both screens. */
@RunWith(RobolectricTestRunner.class)
public class EntryListTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        SpecieViewModel species = new SpecieViewModel(RuntimeEnvironment.getApplication());
        species.insert(SpecieBuilder.aSpecie().withId(2L).withRuName("Бурый медведь").withLatName("Ursus arctos").build());
        species.insert(SpecieBuilder.aSpecie().withId(3L).withRuName("Волк").withLatName("Canis lupus").build());
    }

    private static long store(String place, long specieId, boolean sent) throws Exception {
        Entry e = new Entry(55.75, 37.61, 100, sent, 2, "Следы", null, null, DataSource.PHOTO,
                DeterminationMethod.MORPHOLOGY, null, new LocalDate(2024, 5, 1), place, "Иван", specieId, null);
        if (sent) e.setId(42L);
        return TestSupport.onWorker(() -> TestSupport.db().entryDao().insert(e));
    }

    private static List<Entry> rows() {
        try {
            return TestSupport.onWorker(() -> TestSupport.db().entryDao().getAllSync());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static EntryListActivity list() {
        return Robolectric.buildActivity(EntryListActivity.class).setup().get();
    }

    private static View fragmentView(EntryListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_content).requireView();
    }

    /** The laid-out row whose place is the given one. */
    private static View row(EntryListActivity activity, String place) throws Exception {
        RecyclerView recycler = fragmentView(activity).findViewById(R.id.entries_list);
        View[] found = new View[1];
        TestSupport.idleUntil(() -> {
            for (int i = 0; i < recycler.getChildCount(); i++)
                if (place.equals(text(recycler.getChildAt(i), R.id.entry_place))) found[0] = recycler.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    private static Intent tap(EntryListActivity activity, String place) throws Exception {
        row(activity, place).performClick();
        return TestSupport.nextStarted(activity);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static View button(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static AddEditEntryActivity editor(Intent started) {
        assertEquals(AddEditEntryActivity.class.getName(), started.getComponent().getClassName());
        AddEditEntryActivity editor = Robolectric.buildActivity(AddEditEntryActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the spinners report their selections once laid out
        return editor;
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the finished screen's result to the list, as the system does. */
    private static void back(Activity from, EntryListActivity list, Intent started) {
        shadowOf(list).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void listShowsSpeciesNamesDateAndSentMarker() throws Exception {
        store("Опушка", 2, false);
        store("Болото", 3, true);
        EntryListActivity activity = list();

        View unsent = row(activity, "Опушка"), sent = row(activity, "Болото");
        assertEquals("Бурый медведь", text(unsent, R.id.specie_name_ru));
        assertEquals("Ursus arctos", text(unsent, R.id.specie_name_lat));
        assertEquals("01.05.2024", text(unsent, R.id.entry_date));
        assertEquals("Волк", text(sent, R.id.specie_name_ru));
        assertEquals(View.GONE, unsent.findViewById(R.id.entry_is_loaded).getVisibility());
        assertEquals(View.VISIBLE, sent.findViewById(R.id.entry_is_loaded).getVisibility());
    }

    @Test
    public void newEntryFromFabIsSavedAndListed() throws Exception {
        EntryListActivity activity = list();
        fragmentView(activity).findViewById(R.id.fab).performClick();
        Intent started = TestSupport.nextStarted(activity);
        AddEditEntryActivity editor = editor(started);

        type(editor, R.id.add_entry_specie_name, "Ursus arctos");
        type(editor, R.id.add_entry_longitude, "37,61");
        type(editor, R.id.add_entry_latitude, "55.75");
        type(editor, R.id.add_entry_place_desc, "Опушка");
        type(editor, R.id.add_entry_author, "Иван");
        button(editor, "Сохранить").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        back(editor, activity, started);

        TestSupport.idleUntil(() -> rows().size() == 1);
        Entry e = rows().get(0);
        assertEquals(Long.valueOf(2), e.getSpecieId());
        assertEquals(37.61, e.getLongitude(), 1e-9);
        assertEquals(55.75, e.getLatitude(), 1e-9);
        assertEquals("Иван", e.getAuthor());
        assertEquals(LocalDate.now(), e.getDateOfObservation());
        assertEquals(Integer.valueOf(50), e.getAccuracy());
        assertEquals(Boolean.FALSE, e.getLoaded());
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        assertEquals("Бурый медведь", text(row(activity, "Опушка"), R.id.specie_name_ru));
    }

    @Test
    public void editingAnUnsentEntryUpdatesItsRow() throws Exception {
        long localId = store("Опушка", 2, false);
        EntryListActivity activity = list();
        Intent started = tap(activity, "Опушка");
        AddEditEntryActivity editor = editor(started);

        View form = editor.getWindow().getDecorView();
        assertEquals("Бурый медведь", text(form, R.id.add_entry_specie_name));
        assertEquals("37.61", text(form, R.id.add_entry_longitude));
        assertEquals("01.05.2024", text(form, R.id.add_entry_date));
        type(editor, R.id.add_entry_comment, "Помёт");
        button(editor, "Сохранить").performClick();
        back(editor, activity, started);

        TestSupport.idleUntil(() -> "Помёт".equals(rows().get(0).getComment()));
        assertEquals(1, rows().size());
        Entry e = rows().get(0);
        assertEquals(Long.valueOf(localId), e.getLocalId());
        assertEquals("Иван", e.getAuthor());
        assertEquals(Integer.valueOf(100), e.getAccuracy());
    }

    @Test
    public void deletingFromEditorAndFromViewScreenRemovesTheRows() throws Exception {
        store("Опушка", 2, false);
        long sentId = store("Болото", 3, true);
        EntryListActivity activity = list();

        Intent started = tap(activity, "Опушка");
        AddEditEntryActivity editor = editor(started);
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        confirmDialog();
        assertEquals(7, shadowOf(editor).getResultCode());
        back(editor, activity, started);
        TestSupport.idleUntil(() -> rows().size() == 1);
        assertEquals(Long.valueOf(sentId), rows().get(0).getLocalId());

        // A sent entry opens the view screen; its delete must carry the local id back.
        started = tap(activity, "Болото");
        assertEquals(ViewEntryActivity.class.getName(), started.getComponent().getClassName());
        ViewEntryActivity view = Robolectric.buildActivity(ViewEntryActivity.class, started).setup().get();
        shadowOf(view).clickMenuItem(R.id.action_delete);
        confirmDialog();
        assertEquals(7, shadowOf(view).getResultCode());
        back(view, activity, started);
        TestSupport.idleUntil(() -> rows().isEmpty());
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
    }
}
