/*
 * Robolectric tests of the entry editor, driven as a user would: gallery picks are answered
 * through the started Intent, the five text fields are filled, and buttons are pressed by their
 * labels. Each test starts from TestSupport.reset with one species, id 2, stored and image reading
 * granted. The StandIn rule's data folder is where the tests look for uploaded photos and posted
 * entries. Sending is asynchronous, so tests wait with TestSupport.idleUntil before checking
 * files, the result Intent, toasts and dialogs; GPSTracker and ViewImageActivity are exercised
 * along the way.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieBuilder;
import com.app.rusmammals.services.GPSTracker;
import com.app.rusmammals.viewmodels.SpecieViewModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 13, 14: sending an entry with photos, gallery photos and their viewer, location into the form. */
@RunWith(RobolectricTestRunner.class)
public class AddEditEntryActivityTest {
    /**
     * The Robolectric application; permissions granted on it apply to every Activity built
     * afterwards in the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        // Reset runs before the species insert so that insert lands in fresh state.
        TestSupport.reset();
        // Species 2 is the only one known, so "Бурый медведь" or "Ursus arctos" resolves to
        // species_id 2 and any other name is refused as unknown.
        new SpecieViewModel(app).insert(SpecieBuilder.aSpecie().withId(2L).withRuName("Бурый медведь").withLatName("Ursus arctos").build());
        // Image reading is granted in every test so gallery picks need no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /**
     * Builds the editor through create, start and resume; the idle lets the spinners settle before
     * fields are filled.
     */
    private static AddEditEntryActivity newEntry() {
        AddEditEntryActivity editor = Robolectric.buildActivity(AddEditEntryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the spinners report their selections once laid out
        return editor;
    }

    /**
     * Clicking the gallery button must start an Intent, which is answered with RESULT_OK and the
     * file's Uri; the editor copies the picture into its files dir, as
     * galleryPhotoIsCopiedShownViewedAndDeleted checks.
     */
    private static void pick(AddEditEntryActivity editor, File file) {
        TestSupport.viewWithText(editor, "Галерея").performClick();
        Intent gallery = TestSupport.nextStarted(editor);
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Values go in order species name, longitude, latitude, place, author; fewer than five throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void fill(Activity a, String... values) {
        int[] ids = {R.id.add_entry_specie_name, R.id.add_entry_longitude, R.id.add_entry_latitude,
                R.id.add_entry_place_desc, R.id.add_entry_author};
        for (int i = 0; i < ids.length; i++) ((TextView) a.findViewById(ids[i])).setText(values[i]);
    }

    /**
     * The Entry the editor put under "entry" in its result Intent; if the editor set no result,
     * getResultIntent gives nothing to read from.
     */
    private static Entry result(Activity a) {
        return shadowOf(a).getResultIntent().getParcelableExtra("entry");
    }

    @Test
    public void sendingUploadsThePhotoAndPostsTheEntryUnderItsUuid() throws Exception {
        // Sending needs a token, so the user is signed in; the tests that only press save skip
        // this.
        TestSupport.signIn();
        AddEditEntryActivity editor = newEntry();
        pick(editor, TestSupport.jpeg("bear.jpg", Color.RED));
        fill(editor, "Бурый медведь", "37.61", "55.75", "Опушка", "Иван");
        TestSupport.viewWithText(editor, "Отправить").performClick();
        // Sending runs off the main thread, so the test waits until the editor finishes itself.
        TestSupport.idleUntil(editor::isFinishing);

        // One send makes one batch folder holding one photo, whose bytes start with the JPEG
        // marker FF D8.
        File[] batches = new File(standIn.data, "photos").listFiles();
        assertEquals(1, batches.length);
        File[] photos = batches[0].listFiles();
        assertEquals(1, photos.length);
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        JsonObject posted = JsonParser.parseString(Files.readString(new File(standIn.data, "entries/1.json").toPath())).getAsJsonObject();
        // The batch folder's name is the uuid the entry was posted with, which ties the photos to
        // the entry.
        assertEquals(batches[0].getName(), posted.get("uuid").getAsString());
        assertEquals("2", posted.get("species_id").getAsString());

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Id 1 comes from the first posted entry's answer, and loaded turns true once the post
        // succeeded.
        assertEquals(Long.valueOf(1), result(editor).getId());
        assertEquals(Boolean.TRUE, result(editor).getLoaded());
        assertEquals("Успешно отправлено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingFieldUnknownSpeciesAndUnreadableNumbersAreRefused() throws Exception {
        TestSupport.signIn();
        AddEditEntryActivity editor = newEntry();
        fill(editor, "Бурый медведь", "37.61", "", "Опушка", "");
        TestSupport.viewWithText(editor, "Отправить").performClick();
        assertEquals("Не выбрана широта", ShadowToast.getTextOfLatestToast());

        fill(editor, "Снежный человек", "37.61", "55.75", "Опушка", "Иван");
        TestSupport.viewWithText(editor, "Отправить").performClick();
        assertEquals("Выбранный вид не найден в базе данных!", TestSupport.dialogMessage());

        fill(editor, "Бурый медведь", "37.6x", "55.75", "Опушка", "Иван");
        TestSupport.viewWithText(editor, "Сохранить").performClick();
        assertEquals("Неверный формат координат, даты или количества", TestSupport.dialogMessage());
        // The editor stays open and no entries folder exists, so none of the three attempts posted
        // anything.
        assertFalse(editor.isFinishing());
        assertFalse(new File(standIn.data, "entries").exists());
    }

    @Test
    public void anUndecodablePhotoLeadsToThePartialUploadDialog() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as Android does: garbage gives no bitmap
        TestSupport.signIn();
        AddEditEntryActivity editor = newEntry();
        pick(editor, TestSupport.jpeg("bear.jpg", Color.RED));
        File broken = new File(TestSupport.tempDir(), "broken.jpg");
        Files.write(broken.toPath(), "not a picture".getBytes());
        // One valid JPEG and one text file are picked, so only one of the two photos can upload.
        pick(editor, broken);
        fill(editor, "Бурый медведь", "37.61", "55.75", "Опушка", "Иван");
        TestSupport.viewWithText(editor, "Отправить").performClick();

        TestSupport.idleUntil(() -> "Частичная загрузка фото".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        assertEquals("Загружено фото: 1 из 2", TestSupport.dialogMessage().split("\n")[0]);
        // Only the good photo was stored, and after a partial upload the entry is not posted.
        assertEquals(1, new File(standIn.data, "photos").listFiles()[0].listFiles().length);
        assertFalse(new File(standIn.data, "entries").exists());
    }

    @Test
    public void aBlankSegmentAndAVanishedFileStillEndInTheUploadReport() throws Exception {
        TestSupport.signIn();
        AddEditEntryActivity editor = newEntry();
        ViewGroup pictures = editor.findViewById(R.id.add_entry_pictures);
        pick(editor, TestSupport.jpeg("bear.jpg", Color.RED));
        pictures.getChildAt(0).performClick();
        Intent viewer = TestSupport.nextStarted(editor);
        // Result code 55 carrying the image path is what the viewer returns on delete, so bear is
        // removed from the list.
        shadowOf(editor).receiveResult(viewer, 55, new Intent().putExtra("image", viewer.getStringExtra("image")));
        pick(editor, TestSupport.jpeg("wolf.jpg", Color.GRAY)); // the list is now ";wolf"
        pick(editor, TestSupport.jpeg("fox.jpg", Color.YELLOW));
        // Opening fox's viewer exposes its copy's path, so the file can be deleted behind the
        // editor's back.
        pictures.getChildAt(1).performClick();
        new File(TestSupport.nextStarted(editor).getStringExtra("image")).delete();
        fill(editor, "Бурый медведь", "37.61", "55.75", "Опушка", "Иван");
        TestSupport.viewWithText(editor, "Отправить").performClick();

        TestSupport.idleUntil(() -> "Частичная загрузка фото".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        // The blank segment is not counted, wolf uploads and the deleted fox fails, so the report
        // reads 1 of 2.
        assertEquals("Загружено фото: 1 из 2", TestSupport.dialogMessage().split("\n")[0]);
    }

    @Test
    public void aCancelledCameraLeavesNoPathBehind() {
        // Camera permission and the camera feature are both set so the button starts
        // ACTION_IMAGE_CAPTURE.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AddEditEntryActivity editor = newEntry();
        TestSupport.viewWithText(editor, "Сфотографировать").performClick();
        Intent camera = TestSupport.nextStarted(editor);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled capture must leave photos null on save, not a path to a file the camera
        // never wrote.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_CANCELED, null);
        TestSupport.viewWithText(editor, "Сохранить").performClick();
        assertNull(result(editor).getPhotos());
    }

    @Test
    public void galleryPhotoIsCopiedShownViewedAndDeleted() throws Exception {
        // No sign-in here, since the test only saves and never sends.
        AddEditEntryActivity editor = newEntry();
        File bear = TestSupport.jpeg("bear.jpg", Color.RED);
        pick(editor, bear);
        pick(editor, TestSupport.jpeg("wolf.jpg", Color.GRAY));
        ViewGroup pictures = editor.findViewById(R.id.add_entry_pictures);
        assertEquals(2, pictures.getChildCount());

        pictures.getChildAt(0).performClick();
        Intent viewer = TestSupport.nextStarted(editor);
        assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
        String copy = viewer.getStringExtra("image");
        // The viewer gets a copy in getFilesDir whose bytes equal the picked source file.
        assertEquals(editor.getFilesDir(), new File(copy).getParentFile());
        assertArrayEquals(Files.readAllBytes(bear.toPath()), Files.readAllBytes(Paths.get(copy)));

        ViewImageActivity image = Robolectric.buildActivity(ViewImageActivity.class, viewer).setup().get();
        assertNotNull(((ImageView) image.findViewById(R.id.action_image)).getDrawable());
        TestSupport.viewWithText(image, "Удалить").performClick();
        // Delete ends the viewer with code 55; passing that back removes one thumbnail and the
        // copy's path from the saved photos.
        assertEquals(55, shadowOf(image).getResultCode());
        TestSupport.returnResult(image, editor, viewer);
        assertEquals(1, pictures.getChildCount());

        TestSupport.viewWithText(editor, "Сохранить").performClick();
        String left = result(editor).getPhotos();
        assertFalse(left.contains(copy));
        assertEquals(1, left.split(";").length);
    }

    @Test
    public void gpsTrackerAndSetLocationUseTheLastFixOnlyWithPermission() {
        GPSTracker tracker = new GPSTracker(app);
        assertNull(tracker.getLocation());
        assertEquals("Нужно разрешение на работу с геоданными", ShadowToast.getTextOfLatestToast());

        // With permission, an enabled GPS provider and a last known fix, getLocation returns that
        // fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(37.617349);
        fix.setLatitude(55.755826);
        fix.setAccuracy(75);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertEquals(55.755826, tracker.getLocation().getLatitude(), 1e-9);
        // One delivered update shows the found toast once the looper runs.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Локация определена", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty()); // one fix, then GPS is let go

        AddEditEntryActivity editor = TestSupport.listensOnlyWhileShown(AddEditEntryActivity.class);
        TestSupport.viewWithText(editor, "Определить местоположение").performClick();
        // The fix's 75 m accuracy selects spinner position 1, saved as accuracy 100; coordinates
        // are kept to four decimals, 37.617349 to 37.6173 and 55.755826 to 55.7558.
        assertEquals(1, ((Spinner) editor.findViewById(R.id.add_entry_accuracy)).getSelectedItemPosition());
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.viewWithText(editor, "Сохранить").performClick();
        assertEquals(37.6173, result(editor).getLongitude(), 1e-9);
        assertEquals(55.7558, result(editor).getLatitude(), 1e-9);
        assertEquals(Integer.valueOf(100), result(editor).getAccuracy());
    }
}
