/*
 * Tests opening a sent entry from the entry list and refreshing it against the local server. setUp
 * stores species 2 so the view can show its Russian name. store inserts an Entry into Room with
 * its server id already set, and tapping the list's row then opens ViewEntryActivity. The refresh
 * test posts the same entry over HTTP, edits the server's JSON file as another client would, and
 * follows the changed fields through the toast and the activity result into the stored row.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieBuilder;
import com.app.rusmammals.entities.enums.DataSource;
import com.app.rusmammals.entities.enums.DeterminationMethod;
import com.app.rusmammals.viewmodels.SpecieViewModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 12: viewing a sent entry with its photos, refreshing it from the server. */
@RunWith(RobolectricTestRunner.class)
public class ViewEntryActivityTest {
    /**
     * Besides serving requests, the rule exposes standIn.data, which the refresh test uses to
     * reach the server's entry files on disk.
     */
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Species 2 must exist locally so the view can resolve the entry's species id to "Бурый
        // медведь".
        new SpecieViewModel(RuntimeEnvironment.getApplication())
                .insert(SpecieBuilder.aSpecie().withId(2L).withRuName("Бурый медведь").withLatName("Ursus arctos").build());
    }

    /**
     * Builds an Entry with fixed field values, sets its server id and returns the local row id
     * that Room assigns. photos is a semicolon-joined list of file paths, or null for none.
     */
    private static long store(long serverId, String photos) throws Exception {
        Entry e = new Entry(55.75, 37.61, 100, true, 2, "Следы", photos, null, DataSource.PHOTO,
                DeterminationMethod.LIFE_TRACE, null, new LocalDate(2024, 5, 1), "Опушка", "Иван", 2L, null);
        // setId stores the server id, which is separate from the local key returned by insert; the
        // refresh test checks both.
        e.setId(serverId);
        return TestSupport.onWorker(() -> TestSupport.db().entryDao().insert(e));
    }

    /** Taps the list's only row, as the user opens a sent entry. */
    private static Intent tapOnlyRow(EntryListActivity list) throws Exception {
        // The RecyclerView is looked up in the fragment's view because the list layout also holds
        // a second, idle copy of it.
        RecyclerView recycler = TestSupport.fragmentView(list).findViewById(R.id.entries_list);
        return TestSupport.tapOnlyRow(list, recycler, ViewEntryActivity.class);
    }

    @Test
    public void sentEntryIsShownWithItsPhotos() throws Exception {
        // Two real JPEG files joined by a semicolon must produce exactly two picture views.
        store(42, TestSupport.jpeg("a.jpg", Color.TRANSPARENT).getPath() + ";"
                + TestSupport.jpeg("b.jpg", Color.TRANSPARENT).getPath());
        EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class).setup().get();
        ViewEntryActivity view = Robolectric.buildActivity(ViewEntryActivity.class, tapOnlyRow(list)).setup().get();

        assertEquals("42", TestSupport.text(view, R.id.view_entry_id));
        assertEquals("Бурый медведь", TestSupport.text(view, R.id.view_entry_specie_name));
        assertEquals("55.75", TestSupport.text(view, R.id.view_entry_latitude));
        // Accuracy 100 is shown with a metre suffix, and the date is shown day first, separated by
        // dots.
        assertEquals("100 м", TestSupport.text(view, R.id.view_entry_accuracy));
        assertEquals("01.05.2024", TestSupport.text(view, R.id.view_entry_date));
        assertEquals("Иван", TestSupport.text(view, R.id.view_entry_author));
        // The LIFE_TRACE determination method is shown by its Russian label, not the enum name.
        assertEquals("Следы жизнедеятельности", TestSupport.text(view, R.id.view_entry_method));
        assertEquals(2, ((ViewGroup) view.findViewById(R.id.view_entry_pictures)).getChildCount());
    }

    @Test
    public void refreshSaysNoChangesThenBringsTheServersEditsIntoTheRow() throws Exception {
        String token = TestSupport.signIn();
        // The entry is posted first so the server writes entries/<id>.json. Source and method are
        // sent as numeric ids in string form.
        String answer = TestSupport.http("POST", "api/v1/data/", "{\"species_id\":\"2\",\"latitude\":\"55.75\","
                + "\"longitude\":\"37.61\",\"date_of_observation\":\"2024-05-01\",\"description_place\":\"Опушка\","
                + "\"author\":\"Иван\",\"comment\":\"Следы\",\"data_source_id\":\"2\",\"determination_method_id\":\"5\"}", token);
        long id = JsonParser.parseString(answer).getAsJsonObject().get("id").getAsLong();
        // The local copy gets the server's id and no photos. localId is kept to prove later that
        // the refresh updated this row rather than adding one.
        long localId = store(id, null);
        EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class).setup().get();
        Intent started = tapOnlyRow(list);
        ViewEntryActivity view = Robolectric.buildActivity(ViewEntryActivity.class, started).setup().get();

        // The server and Room hold the same data here, so the toast reports no changes and the
        // view stays open.
        shadowOf(view).clickMenuItem(R.id.action_refresh);
        TestSupport.idleUntil(() -> "Нет изменений.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(view.isFinishing());

        // Another client edits the entry on the server.
        File stored = new File(standIn.data, "entries/" + id + ".json");
        // The server's GET returns this file's text unchanged, so editing it changes what the next
        // refresh receives.
        JsonObject json = JsonParser.parseString(Files.readString(stored.toPath())).getAsJsonObject();
        json.addProperty("comment", "Помёт");
        json.addProperty("latitude", "55.8");
        Files.writeString(stored.toPath(), json.toString(), StandardCharsets.UTF_8);

        // Now the view finishes with RESULT_OK. Its toast lists each changed field after the
        // heading, latitude before comment, each line ending with a newline.
        shadowOf(view).clickMenuItem(R.id.action_refresh);
        TestSupport.idleUntil(() -> view.isFinishing() && ShadowToast.getTextOfLatestToast().startsWith("Пост обновлен."));
        assertEquals("Пост обновлен.\nИзменена широта.\nИзменен комментарий.\n", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

        // The list takes the result and writes the server's values into Room off the main thread,
        // so the test waits until the new comment is stored.
        TestSupport.returnResult(view, list, started);
        TestSupport.idleUntil(() -> "Помёт".equals(TestSupport.entries().get(0).getComment()));
        Entry row = TestSupport.entries().get(0);
        // Still one row, with the same local id and the same server id: the refresh replaced the
        // fields in place.
        assertEquals(1, TestSupport.entries().size());
        assertEquals(Long.valueOf(localId), row.getLocalId());
        assertEquals(55.8, row.getLatitude(), 1e-9);
        assertEquals(Long.valueOf(id), row.getId());
    }
}
