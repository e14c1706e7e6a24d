/*
 * Lets the user create or edit one observation record. A form with species, place, coordinates,
 * date, counts, spinner choices and photos is copied into the entry field by initEntry, and the
 * record is then either returned to the calling activity or sent to a server. To send it, each
 * photo is first uploaded in its own request under a shared group uuid. handlePhotoUploadResults
 * weighs the outcomes, and postEntry then posts the record and returns it with its server id. Each
 * path that returns the entry goes through update, which puts it in the result intent and
 * finishes. Location updates are registered in onResume and removed in onPause, and camera or
 * gallery results are folded into a semicolon-separated path list.
 */
package com.app.rusmammals;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;

import com.app.rusmammals.dtos.EntryDTO;
import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieEntry;
import com.app.rusmammals.entities.enums.CharacterData;
import com.app.rusmammals.entities.enums.DataSource;
import com.app.rusmammals.entities.enums.DeterminationMethod;
import com.app.rusmammals.services.GPSTracker;
import com.app.rusmammals.services.InternetClient;
import com.app.rusmammals.viewmodels.EntryViewModel;
import com.app.rusmammals.viewmodels.SpecieViewModel;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds one Entry for the whole screen. The spinner listeners write into it as selections change,
 * and initEntry copies the text fields into it just before any action uses it.
 */
public class AddEditEntryActivity extends BaseActivity {
    /**
     * Format of the observation date sent to the server; the form itself shows and parses
     * dd.MM.yyyy.
     */
    private static final String DATE_PATTERN_DTO = "yyyy-MM-dd";
    /**
     * Placeholder species name shown in an empty form. initEntry looks up its id by this same text
     * when the field is empty or left unchanged.
     */
    private static final String WHO_IS_IT = "Кто это?";
    /**
     * Labels in the order the accuracy listener maps to 50, 100, 500, 1000 and 1500 metres;
     * setLocation and initSpinners select by these indexes.
     */
    private static final String[] ACCURACY_ARRAY = {"50 м", "100 м", "500 м", "1000 м", "1500 м"};
    /**
     * Used only to log the outgoing record as JSON.
     */
    private static final Gson gson = new Gson();

    /**
     * The record being filled. Its photos value is a semicolon-joined list of local file paths
     * that the photo code splits, appends to and rewrites.
     */
    private Entry entry;
    private EntryViewModel entryViewModel;
    private GPSTracker gpsTracker;
    private LocationManager locationManager;
    private SpecieViewModel specieViewModel;
    /**
     * Only logs each location reading. onResume registers it so both providers stay active, and
     * setLocation later reads their results through getLastKnownLocation.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.d("GPS", location.getLatitude() + " " + location.getLongitude());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
    };

    /**
     * initFields runs before the species check, so the form is built even when the activity then
     * closes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_entry);
        setTitle("");

        setCurrentActivity(this);
        // This instance serves the name and id lookups in initEntry and initValues; the separate
        // instance from ViewModelProvider below is used only for the empty check.
        specieViewModel = new SpecieViewModel(getApplication());
        entryViewModel = new EntryViewModel(getApplication());

        // A fresh Entry even when editing; update later copies the localId and creation time from
        // the intent so the caller can match the record.
        entry = new Entry();
        initFields();

        // When no species names are stored, the activity finishes at once through update with
        // result code 13.
        SpecieViewModel model = new ViewModelProvider(this).get(SpecieViewModel.class);
        if (model.getAllNames().size() == 0) {
            update(13);
        }

        // Request code 3 has no branch in onRequestPermissionsResult. onResume checks the grant
        // itself and only then registers for location updates.
        ActivityCompat.requestPermissions(AddEditEntryActivity.this, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION
        }, 3);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Either fine or coarse permission is enough. Both the GPS and network providers are asked
        // for updates at most every 10000 ms or 10 m of movement, so setLocation can fall back
        // from one to the other.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume asks for the updates again.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.entry_menu_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Deleting first needs a form that initEntry accepts, so the returned entry carries the
        // current values. After the user confirms, the activity finishes with result code 7 and
        // the entry.
        if (item.getItemId() == R.id.action_delete) {
            if (!initEntry()) return super.onOptionsItemSelected(item);
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle("Удаление")
                    .setMessage("Удалить запись?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            update(7);
                        }
                    })
                    .setNegativeButton("Нет", null)
                    .show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the record locally: loaded=false marks it as not yet sent, and update returns it with
     * RESULT_OK. The view may be null, as when isNoInternetConnection calls it.
     */
    public void saveEntry(View view) {
        if (!initEntry()) return;
        entry.setLoaded(false);
        update(RESULT_OK);
    }

    /**
     * Form values are copied first, then coarse location is requested under code 3 without waiting
     * for the answer. A non-null message from verifiedFields is shown and stops the send; null
     * continues to postPhotos.
     */
    public void verifyFieldsAndPostEntry(View view) {
        if (!initEntry()) return;
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, 3);

        String verifiedMsg = entry.verifiedFields();
        if (verifiedMsg != null){
            showToast(verifiedMsg);
        } else postPhotos();
    }

    /**
     * A null ConnectivityManager counts as connected. With no active network the user is told, and
     * the entry is saved locally through saveEntry, which finishes the activity, so callers stop
     * when this returns true.
     */
    @Override
    public boolean isNoInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() == null) {
            Toast.makeText(this, "Нет интернет соединения", Toast.LENGTH_LONG).show();
            saveEntry(null);
            return true;
        }
        return false;
    }

    private void postPhotos(){
        // This dialog is handed to the upload or post step, whose callbacks or result handler
        // dismiss it; the no-internet return closes it here.
        ProgressDialog progress = new ProgressDialog(AddEditEntryActivity.this);
        progress.setMessage("Загрузка фото...");
        progress.show();

        getInternetClientInstance();
        if (isNoInternetConnection()) {
            progress.dismiss();
            return;
        }

        // Without photos (none, or only blank segments) the entry is posted directly and no uuid
        // is sent.
        if (entry.getPhotos() != null && countPhotos(entry.getPhotos().split(";")) > 0) {
            Log.d("PHOTO_UPLOAD_DEBUG", "=== START PHOTO UPLOAD ===");
            Log.d("PHOTO_UPLOAD_DEBUG", "entry.getPhotos() = '" + entry.getPhotos() + "'");
            Log.d("PHOTO_UPLOAD_DEBUG", "entry.getPhotos().length() = " + entry.getPhotos().length());
            
            // One uuid groups every photo of this entry. The same value is sent with each photo
            // and later by postEntry with the record. Example: photos "a;;b" split into three
            // paths, of which countPhotos counts two.
            final String uuidPhoto = UUID.randomUUID().toString();
            final String[] paths = entry.getPhotos().split(";");
            
            Log.d("PHOTO_UPLOAD_DEBUG", "UUID = " + uuidPhoto);
            Log.d("PHOTO_UPLOAD_DEBUG", "paths.length = " + paths.length);
            for (int i = 0; i < paths.length; i++) {
                Log.d("PHOTO_UPLOAD_DEBUG", "paths[" + i + "] = '" + paths[i] + "' (length=" + paths[i].length() + ")");
            }

            // Starts with no earlier successes; a retry passes the count already uploaded instead
            // of 0.
            uploadPhotoPaths(paths, uuidPhoto, 0, progress);
        }
        else postEntry(null, progress);
    }

    /**
     * First attempt: the longer overload creates a fresh map of request ids.
     */
    private void uploadPhotoPaths(final String[] paths, final String uuidPhoto, final int alreadyUploaded, 
                                   final ProgressDialog progress) {
        uploadPhotoPaths(paths, uuidPhoto, alreadyUploaded, progress, null);
    }
    
    /**
     * Sends one multipart request per usable path and counts outcomes in one-element arrays, which
     * the anonymous callbacks can change because Java lets them capture only effectively final
     * locals. Once successes plus failures reach the number of non-blank paths,
     * handlePhotoUploadResults runs at most once, guarded by callbackProcessed. Example: paths a,
     * b, c with b missing on disk. b fails at once, a and c are queued, and the second of their
     * responses brings the sum to 3 and triggers the report.
     */
    private void uploadPhotoPaths(final String[] paths, final String uuidPhoto, final int alreadyUploaded, 
                                   final ProgressDialog progress, final Map<String, String> existingUuids) {
        final InternetClient internetClient = getInternetClientInstance();
        
        // Генерируем уникальный request_uuid для каждого фото ПЕРЕД загрузкой
        // При повторной попытке используем те же request_uuid
        final Map<String, String> requestUuids = existingUuids != null ? existingUuids : new HashMap<>();
        // Blank paths also receive an id here, although the loop below never sends them.
        for (String path : paths) {
            if (!requestUuids.containsKey(path)) {
                requestUuids.put(path, UUID.randomUUID().toString());
            }
        }

        // Numbers the log lines from 1 in queue order; responses may arrive in a different order.
        final int[] currentPhoto = {1};
        final int[] uploaded = {0};
        final int[] failed = {0};
        // The completion threshold counts the paths without the blank entries skipped below.
        final int totalPhotos = countPhotos(paths);
        // Set by whichever point reaches the total first, the check after the loop or a callback,
        // so the report is not made twice.
        final boolean[] callbackProcessed = {false};
        final List<String> failedPaths = new ArrayList<>();
        final List<CustomCallback> callbacks = new ArrayList<>();

        for (final String path: paths) {
            // Only "" and a single space count as blank, the same test countPhotos uses, so the
            // skipped paths and the threshold agree.
            if (path.equals("") || path.equals(" ")) {
                Log.d("PHOTO_UPLOAD_DEBUG", "Skipping empty path");
                continue;
            }
            
            // Uri.parse on a plain absolute path gives that path back from getPath. A parse
            // failure shows a dialog, while a missing file below is only logged; both count as
            // failed.
            final String uri = Uri.parse(path).getPath();
            if (uri == null) {
                Log.e("PHOTO_UPLOAD_DEBUG", "Failed to parse path: " + path);
                showDialogOk("Внимание", "Файл: " + path + " не найден");
                failed[0]++;
                failedPaths.add(path);
            } else {
                final File file = new File(uri);
                if (!file.exists()) {
                    Log.e("PHOTO_UPLOAD_DEBUG", "File not found: " + file.getAbsolutePath());
                    failed[0]++;
                    failedPaths.add(path);
                } else {
                    Log.d("PHOTO_UPLOAD_DEBUG", "Processing photo: " + file.getName() + ", size: " + (file.length() / 1024) + " KB");
                    
                    Bitmap bitmap = null;
                    try {
                        // Decodes at a reduced sample size aimed at 3000 pixels per side.
                        // decodeSampledBitmap throws when the bounds cannot be read, and the catch
                        // treats that like a null result.
                        bitmap = decodeSampledBitmap(file, 3000, 3000);
                    } catch (Exception e) {
                        Log.e("PHOTO_UPLOAD_DEBUG", "Failed to decode bitmap: " + e.getMessage(), e);
                        bitmap = null;
                    }
                    // A photo that cannot be decoded counts as failed without any request being
                    // sent.
                    if (bitmap == null) {
                        Log.e("PHOTO_UPLOAD_DEBUG", "Bitmap is null (decode failed): " + uri);
                        failed[0]++;
                        failedPaths.add(path);
                    } else {
                        // Rotation is applied before the size check, so the limit is measured on
                        // the rotated image.
                        bitmap = rotateBitmap(readPictureDegree(uri), bitmap);

                        // Power-of-two sampling can leave a side above 3000. This scales the
                        // longer side down to 3000 and keeps the aspect ratio. Example: a
                        // 4000x3000 sample gives newWidth 3000 and newHeight 3000*3000/4000 =
                        // 2250.
                        if (bitmap.getWidth() > 3000 || bitmap.getHeight() > 3000) {
                            final float MAX_SIDE = 3000;
                            int newWidth, newHeight;
                            if (bitmap.getWidth() >= bitmap.getHeight()) {
                                newWidth = (int) MAX_SIDE;
                                newHeight = (int) (bitmap.getHeight() * MAX_SIDE / bitmap.getWidth());
                            } else {
                                newHeight = (int) MAX_SIDE;
                                newWidth = (int) (bitmap.getWidth() * MAX_SIDE / bitmap.getHeight());
                            }
                            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                        }

                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Re-encoded as JPEG at quality 70 whatever the source format, and sent
                        // with the image/jpeg type below.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                        final byte[] byteArray = baos.toByteArray();

                        RequestBody requestFile = RequestBody.create(
                                MediaType.get("image/jpeg"),
                                byteArray
                        );

                        // Three form parts go with each photo: the shared group uuid, this path's
                        // request_uuid from the map, and the file bytes under the original file
                        // name.
                        MultipartBody.Part uuid = MultipartBody.Part.createFormData("uuid", uuidPhoto);
                        
                        // request_uuid отправляется для каждого фото
                        MultipartBody.Part reqUuid = MultipartBody.Part.createFormData("request_uuid", requestUuids.get(path));
                        MultipartBody.Part body = MultipartBody.Part.createFormData("photo", file.getName(), requestFile);

                        Call<Object> call = internetClient.postPhoto(getTokenOrThrowNotAuth(), uuid, reqUuid, body);

                        final String fileName = file.getName();
                        // Post-increment: the first queued photo logs as 1 and the counter moves
                        // on to 2.
                        final int photoNum = currentPhoto[0]++;
                        
                        CustomCallback callback = new CustomCallback() {
                            // Becomes true only on a successful response; neither a rejected
                            // response nor onFailure sets it.
                            private boolean isReady = false;

                            @Override
                            public boolean isReady() {
                                return isReady;
                            }

                            @Override
                            public void onResponse(Call<Object> call, Response<Object> response) {
                                // A non-2xx reply counts as a failure, and its path joins
                                // failedPaths for a later retry; the error body is only logged.
                                if (response.isSuccessful()) {
                                    Log.i("PHOTO_UPLOAD", "✅ Photo uploaded: " + fileName + " (" + photoNum + "/" + totalPhotos + ")");
                                    uploaded[0]++;
                                    isReady = true;
                                } else {
                                    Log.e("PHOTO_UPLOAD", "❌ Photo upload FAILED: " + fileName);
                                    Log.e("PHOTO_UPLOAD", "Response code: " + response.code());
                                    try {
                                        if (response.errorBody() != null) {
                                            String errorBody = response.errorBody().string();
                                            Log.e("PHOTO_UPLOAD", "Error body: " + errorBody);
                                        }
                                    } catch (IOException e) {
                                        Log.e("PHOTO_UPLOAD", "Failed to read error body", e);
                                    }
                                    failed[0]++;
                                    failedPaths.add(path);
                                    Log.d("PHOTO_UPLOAD", "Added to failed list: " + path);
                                }
                                
                                // Each callback checks the shared sum after updating it, so
                                // whichever response completes the batch makes the report.
                                if (uploaded[0] + failed[0] >= totalPhotos) {
                                    if (!callbackProcessed[0]) {
                                        callbackProcessed[0] = true;
                                        Log.d("PHOTO_UPLOAD", "All photos processed: " + uploaded[0] + " uploaded, " + failed[0] + " failed");
                                        handlePhotoUploadResults(uploaded[0] + alreadyUploaded, failed[0], totalPhotos, 
                                                                uuidPhoto, failedPaths, progress, requestUuids);
                                    }
                                }
                            }

                            // A network failure is counted like a rejected response, and the same
                            // completion check follows.
                            @Override
                            public void onFailure(Call<Object> call, Throwable t) {
                                Log.e("PHOTO_UPLOAD", "❌ Photo upload NETWORK FAILURE: " + fileName, t);
                                failed[0]++;
                                failedPaths.add(path);
                                Log.d("PHOTO_UPLOAD", "Added to failed list (network error): " + path);
                                t.printStackTrace();
                                
                                if (uploaded[0] + failed[0] >= totalPhotos) {
                                    if (!callbackProcessed[0]) {
                                        callbackProcessed[0] = true;
                                        Log.d("PHOTO_UPLOAD", "All photos processed: " + uploaded[0] + " uploaded, " + failed[0] + " failed");
                                        handlePhotoUploadResults(uploaded[0] + alreadyUploaded, failed[0], totalPhotos, 
                                                                uuidPhoto, failedPaths, progress, requestUuids);
                                    }
                                }
                            }
                        };
                        
                        callbacks.add(callback);
                        // enqueue returns at once. Responses arrive later, after this method has
                        // finished the loop and the checks below.
                        call.enqueue(callback);
                    }
                }
            }
        }
        
        Log.d("PHOTO_UPLOAD_DEBUG", "callbacks.size() = " + callbacks.size());

        // Unparsable, missing and undecodable files count as failed above; when they complete the
        // count, the single report is made here, before any network call finishes.
        if (uploaded[0] + failed[0] >= totalPhotos && !callbackProcessed[0]) {
            callbackProcessed[0] = true;
            handlePhotoUploadResults(uploaded[0] + alreadyUploaded, failed[0], totalPhotos,
                                    uuidPhoto, failedPaths, progress, requestUuids);
        }
        
        // Nothing was queued and nothing was reported. The entry is not posted from here.
        if (callbacks.isEmpty() && !callbackProcessed[0]) {
            Log.e("PHOTO_UPLOAD_DEBUG", "❌ NO PHOTOS TO UPLOAD! callbacks is empty!");
            Log.e("PHOTO_UPLOAD_DEBUG", "This will cause IndexOutOfBoundsException");
            Log.e("PHOTO_UPLOAD_DEBUG", "Possible causes: all paths empty, all files not found, or all failed to load");
            progress.dismiss();
            new AlertDialog.Builder(this)
                    .setTitle("Ошибка")
                    .setMessage("Не удалось обработать фотографии для загрузки.\n\nВозможные причины:\n• Файлы фото не найдены\n• Ошибка доступа к фото\n\nПопробуйте прикрепить фото заново.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        
        Log.d("PHOTO_UPLOAD_DEBUG", "Starting photo upload to server, " + callbacks.size() + " photos queued");
    }

    /**
     * Chooses the next step by comparing successes, including those from earlier attempts, with
     * the non-blank paths in the entry's whole photo list rather than in this batch. If all were
     * uploaded, the entry is posted with uuidPhoto. If some were, the user can retry failedPaths,
     * post with the partial set, or cancel. If none were, the user can retry, post without photos,
     * or save locally. Example: of 3 photos 2 succeed, so 2 < 3 opens the partial dialog.
     */
    private void handlePhotoUploadResults(int totalUploaded, int totalFailed, int total, String uuidPhoto, 
                                          final List<String> failedPaths, final ProgressDialog progress,
                                          final Map<String, String> requestUuids) {
        // Closes this batch's upload dialog; each choice below opens its own dialog.
        progress.dismiss();
        
        int totalAttempted = countPhotos(entry.getPhotos().split(";"));
        
        if (totalUploaded == totalAttempted) {
            Log.i("PHOTO_UPLOAD", "✅ All photos uploaded successfully!");
            showToast("Все фото загружены (" + totalUploaded + "/" + totalAttempted + ")");
            
            ProgressDialog newProgress = new ProgressDialog(AddEditEntryActivity.this);
            newProgress.setMessage("Отправка записи на сервер...");
            newProgress.show();
            // postEntry's callbacks close this new dialog.
            postEntry(uuidPhoto, newProgress);
            
        } else if (totalUploaded > 0 && totalUploaded < totalAttempted) {
            Log.w("PHOTO_UPLOAD", "⚠️ Partial upload: " + totalUploaded + " of " + totalAttempted);
            new AlertDialog.Builder(this)
                    .setTitle("Частичная загрузка фото")
                    .setMessage("Загружено фото: " + totalUploaded + " из " + totalAttempted + 
                               "\nНе удалось загрузить: " + totalFailed + 
                               "\n\nВы можете повторить загрузку только неудачных фото или отправить запись с уже загруженными.")
                    .setPositiveButton("Повторить загрузку", (dialog, which) -> {
                        Log.d("PHOTO_UPLOAD", "User chose to retry failed photos (" + failedPaths.size() + ")");
                        // Only the failed paths are sent again, with the same group uuid and
                        // request ids. Passing totalUploaded lets the next report add the new
                        // successes to it: 2 earlier plus 1 more reaches 3 of 3 and posts the
                        // entry.
                        String[] pathsToRetry = failedPaths.toArray(new String[0]);
                        ProgressDialog retryProgress = new ProgressDialog(AddEditEntryActivity.this);
                        retryProgress.setMessage("Повторная загрузка " + pathsToRetry.length + " фото...");
                        retryProgress.show();
                        uploadPhotoPaths(pathsToRetry, uuidPhoto, totalUploaded, retryProgress, requestUuids);
                    })
                    .setNeutralButton("Отправить как есть", (dialog, which) -> {
                        Log.d("PHOTO_UPLOAD", "User chose to post with partial photos");
                        ProgressDialog newProgress = new ProgressDialog(AddEditEntryActivity.this);
                        newProgress.setMessage("Отправка записи на сервер...");
                        newProgress.show();
                        // The record goes out with the group uuid although only totalUploaded of
                        // the photos were accepted.
                        postEntry(uuidPhoto, newProgress);
                    })
                    .setNegativeButton("Отменить", (dialog, which) -> {
                        Log.d("PHOTO_UPLOAD", "User cancelled post");
                        // Cancelling leaves the activity open with the form unchanged; nothing is
                        // saved.
                        showToast("Отправка отменена");
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // Reached when totalUploaded is 0, including a retry after a total failure that fails
            // again.
            Log.e("PHOTO_UPLOAD", "❌ All photos failed to upload: " + totalFailed + " of " + totalAttempted);
            
            new AlertDialog.Builder(this)
                    .setTitle("Ошибка загрузки фото")
                    .setMessage("Не удалось загрузить ни одного фото (" + totalFailed + " из " + totalAttempted + ").\n\nПроблема на стороне сервера.")
                    .setPositiveButton("Повторить загрузку", (dialog, which) -> {
                        Log.d("PHOTO_UPLOAD", "User chose to retry all photos");
                        String[] pathsToRetry = failedPaths.toArray(new String[0]);
                        ProgressDialog retryProgress = new ProgressDialog(AddEditEntryActivity.this);
                        retryProgress.setMessage("Повторная загрузка фото...");
                        retryProgress.show();
                        // 0 as the earlier count, since nothing was accepted in this branch.
                        uploadPhotoPaths(pathsToRetry, uuidPhoto, 0, retryProgress, requestUuids);
                    })
                    .setNeutralButton("Отправить без фото", (dialog, which) -> {
                        Log.d("PHOTO_UPLOAD", "User chose to post without photos");
                        ProgressDialog newProgress = new ProgressDialog(AddEditEntryActivity.this);
                        newProgress.setMessage("Отправка записи без фото...");
                        newProgress.show();
                        // A null uuid makes postEntry leave the record's uuid unset.
                        postEntry(null, newProgress);
                    })
                    .setNegativeButton("Сохранить локально", (dialog, which) -> {
                        Log.d("PHOTO_UPLOAD", "User chose to save locally without upload");
                        // Same effect as saveEntry without re-reading the form; entry keeps the
                        // values initEntry copied before the send.
                        entry.setLoaded(false);
                        update(RESULT_OK);
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * The number of paths that are not the blank segments that ";;" or a leading ";" leave.
     */
    private static int countPhotos(String[] paths) {
        int count = 0;
        for (String path : paths) {
            if (!path.equals("") && !path.equals(" ")) count++;
        }
        return count;
    }

    /**
     * Builds the transfer object from entry and sends it. On success it stores the server id,
     * marks the entry loaded and returns it through update. Enum fields are sent as their ids and
     * numbers as strings; a null uuid means no photo group is attached.
     */
    private void postEntry(String uuid, final ProgressDialog progress) {
        Log.d("ENTRY_POST", "=== POST ENTRY TO SERVER ===");
        Log.d("ENTRY_POST", "UUID: " + (uuid != null ? uuid : "NULL (no photos)"));
        
        EntryDTO dto = new EntryDTO();
        dto.setAuthor(entry.getAuthor());
        dto.setBindingAccuracy(String.valueOf(entry.getAccuracy()));
        dto.setDataSourceId(String.valueOf(entry.getDataSource().getId()));
        // The pattern turns the form's dd.MM.yyyy value into year-month-day text; this call needs
        // a non-null date.
        dto.setDateOfObservation(entry.getDateOfObservation().toString(DATE_PATTERN_DTO));
        dto.setPlaceDescription(entry.getPlaceDescription());
        dto.setSpeciesId(String.valueOf(entry.getSpecieId()));
        dto.setDeterminationMethodId(String.valueOf(entry.getDeterminationMethod().getId()));
        dto.setLatitude(String.valueOf(entry.getLatitude()));
        dto.setLongitude(String.valueOf(entry.getLongitude()));
        dto.setComment(entry.getComment());
        // A missing count is sent as null rather than a default; initEntry already turns an empty
        // field into 1.
        dto.setAnimalsNumber(entry.getAnimalCount() != null ? String.valueOf(entry.getAnimalCount()) : null);
        
        // Send characterData
        Log.d("BIRDS_CHARACTER_DATA", "BuildConfig.FLAVOR = birds");
        Log.d("BIRDS_CHARACTER_DATA", "entry.getCharacterData() = " + entry.getCharacterData());
        // initEntry sets OTHER when nothing was chosen, so after it has run, this branch is taken
        // and an id is sent.
        if (entry.getCharacterData() != null) {
            String charDataId = String.valueOf(entry.getCharacterData().getId());
            dto.setCharacterData(charDataId);
            Log.d("BIRDS_CHARACTER_DATA", "Setting characterData to: " + charDataId);
        } else {
            Log.e("BIRDS_CHARACTER_DATA", "CharacterData is NULL!");
        }
        
        if (uuid != null) {
            dto.setUuid(uuid);
        }
        
        // Логируем важные поля
        Log.d("ENTRY_POST", "Entry details:");
        Log.d("ENTRY_POST", "  Species ID: " + dto.getSpeciesId());
        Log.d("ENTRY_POST", "  Author: " + dto.getAuthor());
        Log.d("ENTRY_POST", "  Location: " + dto.getLatitude() + ", " + dto.getLongitude());
        Log.d("ENTRY_POST", "  Date: " + dto.getDateOfObservation());
        Log.d("ENTRY_POST", "  UUID: " + dto.getUuid());
        Log.d("ENTRY_POST", "  CharacterData: " + dto.getCharacterData());
        
        // Логируем полный JSON для отладки
        String jsonPayload = gson.toJson(dto);
        Log.d("ENTRY_DTO", "Full JSON: " + jsonPayload);

        final InternetClient internetClient = getInternetClientInstance();

        // The auth token is fetched just before the call. The response is handled asynchronously,
        // so this method returns before the post finishes.
        Call<Object> call = internetClient.postEntry(getTokenOrThrowNotAuth(), dto);
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    Log.i("ENTRY_POST", "✅ SUCCESS! Entry posted successfully");
                    Log.i("ENTRY_POST", "Response code: " + response.code());
                    
                    showToast("Успешно отправлено");
                    // Gson reads an untyped JSON object as a LinkedTreeMap and its numbers as
                    // Double. An id of 42 therefore arrives as 42.0 and is converted through its
                    // text to the long 42.
                    LinkedTreeMap<?, ?> responseData = (LinkedTreeMap<?, ?>) response.body();
                    long id = Double.valueOf(responseData.get("id").toString()).longValue();
                    Log.i("ENTRY_POST", "Server assigned ID: " + id);
                    Log.d("RESPONSE", "Full response: " + response.body().toString());
                    
                    // The server id replaces the entry's id, and loaded=true marks the record as
                    // sent, the opposite of saveEntry.
                    entry.setId(id);
                    entry.setLoaded(true);
                    update(RESULT_OK);
                } else {
                    Log.e("ENTRY_POST", "❌ FAILED! Server returned error");
                    Log.e("ENTRY_POST", "Response code: " + response.code());
                    try {
                        if (response.errorBody() != null) {
                            String errorBody = response.errorBody().string();
                            Log.e("ENTRY_POST", "Error body: " + errorBody);
                        }
                    } catch (IOException e) {
                        Log.e("ENTRY_POST", "Failed to read error body", e);
                    }
                    // After a rejected post the activity stays open, so the form can be changed
                    // and sent again.
                    showErrorFromServer(response);
                }
            }

            // Only the dialog is closed; the entry is neither saved nor returned, and the activity
            // stays open.
            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.e("ENTRY_POST", "❌ NETWORK FAILURE!", t);
                Log.e("ENTRY_POST", "Exception: " + t.getClass().getName() + ": " + t.getMessage());
                progress.dismiss();
                t.printStackTrace();
            }
        });
    }

    /**
     * Returns entry to the caller with the given result code and closes the activity. When
     * editing, the incoming localId is copied so the caller can match the record.
     */
    private void update(int code) {
        Intent intent = new Intent();
        // Without extras the entry goes back with neither a localId nor a creation time copied in.
        if (getIntent().getExtras() != null) {
            SpecieEntry se = getIntent().getExtras().getParcelable("entry");
            if (se != null && se.getLocalId() != null)
                entry.setLocalId(se.getLocalId());
            // The stored entry, when the list passes it, keeps its creation time.
            Entry stored = getIntent().getExtras().getParcelable("entry_e");
            if (stored != null) entry.setCreated(stored.getCreated());
        }
        intent.putExtra("entry", entry);
        setResult(code, intent);
        finish();
    }

    /**
     * Fills the coordinate fields from the last known location, GPS first and network as fallback.
     * It then picks the smallest accuracy label not below the reading's radius. Without a location
     * permission or without any stored reading it does nothing.
     */
    public void setLocation(View view) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null){
            EditText et_long = findViewById(R.id.add_entry_longitude);
            EditText et_lati = findViewById(R.id.add_entry_latitude);
            Spinner spinner = findViewById(R.id.add_entry_accuracy);

            // Four decimals in the device locale. A locale with a decimal comma writes 55,7512,
            // which initEntry reads back after replacing the comma; 0.0001 degree of latitude is
            // about 11 m.
            et_long.setText(String.format(Locale.getDefault(), "%.4f", location.getLongitude()));
            et_lati.setText(String.format(Locale.getDefault(), "%.4f", location.getLatitude()));

            float accuracy = location.getAccuracy();
            // Example: an accuracy of 230 m is above 100 and at most 500, so index 2 (500 м) is
            // selected and the accuracy listener stores 500. Anything above 1000 falls to the 1500
            // м label.
            if (accuracy <= 50) spinner.setSelection(0);
            else if (accuracy <= 100) spinner.setSelection(1);
            else if (accuracy <= 500) spinner.setSelection(2);
            else if (accuracy <= 1000) spinner.setSelection(3);
            else spinner.setSelection(4);
        }
    }

    /**
     * Without camera permission it only asks under code 11; onRequestPermissionsResult opens the
     * camera when the grant arrives.
     */
    public void takePhoto(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11);
        }
    }

    /**
     * The target file's path is appended to the photo list before the camera runs, so
     * onActivityResult finds it as the last path. A cancelled shot leaves an empty file, whose
     * path the request code 4 branch there removes again.
     */
    private void openCamera() {
        // Storage permission is requested below Q, but the camera starts without waiting for the
        // answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(AddEditEntryActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            showToast("У вас нет камеры");
        } else {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = createImageFile();
            if (photoFile != null) {
                Uri photo = uriFromFile(photoFile);
                if (entry.getPhotos() == null) entry.setPhotos(photoFile.getAbsolutePath());
                else entry.setPhotos(entry.getPhotos() + ";" + photoFile.getAbsolutePath());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photo);
            }
            // Started even when no file could be created; then no output uri is passed and nothing
            // is added to the list.
            startActivityForResult(intent, 4);
        }
    }

    /**
     * From TIRAMISU on the picker needs READ_MEDIA_IMAGES, and before it READ_EXTERNAL_STORAGE.
     * Without the grant, permission is requested under code 10, and the result handler opens the
     * same multi-select picker.
     */
    public void openGallery(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(intent, 5);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 10);
        }
    }

    /**
     * Codes 10 and 11 continue the action that asked once permission is granted. Code 12 only
     * warns on a denial below Q, and code 3 for location has no branch here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        if (requestCode == 10){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, 5);
            }
        }
        else if (requestCode == 11){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        }
        else if (requestCode == 12){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    showToast("Нужно разрешение на запись");
                }
            }
        }
    }

    /**
     * Three cases. A successful camera (4) or gallery (5) result adds photos. Result code 55
     * removes the photo named by the "image" extra. A camera result without a shot drops the empty
     * file's path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 4 || requestCode == 5) {
                if (requestCode == 4) {
                    try {
                        // The camera wrote to the last path in the list, which openCamera added.
                        // That file is read, rotated, passed to galleryAddPic and added to the
                        // strip.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(new File(getLastPhoto())));
                        bitmap = rotateBitmap(readPictureDegree(getLastPhoto()), bitmap);
                        galleryAddPic(new File(getLastPhoto()));
                        addPhotoToLayout(bitmap, getLastPhoto(), R.id.add_entry_pictures);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (data != null) {
                    // A multi-select returns ClipData, while a single pick may come only through
                    // getData. Each picked image is copied by copyUriToPrivateFile, and
                    // updatePhoto ignores a null result.
                    if (data.getClipData() != null) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            updatePhoto(copyUriToPrivateFile(data.getClipData().getItemAt(i).getUri()));
                        }
                    } else if (data.getData() != null) {
                        updatePhoto(copyUriToPrivateFile(data.getData()));
                    }
                }
            }
        } else if (resultCode == 55) {
            // The strip is cleared and the remaining photos are drawn again. Example: photos
            // "a;b;c" with image "b" become "a;c". updatePhoto also appends each drawn path to the
            // current list, but the setPhotos after the loop replaces that list with the rebuilt
            // string.
            removeImages(R.id.add_entry_pictures);
            String[] photos = entry.getPhotos().split(";");
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (int i = 0; i < photos.length; i++) {
                if (photos[i].equals(data.getStringExtra("image"))) continue;
                if (!first) sb.append(";");
                sb.append(photos[i]);
                updatePhoto(photos[i]);
                first = false;
            }
            entry.setPhotos(sb.toString());
        } else if (requestCode == 4 && entry.getPhotos() != null && new File(getLastPhoto()).length() == 0) {
            // The camera was closed without a photo: the empty file's path that openCamera
            // recorded is taken off the list.
            int cut = entry.getPhotos().lastIndexOf(';');
            // Example: "a;b" becomes "a", and a single path with no ';' leaves the list null.
            entry.setPhotos(cut < 0 ? null : entry.getPhotos().substring(0, cut));
        }
    }

    /**
     * Appends the path, then decodes and shows it. After the append, getLastPhoto returns newPhoto
     * itself, so the rotation is read from that file.
     */
    private void updatePhoto(String newPhoto) {
        if (newPhoto != null) {
            if (entry.getPhotos() == null) entry.setPhotos(newPhoto);
            else entry.setPhotos(entry.getPhotos() + ";" + newPhoto);
            Bitmap bitmap = BitmapFactory.decodeFile(newPhoto);
            bitmap = rotateBitmap(readPictureDegree(getLastPhoto()), bitmap);
            addPhotoToLayout(bitmap, newPhoto, R.id.add_entry_pictures);
        }
    }

    /**
     * Needs a non-null photo list. String.split drops trailing empty strings, so "a;b;" gives "b".
     */
    private String getLastPhoto() {
        String[] s = entry.getPhotos().split(";");
        return s[s.length - 1];
    }

    /**
     * Reads only the bounds first, then decodes with a power-of-two sample size, which keeps
     * memory low for large photos.
     */
    private Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        Log.d("BITMAP_DEBUG", "=== decodeSampledBitmap ===");
        Log.d("BITMAP_DEBUG", "path:       " + file.getAbsolutePath());
        Log.d("BITMAP_DEBUG", "exists:     " + file.exists());
        Log.d("BITMAP_DEBUG", "canRead:    " + file.canRead());
        Log.d("BITMAP_DEBUG", "length:     " + file.length() + " bytes (" + (file.length() / 1024) + " KB)");
        
        // Первый проход — только размеры (без декодирования пиксельных данных)
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        
        Log.d("BITMAP_DEBUG", "outWidth:   " + options.outWidth);
        Log.d("BITMAP_DEBUG", "outHeight:  " + options.outHeight);
        Log.d("BITMAP_DEBUG", "outMimeType:" + options.outMimeType);

        // Если размеры не определены — файл битый или недоступен, декодировать бесполезно
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e("BITMAP_DEBUG", "❌ BitmapFactory could not read image dimensions — file may be corrupt or inaccessible");
            // Thrown rather than returning null; the upload loop catches it and counts the photo
            // as failed.
            throw new IllegalStateException(
                "Cannot decode image: exists=" + file.exists() + " canRead=" + file.canRead() +
                " size=" + file.length() + "b outW=" + options.outWidth + " outH=" + options.outHeight +
                " path=" + file.getAbsolutePath());
        }

        int inSampleSize = 1;
        int w = options.outWidth;
        int h = options.outHeight;
        // Halves both sides while either half would still be at least the requested size, so each
        // sampled side ends below twice the request. Example: 8000x6000 with 3000 requested stops
        // after one halving at 4000x3000 with sample size 2; 12000x9000 stops at 3000x2250 with
        // sample size 4.
        while (w / 2 >= reqWidth || h / 2 >= reqHeight) {
            w /= 2;
            h /= 2;
            inSampleSize *= 2;
        }
        Log.d("BITMAP_DEBUG", "inSampleSize: " + inSampleSize + " → target ~" + w + "x" + h);

        // Второй проход — реальное декодирование
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;  // экономим память, фото без прозрачности

        // RGB_565 uses two bytes per pixel. decodeFile may still return null, which the upload
        // loop treats as a failed photo.
        Bitmap result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        Log.d("BITMAP_DEBUG", result != null ? "✅ decoded: " + result.getWidth() + "x" + result.getHeight() : "❌ decodeFile returned null");
        return result;
    }

    /**
     * Copies the form into entry. It returns false when the species name is not found or a number
     * or the date cannot be read, and callers then abort their action.
     */
    private boolean initEntry() {
        String coordX = ((EditText) findViewById(R.id.add_entry_longitude)).getText().toString().trim();
        String coordY = ((EditText) findViewById(R.id.add_entry_latitude)).getText().toString().trim();
        String specieName = ((EditText) findViewById(R.id.add_entry_specie_name)).getText().toString().trim();
        String placeDescInput = ((AutoCompleteTextView)findViewById(R.id.add_entry_place_desc)).getText().toString().trim();
        String date = ((EditText)findViewById(R.id.add_entry_date)).getText().toString().trim();
        String commentInput = ((EditText)findViewById(R.id.add_entry_comment)).getText().toString().trim();
        String animalsCount = ((EditText)findViewById(R.id.add_entry_animal_count)).getText().toString().trim();
        String authorInput = ((EditText) findViewById(R.id.add_entry_author)).getText().toString().trim();

        // An empty field and the untouched placeholder both store the id found for the placeholder
        // name itself. Any other text must match a stored species name, or the action stops.
        if (specieName.equals("") || specieName.equals(WHO_IS_IT)) {
            entry.setSpecieId(specieViewModel.findIdByName(WHO_IS_IT));
        } else {
            Long id = specieViewModel.findIdByName(specieName);
            if (id == null) {
                showDialogOk(getString(R.string.attention), "Выбранный вид не найден в базе данных!");
                return false;
            } else entry.setSpecieId(id);
        }

        // Defaults for when the spinner listeners have not set a value yet.
        if (entry.getDataSource() == null) entry.setDataSource(DataSource.PHOTO);
        if (entry.getDeterminationMethod() == null) entry.setDeterminationMethod(DeterminationMethod.MORPHOLOGY);
        
        // Set default character data if not set
        if (entry.getCharacterData() == null) {
            Log.d("BIRDS_INIT", "Setting default CharacterData to OTHER");
            entry.setCharacterData(CharacterData.OTHER);
        }
        Log.d("BIRDS_INIT", "After init - characterData = " + entry.getCharacterData());

        // Empty text becomes null. Other text is parsed after replacing "," with "."; text that
        // cannot be read shows a dialog and returns false.
        try {
            entry.setLongitude(coordX.equals("") ? null: Double.parseDouble(coordX.replace(",", ".")));
            entry.setLatitude(coordY.equals("") ? null : Double.parseDouble(coordY.replace(",", ".")));
            entry.setPlaceDescription(placeDescInput.equals("") ? null : placeDescInput);
            entry.setDateOfObservation(date.equals("") ? null : DateTimeFormat.forPattern("dd.MM.yyyy").parseLocalDate(date));
            entry.setComment(commentInput.equals("") ? null : commentInput);
            // An empty count means one animal. NumberFormatException and the Joda parse error are
            // both IllegalArgumentException, so one catch covers the numbers and the date. Fields
            // set before the failing one keep their new values.
            entry.setAnimalCount(animalsCount.equals("") ? 1 : Integer.parseInt(animalsCount));
        } catch (IllegalArgumentException e) {
            showDialogOk(getString(R.string.attention), "Неверный формат координат, даты или количества");
            return false;
        }
        // The author is set after the try, so a parse failure leaves the previous author in entry.
        entry.setAuthor(authorInput.equals("") ? null : authorInput);
        return true;
    }

    /**
     * Order matters: initValues fills the text fields after initAutoCompletes has put in the
     * placeholder species name, so an edited entry shows its own species. A new entry gets an
     * animal count of 1 instead.
     */
    private void initFields() {
        initAutoCompletes();
        initScrollToAuthorOnFocus();

        if (getIntent().hasExtra("entry")) {
            initValues();
        } else ((EditText)findViewById(R.id.add_entry_animal_count)).setText(String.valueOf(1));
        initSpinners();
        initDate();
        initMediaContent();
    }

    /**
     * post defers the scroll to a later turn of the UI queue, after the focus change is handled,
     * and scrolls to the author field's bottom edge.
     */
    private void initScrollToAuthorOnFocus() {
        AutoCompleteTextView authorView = findViewById(R.id.add_entry_author);
        NestedScrollView scrollView = findViewById(R.id.add_entry_scroll_view);
        authorView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                scrollView.post(() -> scrollView.smoothScrollTo(0, authorView.getBottom()));
            }
        });
    }

    /**
     * Suggestion lists are read from the database on a single worker thread and attached on the UI
     * thread. The species list holds Russian names followed by Latin names. The isFinishing check
     * skips binding adapters to an activity that is closing.
     */
    private void initAutoCompletes() {
        final AutoCompleteTextView placeDesc = findViewById(R.id.add_entry_place_desc);
        final AutoCompleteTextView specieName = findViewById(R.id.add_entry_specie_name);
        final AutoCompleteTextView authorView = findViewById(R.id.add_entry_author);
        specieName.setDropDownVerticalOffset(50);
        specieName.setText(WHO_IS_IT);

        RusMammalsDatabase db = RusMammalsDatabase.getInstance(getApplication());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(()->{
            List<String> descrs = db.entryDao().getPlaceDescriptions();
            List<String> ruNames = db.specieDao().getAllRuNames();
            ruNames.addAll(db.specieDao().getAllLatNames());
            List<String> authorNames = db.entryDao().getAuthors();

            runOnUiThread(()->{
                if (!isFinishing()) {
                    if (descrs != null){
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                this,
                                R.layout.autocomplete_list_item,
                                R.id.autocomplete_text_view,
                                descrs);
                        placeDesc.setAdapter(adapter);
                    }
                    if (ruNames != null){
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.autocomplete_list_item, R.id.autocomplete_text_view, ruNames);
                        specieName.setAdapter(adapter);
                    }
                    if (authorNames != null) {
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                this,
                                R.layout.autocomplete_list_item,
                                R.id.autocomplete_text_view,
                                authorNames);
                        authorView.setAdapter(adapter);
                    }
                }
            });
        });
        // The queued reads still run; the worker thread ends after them.
        executor.shutdown();
    }

    /**
     * The local named entry is the incoming SpecieEntry and shadows the field, hence this.entry
     * below. Only a non-empty path list is copied and drawn.
     */
    private void initMediaContent() {
        if (getIntent().getExtras() == null) return;
        SpecieEntry entry = getIntent().getExtras().getParcelable("entry");
        if (entry != null) {
            String imagePaths = entry.getPhotos();
            if (imagePaths != null && !imagePaths.equals("")) {
                this.entry.setPhotos(imagePaths);
                insertPhotos(imagePaths, R.id.add_entry_pictures);
            }
        }
    }

    /**
     * Copies the incoming SpecieEntry into the text fields, and writes both coordinate fields when
     * either value is present. A species id of null or 0 shows the placeholder instead of a name,
     * and a missing animal count shows 1. The creator goes into the author field.
     */
    private void initValues() {
        if (getIntent().getExtras() == null) return;
        SpecieEntry se = getIntent().getExtras().getParcelable("entry");
        if (se != null) {
            Double longitude = se.getLongitude();
            Double latitude = se.getLatitude();
            if (longitude != null || latitude != null) {
                ((EditText) findViewById(R.id.add_entry_longitude)).setText(String.valueOf(longitude));
                ((EditText) findViewById(R.id.add_entry_latitude)).setText(String.valueOf(latitude));
            }
            Long specieId = se.getSpecieId();
            if (specieId == null || specieId == 0) {
                ((AutoCompleteTextView)findViewById(R.id.add_entry_specie_name)).setText(WHO_IS_IT);
            } else {
                String specieName = specieViewModel.findNameById(specieId);
                ((AutoCompleteTextView)findViewById(R.id.add_entry_specie_name)).setText(specieName);
            }
            ((AutoCompleteTextView) findViewById(R.id.add_entry_place_desc)).setText(se.getPlaceDescription());
            ((EditText) findViewById(R.id.add_entry_comment)).setText(se.getComment());
            Integer animalCount = se.getAnimalCount();
            if (animalCount == null) ((EditText) findViewById(R.id.add_entry_animal_count)).setText(String.valueOf(1));
            else ((EditText) findViewById(R.id.add_entry_animal_count)).setText(String.valueOf(animalCount));
            ((EditText)findViewById(R.id.add_entry_author)).setText(se.getCreator());
        }
    }

    /**
     * A new entry starts with today's date. An edited entry shows its own date in dd.MM.yyyy, or
     * an empty field when it has none, which initEntry then stores as null.
     */
    private void initDate() {
        EditText toDate = findViewById(R.id.add_entry_date);
        String inputDate = null;
        if (getIntent().getExtras() == null || !getIntent().hasExtra("entry"))
            inputDate = LocalDate.now().toString("dd.MM.yyyy");
        else {
            SpecieEntry specieEntry = getIntent().getExtras().getParcelable("entry");
            if (specieEntry != null && specieEntry.getDateOfObservation() != null)
                inputDate = specieEntry.getDateOfObservation().toString("dd.MM.yyyy");
        }
        toDate.setText(inputDate);
    }

    /**
     * Adapters and listeners are attached before the selections are set, so an edited entry's
     * selections reach entry through the listeners. The method and source spinners are selected by
     * enum ordinal, and the accuracy spinner by value: 100, 500, 1000 and 1500 map to indexes 1 to
     * 4, and any other value to 0. Character data is selected by ordinal when present.
     */
    private void initSpinners() {
        Spinner spinnerDataSource = findViewById(R.id.add_entry_ds_in);
        Spinner spinnerDeterminationMethod = findViewById(R.id.add_entry_def_meth_in);
        Spinner spinnerBindingAccuracy = findViewById(R.id.add_entry_accuracy);

        ArrayAdapter<String> adapterDataSource = new ArrayAdapter<>(this, R.layout.spinner_item, DataSource.getDescriptions());
        adapterDataSource.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerDataSource.setAdapter(adapterDataSource);

        ArrayAdapter<String> adapterDeterminationMethod = new ArrayAdapter<>(this, R.layout.spinner_item, DeterminationMethod.getDescriptions());
        adapterDeterminationMethod.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerDeterminationMethod.setAdapter(adapterDeterminationMethod);

        ArrayAdapter<String> adapterBindingAccuracy = new ArrayAdapter<>(this, R.layout.spinner_item, ACCURACY_ARRAY);
        adapterBindingAccuracy.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerBindingAccuracy.setAdapter(adapterBindingAccuracy);

        spinnerDeterminationMethod.setOnItemSelectedListener(new DeterminationMethodOnItemSelectedListenerImpl());
        spinnerDataSource.setOnItemSelectedListener(new DataSourceOnItemSelectedListenerImpl());
        spinnerBindingAccuracy.setOnItemSelectedListener(new BindingAccuracyOnItemSelectedListenerImpl());

        // Character data spinner is always visible
        findViewById(R.id.add_entry_character_data_label_row).setVisibility(View.VISIBLE);
        findViewById(R.id.add_entry_character_data_spinner_row).setVisibility(View.VISIBLE);
        Spinner spinnerCharacterData = findViewById(R.id.add_entry_character_data_in);
        ArrayAdapter<String> adapterCharacterData = new ArrayAdapter<>(this, R.layout.spinner_item_multiline, CharacterData.getDescriptions());
        adapterCharacterData.setDropDownViewResource(R.layout.spinner_dropdown_item_multiline);
        spinnerCharacterData.setAdapter(adapterCharacterData);
        spinnerCharacterData.setOnItemSelectedListener(new CharacterDataOnItemSelectedListenerImpl());

        int methodPosition, sourcePosition, accuracyPosition;
        if (getIntent().hasExtra("entry")){
            if (getIntent().getExtras() == null) return;
            SpecieEntry specieEntry = getIntent().getExtras().getParcelable("entry");
            if (specieEntry != null) {
                DeterminationMethod determinationMethod = specieEntry.getDeterminationMethod();
                DataSource dataSource = specieEntry.getDataSource();
                Integer bindingAccuracy = specieEntry.getAccuracy();
                if (bindingAccuracy == 100) accuracyPosition = 1;
                else if (bindingAccuracy == 500) accuracyPosition = 2;
                else if (bindingAccuracy == 1000) accuracyPosition = 3;
                else if (bindingAccuracy == 1500) accuracyPosition = 4;
                else accuracyPosition = 0;

                methodPosition = determinationMethod.ordinal();
                sourcePosition = dataSource.ordinal();

                spinnerDeterminationMethod.setSelection(methodPosition);
                spinnerDataSource.setSelection(sourcePosition);
                spinnerBindingAccuracy.setSelection(accuracyPosition);

                // Set character data spinner selection if editing existing entry
                if (specieEntry.getCharacterData() != null) {
                    Spinner charSpinner = findViewById(R.id.add_entry_character_data_in);
                    charSpinner.setSelection(specieEntry.getCharacterData().ordinal());
                }
            }
        }
    }

    /**
     * Callback with an extra flag; its one implementation in uploadPhotoPaths returns true once
     * its photo was accepted.
     */
    interface CustomCallback extends Callback<Object> {
        boolean isReady();
    }

    /**
     * Spinner positions 0 to 3 map to the constants below. initSpinners selects by ordinal, so the
     * two agree only while the enum lists them in this order. Other positions leave the entry
     * unchanged.
     */
    private class DeterminationMethodOnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (position){
                case 0:
                    entry.setDeterminationMethod(DeterminationMethod.MORPHOLOGY);
                    break;
                case 1:
                    entry.setDeterminationMethod(DeterminationMethod.BIOACOUSTIC);
                    break;
                case 2:
                    entry.setDeterminationMethod(DeterminationMethod.LIFE_TRACE);
                    break;
                case 3:
                    entry.setDeterminationMethod(DeterminationMethod.PAW_TRACK);
                    break;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Same position-to-constant scheme as the method listener, applied to the data source.
     */
    private class DataSourceOnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (position){
                case 0:
                    entry.setDataSource(DataSource.PHOTO);
                    break;
                case 1:
                    entry.setDataSource(DataSource.VIDEO);
                    break;
                case 2:
                    entry.setDataSource(DataSource.DISTANCE);
                    break;
                case 3:
                    entry.setDataSource(DataSource.HANDLE);
                    break;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Indexes follow ACCURACY_ARRAY, and the stored value is in metres.
     */
    private class BindingAccuracyOnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (position){
                case 0:
                    entry.setAccuracy(50);
                    break;
                case 1:
                    entry.setAccuracy(100);
                    break;
                case 2:
                    entry.setAccuracy(500);
                    break;
                case 3:
                    entry.setAccuracy(1000);
                    break;
                case 4:
                    entry.setAccuracy(1500);
                    break;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Positions 0 to 7 map to the constants below. Any other position stores null, which initEntry
     * later replaces with OTHER.
     */
    private class CharacterDataOnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            CharacterData charData = null;
            switch (position){
                case 0:
                    charData = CharacterData.OTHER;
                    break;
                case 1:
                    charData = CharacterData.SINGING_MALE;
                    break;
                case 2:
                    charData = CharacterData.BIRD_IN_NESTING_HABITAT;
                    break;
                case 3:
                    charData = CharacterData.NESTING_BEHAVIOR;
                    break;
                case 4:
                    charData = CharacterData.BIRD_WITH_BROOD_PATCH;
                    break;
                case 5:
                    charData = CharacterData.ADULT_WITH_FOOD;
                    break;
                case 6:
                    charData = CharacterData.NEST_OCCUPIED;
                    break;
                case 7:
                    charData = CharacterData.FLEDGLINGS;
                    break;
            }
            entry.setCharacterData(charData);
            Log.d("BIRDS_SPINNER", "Selected position " + position + " -> " + charData + " (id=" + (charData != null ? charData.getId() : "null") + ")");
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * initEntry reads an empty species field as the placeholder species.
     */
    public void clearSpecieName(View view) {
        ((AutoCompleteTextView)findViewById(R.id.add_entry_specie_name)).setText("");
    }

    public void openAudio(View view) {

    }

    public void takeMicro(View view) {

    }
}
