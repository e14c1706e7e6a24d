/*
 * Drives the species screens under Robolectric against the local HTTP server that the standIn rule
 * starts. Each test begins from TestSupport.reset and a fresh signIn, so Room holds no species but
 * does hold a valid token before any screen opens. The first test accepts the list's prompt, waits
 * for the download and compares Room with the server's species.json. The second follows an editor
 * that finishes with code 13 back to the list, which must prompt again, also through a recreated
 * fragment. The third seeds two species, taps a row and checks the card built from a parcelled
 * intent.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rusmammals.entities.Specie;
import com.app.rusmammals.fragments.EntryListFragment;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Jobs 5 and 18: the species catalogue downloaded into Room, the species list and one species' card. */
@RunWith(RobolectricTestRunner.class)
public class SpeciesTest {
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        // reset must come before signIn. It closes and drops the cached database instance, so
        // signIn's db() call opens this test's database and the token is stored there.
        TestSupport.reset();
        TestSupport.signIn();
    }

    /**
     * Fails unless the newest dialog is showing and its message is the download-species text. It
     * returns that dialog so the caller can press one of its buttons.
     */
    private static AlertDialog askedToUpdate() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(R.string.download_species_before), TestSupport.dialogMessage());
        return dialog;
    }

    @Test
    public void emptyCatalogueIsAskedForAndDownloadedIntoRoom() throws Exception {
        Robolectric.buildActivity(EntryListActivity.class).setup();
        // The positive button starts the download. Both the fetch and the Room insert finish off
        // the main thread, so the main looper has to keep running until the success toast appears.
        askedToUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> "Список видов обновлён".equals(ShadowToast.getTextOfLatestToast()));

        // The expected count is the length of the same file the server serves, so the check holds
        // whatever species that file lists.
        int served = JsonParser.parseString(Files.readString(Paths.get("stubs/server/species.json"))).getAsJsonArray().size();
        assertEquals(served, (int) TestSupport.onWorker(() -> TestSupport.db().specieDao().getAllRuNames().size()));
        // Id 2 must come back with every text column filled. Id 1 must keep a null squad, not an
        // empty string.
        Specie bear = TestSupport.onWorker(() -> TestSupport.db().specieDao().findById(2L));
        assertEquals(Arrays.asList("Бурый медведь", "Ursus arctos", "Хищные", "Медвежьи", "Медведи"),
                Arrays.asList(bear.getRuName(), bear.getLatName(), bear.getSquad(), bear.getFamily(), bear.getGenus()));
        assertEquals(Short.valueOf((short) 1758), bear.getDescYear());
        Specie who = TestSupport.onWorker(() -> TestSupport.db().specieDao().findById(1L));
        assertEquals("Кто это?", who.getRuName());
        assertNull(who.getSquad());

        // Once stored, the list no longer asks unless sign-in asks for an update.
        ShadowDialog.reset();
        // ShadowDialog.reset cleared the latest dialog, so null here means this second list opened
        // no prompt at all.
        Robolectric.buildActivity(EntryListActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // The catalogue is stored now, yet with EXTRA_NEED_UPDATE_SPECIES set to true the list
        // must still prompt.
        Robolectric.buildActivity(EntryListActivity.class,
                new Intent().putExtra("com.app.rusmammals.EXTRA_NEED_UPDATE_SPECIES", true)).setup();
        askedToUpdate();
    }

    @Test
    public void editorWithoutSpeciesReturns13AndTheListAsksForTheCatalogue() throws Exception {
        // Nothing is downloaded in this test, so the species table stays empty and the list
        // prompts as soon as it is set up.
        EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class).setup().get();
        AlertDialog first = askedToUpdate();
        // Declining leaves the catalogue empty, which is the state in which the editor refuses to
        // open.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // AlertDialog posts its button clicks

        // The fragment's own fab (the list layout is also the activity's, with a fab of its own).
        TestSupport.fragmentView(list).findViewById(R.id.fab).performClick();
        // The fab starts the editor for a result. The recorded intent is used twice below: to
        // build the editor and to route its result back to the list.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(AddEditEntryActivity.class.getName(), started.intent.getComponent().getClassName());

        AddEditEntryActivity editor = Robolectric.buildActivity(AddEditEntryActivity.class, started.intent).setup().get();
        // With no species stored, the editor finishes during setup with result code 13 instead of
        // showing its form.
        assertTrue(editor.isFinishing());
        assertEquals(13, shadowOf(editor).getResultCode());

        // Returning code 13 makes the list show a new prompt. assertNotSame proves it is not the
        // first, dismissed dialog.
        TestSupport.returnResult(editor, list, started.intent);
        AlertDialog second = askedToUpdate();
        assertNotSame(first, second);

        // A list fragment that the system recreated (no-argument constructor) asks its host the same way.
        EntryListFragment recreated = new EntryListFragment();
        // commitNow attaches the fragment synchronously, so it already has its host when
        // onActivityResult is called directly with code 13.
        list.getSupportFragmentManager().beginTransaction().replace(R.id.activity_content, recreated).commitNow();
        recreated.onActivityResult(1, 13, shadowOf(editor).getResultIntent());
        assertNotSame(second, askedToUpdate());
    }

    @Test
    public void speciesListOpensTheCardOfTheTappedSpecies() throws Exception {
        // Insertion order is id 3, then id 1, but the checks below expect id 1 in row 0. Row order
        // is therefore not insertion order.
        TestSupport.onWorker(() -> {
            TestSupport.db().specieDao().insertAll(Arrays.asList(
                    new Specie(3L, "Волк", "Canis lupus", "Хищные", "Псовые", "Волки", true, "Стайный хищник", false,
                            "Canis lupus Linnaeus, 1758", "бешенство", "нападает на скот", "", (short) 1758, "Linnaeus", (short) 2, true),
                    new Specie(1L, "Кто это?", "Species indeterminata", null, null, null, false, "Вид не определён", false,
                            "", "", "", "", (short) 0, "", (short) 0, false)));
            return null;
        });
        SpeciesListActivity activity = Robolectric.buildActivity(SpeciesListActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.species_list);
        // Rows appear only after Room's query returns on a background thread, so the test waits
        // for both children before reading them.
        TestSupport.idleUntil(() -> rows.getChildCount() == 2);
        assertEquals("Кто это?", TestSupport.text(rows.getChildAt(0), R.id.specie_name_ru));
        assertEquals("Canis lupus", TestSupport.text(rows.getChildAt(1), R.id.specie_name_lat));

        rows.getChildAt(1).performClick();
        Intent started = TestSupport.nextStarted(activity);
        assertEquals(SpecieItemActivity.class.getName(), started.getComponent().getClassName());
        // Between activities the system parcels the intent, and the Specie with it.
        Parcel parcel = Parcel.obtain();
        // Writing the intent into a Parcel and reading it back proves the Specie extra survives
        // parcelling. Building the card from started directly would skip that step.
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        SpecieItemActivity card = Robolectric.buildActivity(SpecieItemActivity.class, delivered).setup().get();
        assertEquals("Волк", TestSupport.text(card, R.id.specie_item_ru_name));
        // The Latin-name view shows the nomenclature string passed to the constructor, not
        // getLatName's plain value.
        assertEquals("Canis lupus Linnaeus, 1758", TestSupport.text(card, R.id.specie_item_lat_name));
        // Squad, family and genus take one labelled line each, and the last line also ends with a
        // newline.
        assertEquals("Отряд: Хищные\nСемейство: Псовые\nРод: Волки\n", TestSupport.text(card, R.id.specie_item_taxa));
        assertEquals("Стайный хищник", TestSupport.text(card, R.id.specie_item_description));
        // The booleans are rendered as да or нет, and every status line, the last included, ends
        // with a newline.
        assertEquals("Чужеродный вид: нет\nСетка EMMA: да\nЭпидемиологическое значение: бешенство\n"
                + "Хозяйственное значение: нападает на скот\nНоменклатура: Canis lupus Linnaeus, 1758\n",
                TestSupport.text(card, R.id.specie_item_statuses));
    }
}
