/*
 * Tests the Room DAOs directly on TestSupport.db() and the Parcelable round trips of the entities
 * the screens pass around. DAO calls run through TestSupport.onWorker, off the main thread, while
 * LiveData is observed forever and waited for with idleUntil. Comparison goes by reflection over
 * every non-static declared field, so a field added to Entry, Specie, SpecieEntry or MyObject is
 * checked by the join and parcel tests without changes here.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.lifecycle.LiveData;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.MyObject;
import com.app.rusmammals.entities.Specie;
import com.app.rusmammals.entities.SpecieEntry;
import com.app.rusmammals.entities.Token;
import com.app.rusmammals.entities.enums.CharacterData;
import com.app.rusmammals.entities.enums.DataSource;
import com.app.rusmammals.entities.enums.DeterminationMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 5-9, 11, 12, 16: the DAO rules and the Parcelable round trips that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * A fully set Specie; the id is passed again, as a short, in the sixteenth position.
     */
    private static Specie specie(long id, String ru, String lat) {
        return new Specie(id, ru, lat, "Хищные", "Куньи", "Martes", true, "Описание", false, "nomen",
                "epid", "agri", "LC", (short) 1758, "Linnaeus", (short) id, true);
    }

    /**
     * An Entry with no server id and a null created time; only author, place and species id vary
     * across tests.
     */
    private static Entry entry(String author, String place, long specieId) {
        return new Entry(55.5, 37.25, 10, false, 3, "комментарий", "/a.jpg;/b.jpg", "/s.3gp", DataSource.PHOTO,
                DeterminationMethod.PAW_TRACK, CharacterData.NEST_OCCUPIED, new LocalDate(2023, 6, 7), place, author,
                specieId, null);
    }

    /** What getAll gives for entry(...) of species 7 with server id 42. */
    private static SpecieEntry joined() {
        // Values of entry("Иванов", "Опушка", 7) joined with specie(7, ...), with server id 42 and
        // local id 1 because it is the first row inserted.
        return new SpecieEntry(42L, 1L, 55.5, 37.25, 10, false, 3, "комментарий", "/a.jpg;/b.jpg", "/s.3gp",
                DataSource.PHOTO, DeterminationMethod.PAW_TRACK, CharacterData.NEST_OCCUPIED, new LocalDate(2023, 6, 7),
                "Опушка", "Иванов", 7L, "Соболь", "Martes zibellina", "Хищные", "Куньи", "Martes", true, "Описание", false,
                "nomen", "epid", "agri", "LC", (short) 1758, "Linnaeus");
    }

    /**
     * All inserts run in one worker task, in argument order, so local ids follow that order.
     */
    private static void insertEntries(Entry... entries) throws Exception {
        TestSupport.onWorker(() -> {
            for (Entry e : entries) TestSupport.db().entryDao().insert(e);
            return null;
        });
    }

    @Test
    public void entriesJoinTheirSpeciesAndOrphansStayOut() throws Exception {
        TestSupport.onWorker(() -> TestSupport.db().specieDao().insert(specie(7, "Соболь", "Martes zibellina")));
        Entry sent = entry("Иванов", "Опушка", 7);
        sent.setId(42L);
        // The second entry points at species 99, which is never stored, so the join must drop it.
        insertEntries(sent, entry("Петров", "Луг", 99));

        // Room's LiveData only queries while observed, so an observer is attached and the test
        // waits for its first value.
        LiveData<List<SpecieEntry>> live = TestSupport.db().entryDao().getAll();
        AtomicReference<List<SpecieEntry>> seen = new AtomicReference<>();
        live.observeForever(seen::set);
        TestSupport.idleUntil(() -> seen.get() != null);

        // The entry's author comes as creator, the species' author as author.
        assertEquals(1, seen.get().size());
        assertSameFields(joined(), seen.get().get(0));
    }

    @Test
    public void speciesByNameReplaceAllAndNewestToken() throws Exception {
        // findByName matches either the Russian or the Latin name and gives null when neither
        // does; replaceAll keeps only the new list, so species 1 is gone.
        TestSupport.onWorker(() -> {
            TestSupport.db().specieDao().insertAll(Arrays.asList(specie(1, "Соболь", "Martes zibellina"), specie(2, "Лось", "Alces alces")));
            assertEquals(Long.valueOf(2), TestSupport.db().specieDao().findByName("Лось"));
            assertEquals(Long.valueOf(1), TestSupport.db().specieDao().findByName("Martes zibellina"));
            assertNull(TestSupport.db().specieDao().findByName("Единорог"));

            TestSupport.db().specieDao().replaceAll(Arrays.asList(specie(3, "Волк", "Canis lupus")));
            assertEquals(Arrays.asList("Волк"), TestSupport.db().specieDao().getAllRuNames());
            assertNull(TestSupport.db().specieDao().findById(1L));

            // The token inserted later is the one getLast returns.
            TestSupport.db().tokenDao().insert(new Token("old"));
            TestSupport.db().tokenDao().insert(new Token("new"));
            assertEquals("new", TestSupport.db().tokenDao().getLast().getToken());
            return null;
        });
    }

    @Test
    public void authorsAndPlacesHaveNoBlanksOrRepeats() throws Exception {
        // Null, empty and whitespace-only values are dropped and the duplicate pair merged,
        // leaving two authors and two places; order is not checked, hence the sets.
        insertEntries(entry(null, null, 1), entry("", "", 1), entry("  ", " ", 1),
                entry("Иванов", "Опушка", 1), entry("Иванов", "Опушка", 1), entry("Петров", "Луг", 1));
        List<String> authors = TestSupport.onWorker(() -> TestSupport.db().entryDao().getAuthors());
        List<String> places = TestSupport.onWorker(() -> TestSupport.db().entryDao().getPlaceDescriptions());
        assertEquals(2, authors.size());
        assertEquals(new HashSet<>(Arrays.asList("Иванов", "Петров")), new HashSet<>(authors));
        assertEquals(2, places.size());
        assertEquals(new HashSet<>(Arrays.asList("Опушка", "Луг")), new HashSet<>(places));
    }

    /**
     * The parcel is rewound to position 0 before reading, since createFromParcel reads from the
     * current position, and recycled only after the comparison.
     */
    private static <T extends Parcelable> void assertRoundTrip(T value, Parcelable.Creator<T> creator) throws Exception {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertSameFields(value, creator.createFromParcel(parcel));
        parcel.recycle();
    }

    /**
     * Reads expected's own declared fields, not inherited ones, and the same Field on actual, so
     * actual must be of that class; the message names the class and field that differ.
     */
    private static void assertSameFields(Object expected, Object actual) throws Exception {
        for (Field f : expected.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            assertEquals(expected.getClass().getSimpleName() + "." + f.getName(), f.get(expected), f.get(actual));
        }
    }

    @Test
    public void parcelsKeepEveryFieldNullsIncluded() throws Exception {
        // Each type is checked fully set and again with nulls everywhere, so both branches of each
        // field's parcel code run.
        Entry entry = entry("Иванов", "Опушка", 7);
        entry.setId(42L);
        entry.setLocalId(5L);
        entry.setCreated(new LocalDateTime(2023, 6, 7, 8, 9, 10));
        assertRoundTrip(entry, Entry.CREATOR);
        assertRoundTrip(new Entry(), Entry.CREATOR);

        assertRoundTrip(specie(7, "Соболь", "Martes zibellina"), Specie.CREATOR);
        assertRoundTrip(new Specie(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null), Specie.CREATOR);

        assertRoundTrip(joined(), SpecieEntry.CREATOR);
        assertRoundTrip(new SpecieEntry(null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null), SpecieEntry.CREATOR);

        MyObject object = new MyObject();
        object.setId(3L);
        object.setLatitude(55.5);
        object.setLongitude(37.25);
        object.setIcon(R.drawable.ic_m_star_24dp);
        object.setDescription("Нора");
        object.setCreated(new LocalDateTime(2020, 5, 1, 10, 30, 15));
        object.setGeometry("POINT(37.25 55.5)");
        object.setPhotos("/p.jpg");
        assertRoundTrip(object, MyObject.CREATOR);
        assertRoundTrip(new MyObject(), MyObject.CREATOR);
    }
}
