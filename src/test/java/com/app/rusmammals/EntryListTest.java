/*
 * Drives EntryListActivity with Robolectric over entries stored straight through the DAO, then
 * builds the Activity each row tap or the fab starts from that very Intent. Results go back to the
 * list with TestSupport.returnResult, and the tests wait until the stored entries or the rows
 * reflect the change. Species 2 and 3 are stored before each test so rows can show joined names;
 * unsent entries open AddEditEntryActivity and sent ones ViewEntryActivity.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-9: the entry list, a new entry from its fab, editing an unsent entry, deleting from both screens. */
@RunWith(RobolectricTestRunner.class)
public class EntryListTest {
    /**
     * A fixed creation time, so an edit can be checked to keep it.
     */
    private static final LocalDateTime CREATED = new LocalDateTime(2024, 5, 1, 9, 30);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        SpecieViewModel species = new SpecieViewModel(RuntimeEnvironment.getApplication());
        species.insert(SpecieBuilder.aSpecie().withId(2L).withRuName("Бурый медведь").withLatName("Ursus arctos").build());
        species.insert(SpecieBuilder.aSpecie().withId(3L).withRuName("Волк").withLatName("Canis lupus").build());
    }

    /**
     * Stores an entry directly and returns its local id; a sent one also gets server id 42 and
     * loaded true, which decides which screen its row opens.
     */
    private static long store(String place, long specieId, boolean sent) throws Exception {
        Entry e = new Entry(55.75, 37.61, 100, sent, 2, "Следы", null, null, DataSource.PHOTO,
                DeterminationMethod.MORPHOLOGY, null, new LocalDate(2024, 5, 1), place, "Иван", specieId, CREATED);
        if (sent) e.setId(42L);
        return TestSupport.onWorker(() -> TestSupport.db().entryDao().insert(e));
    }

    private static EntryListActivity list() {
        return Robolectric.buildActivity(EntryListActivity.class).setup().get();
    }

    /** The laid-out row whose place is the given one. */
    private static View row(EntryListActivity activity, String place) throws Exception {
        RecyclerView recycler = TestSupport.fragmentView(activity).findViewById(R.id.entries_list);
        View[] found = new View[1];
        TestSupport.idleUntil(() -> {
            for (int i = 0; i < recycler.getChildCount(); i++)
                if (place.equals(TestSupport.text(recycler.getChildAt(i), R.id.entry_place))) found[0] = recycler.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The tap must start an Activity; its Intent is returned for building the next screen.
     */
    private static Intent tap(EntryListActivity activity, String place) throws Exception {
        row(activity, place).performClick();
        return TestSupport.nextStarted(activity);
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /**
     * Checks the target is the editor before building it from the same Intent and its extras.
     */
    private static AddEditEntryActivity editor(Intent started) {
        assertEquals(AddEditEntryActivity.class.getName(), started.getComponent().getClassName());
        AddEditEntryActivity editor = Robolectric.buildActivity(AddEditEntryActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the spinners report their selections once laid out
        return editor;
    }

    @Test
    public void listShowsSpeciesNamesDateAndSentMarker() throws Exception {
        store("Опушка", 2, false);
        store("Болото", 3, true);
        EntryListActivity activity = list();

        View unsent = row(activity, "Опушка"), sent = row(activity, "Болото");
        assertEquals("Бурый медведь", TestSupport.text(unsent, R.id.specie_name_ru));
        assertEquals("Ursus arctos", TestSupport.text(unsent, R.id.specie_name_lat));
        assertEquals("01.05.2024", TestSupport.text(unsent, R.id.entry_date));
        assertEquals("Волк", TestSupport.text(sent, R.id.specie_name_ru));
        assertEquals(View.GONE, unsent.findViewById(R.id.entry_is_loaded).getVisibility());
        assertEquals(View.VISIBLE, sent.findViewById(R.id.entry_is_loaded).getVisibility());
    }

    @Test
    public void newEntryFromFabIsSavedAndListed() throws Exception {
        EntryListActivity activity = list();
        TestSupport.touchCentre(activity, TestSupport.fragmentView(activity).findViewById(R.id.fab));
        Intent started = TestSupport.nextStarted(activity);
        AddEditEntryActivity editor = editor(started);

        // A Latin name is accepted and resolves to species 2, and the comma decimal "37,61" reads
        // as 37.61.
        type(editor, R.id.add_entry_specie_name, "Ursus arctos");
        type(editor, R.id.add_entry_longitude, "37,61");
        type(editor, R.id.add_entry_latitude, "55.75");
        type(editor, R.id.add_entry_place_desc, "Опушка");
        type(editor, R.id.add_entry_author, "Иван");
        // Plain save gives today's date, accuracy 50 and loaded false; the test waits for the
        // stored row only after the result reaches the list.
        TestSupport.viewWithText(editor, "Сохранить").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        TestSupport.returnResult(editor, activity, started);

        TestSupport.idleUntil(() -> TestSupport.entries().size() == 1);
        Entry e = TestSupport.entries().get(0);
        assertEquals(Long.valueOf(2), e.getSpecieId());
        assertEquals(37.61, e.getLongitude(), 1e-9);
        assertEquals(55.75, e.getLatitude(), 1e-9);
        assertEquals("Иван", e.getAuthor());
        assertEquals(LocalDate.now(), e.getDateOfObservation());
        assertEquals(Integer.valueOf(50), e.getAccuracy());
        assertEquals(Boolean.FALSE, e.getLoaded());
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        assertEquals("Бурый медведь", TestSupport.text(row(activity, "Опушка"), R.id.specie_name_ru));
    }

    @Test
    public void editingAnUnsentEntryUpdatesItsRow() throws Exception {
        long localId = store("Опушка", 2, false);
        EntryListActivity activity = list();
        Intent started = tap(activity, "Опушка");
        AddEditEntryActivity editor = editor(started);

        assertEquals("Бурый медведь", TestSupport.text(editor, R.id.add_entry_specie_name));
        assertEquals("37.61", TestSupport.text(editor, R.id.add_entry_longitude));
        assertEquals("01.05.2024", TestSupport.text(editor, R.id.add_entry_date));
        type(editor, R.id.add_entry_comment, "Помёт");
        TestSupport.viewWithText(editor, "Сохранить").performClick();
        TestSupport.returnResult(editor, activity, started);

        // The update lands after the result reaches the list, so the test waits for the new
        // comment.
        TestSupport.idleUntil(() -> "Помёт".equals(TestSupport.entries().get(0).getComment()));
        assertEquals(1, TestSupport.entries().size());
        Entry e = TestSupport.entries().get(0);
        assertEquals(Long.valueOf(localId), e.getLocalId());
        assertEquals("Иван", e.getAuthor());
        assertEquals(Integer.valueOf(100), e.getAccuracy());
        assertEquals(CREATED, e.getCreated());
    }

    @Test
    public void deletingFromEditorAndFromViewScreenRemovesTheRows() throws Exception {
        store("Опушка", 2, false);
        long sentId = store("Болото", 3, true);
        EntryListActivity activity = list();

        Intent started = tap(activity, "Опушка");
        AddEditEntryActivity editor = editor(started);
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        TestSupport.confirmDialog();
        assertEquals(7, shadowOf(editor).getResultCode());
        TestSupport.returnResult(editor, activity, started);
        TestSupport.idleUntil(() -> TestSupport.entries().size() == 1);
        // The unsent entry is gone and only the sent one remains.
        assertEquals(Long.valueOf(sentId), TestSupport.entries().get(0).getLocalId());

        // A sent entry opens the view screen; its delete must carry the local id back.
        started = tap(activity, "Болото");
        assertEquals(ViewEntryActivity.class.getName(), started.getComponent().getClassName());
        ViewEntryActivity view = Robolectric.buildActivity(ViewEntryActivity.class, started).setup().get();
        shadowOf(view).clickMenuItem(R.id.action_delete);
        TestSupport.confirmDialog();
        assertEquals(7, shadowOf(view).getResultCode());
        TestSupport.returnResult(view, activity, started);
        // The list is empty once the view screen's delete is handled.
        TestSupport.idleUntil(() -> TestSupport.entries().isEmpty());
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
    }
}
