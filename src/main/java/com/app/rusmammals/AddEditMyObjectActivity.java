/*
 * Form for creating or editing one MyObject, handed back to the caller in the result Intent under
 * "my_object". onCreate fills the fields from the incoming extras (a whole object, or only
 * "lat"/"lng" for a new one) and sets up the icon spinner. The camera, gallery and permission
 * callbacks keep the object's photos as one ';'-separated path string, which getLastPhoto,
 * updatePhoto and the removal branch of onActivityResult all read and rewrite. Location updates
 * run between onResume and onPause, while the coordinate button reads the last known fix. Save and
 * delete both go through updateMyObject, which attaches the incoming id and finishes.
 */
package com.app.rusmammals;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.rusmammals.adapters.CustomSpinnerAdapter;
import com.app.rusmammals.entities.MyObject;
import com.app.rusmammals.services.GPSTracker;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Screen for creating or editing one MyObject. Request codes: 3 for location, 4 for the camera, 5
 * for the gallery, 10, 11 and 12 for permissions. It finishes with RESULT_OK on save or 7 on
 * delete.
 */
public class AddEditMyObjectActivity extends BaseActivity {

    private GPSTracker gpsTracker;

    /**
     * Object being built, created in initFields and written by the spinner listener, the photo
     * handlers and saveMyObject. Before saving, only the photos and icon are taken from the
     * incoming object; the text values are read from the fields at save time, and the id is added
     * in updateMyObject.
     */
    private MyObject myObject;

    private LocationManager locationManager;

    /**
     * Receives the updates started in onResume. It only logs each fix, so the coordinate fields
     * change only through setLocation.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.d("GPS", location.getLatitude() + " " + location.getLongitude());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_edit_my_object);
        setCurrentActivity(this);

        setTitle("Объект");

        // initFields must run before initSpinner because it creates myObject, which the spinner
        // listener writes the chosen icon into.
        initFields();
        initSpinner();

        // Asks for fine location with request code 3, which onRequestPermissionsResult does not
        // handle. A grant takes effect through onResume's own check when the activity comes back
        // to the front.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without either location permission no updates are requested, and the listener stays idle
        // until a later onResume finds a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // Both providers report to the same listener, at most every 10000 ms and only after 10 m
        // of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume asks for the updates again.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Creates the empty working object and fills the form from the Intent extras, if there are
     * any.
     */
    private void initFields() {
        myObject = new MyObject();

        gpsTracker = new GPSTracker(this, this);
        if (getIntent().getExtras() != null) {
            final EditText latitudeText = findViewById(R.id.add_my_object_latitude);
            final EditText longitudeText = findViewById(R.id.add_my_object_longitude);

            // A whole object takes priority over "lat"/"lng" extras when both are present.
            if (getIntent().getExtras().containsKey("my_object")) {
                final MyObject myObject = getIntent().getExtras().getParcelable("my_object");
                if (myObject != null) {
                    final EditText descriptionText = findViewById(R.id.my_object_description);
                    final EditText createdText = findViewById(R.id.add_my_object_date);

                    descriptionText.setText(myObject.getDescription() == null ? "" : myObject.getDescription());

                    latitudeText.setText(String.valueOf(myObject.getLatitude() == null ? "" : myObject.getLatitude()));
                    longitudeText.setText(String.valueOf(myObject.getLongitude() == null ? "" : myObject.getLongitude()));
                    createdText.setText(myObject.getCreated() == null ? "" : myObject.getCreated().toString("HH:mm dd.MM.yyyy"));

                    // Only the photo list is copied into this.myObject here. Description,
                    // coordinates and date stay in the fields until saveMyObject reads them back.
                    this.myObject.setPhotos(myObject.getPhotos());

                    // Empty segments are skipped, so "a.jpg;;b.jpg" adds two thumbnails.
                    if (myObject.getPhotos() != null && myObject.getPhotos() != "") {
                        String[] imagePaths = myObject.getPhotos().split(";");
                        for (int i = 0; i < imagePaths.length; i++) {
                            if (imagePaths[i] != null && !imagePaths[i].equals("")) {
                                insertPhotos(imagePaths[i], R.id.add_edit_my_object_pictures);
                            }
                        }
                    }
                }
            } else if (getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
                // Opened with only a position, the coordinates are prefilled as given; for
                // example, 55.75 becomes the text "55.75".
                double latDouble = getIntent().getExtras().getDouble("lat");
                double lngDouble = getIntent().getExtras().getDouble("lng");
                latitudeText.setText(String.valueOf(latDouble));
                longitudeText.setText(String.valueOf(lngDouble));
            }
        }

        // The current time goes into the date field for a new object (no extras, or only
        // "lat"/"lng"). An edited object keeps its stored date, and the field is empty if it had
        // none.
        if (getIntent().getExtras() == null
                || (getIntent().hasExtra("lat") && getIntent().hasExtra("lng"))) {
            final EditText createdText = findViewById(R.id.add_my_object_date);
            createdText.setText(LocalDateTime.now().toString("HH:mm dd.MM.yyyy"));
        }
    }

    private void initSpinner() {
        Spinner spinner = findViewById(R.id.icons_spinner);

        spinner.setAdapter(new CustomSpinnerAdapter(this, getIcons()));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection, including the one made below for an edited object, writes the
                // item's icon into myObject.
                CustomSpinnerAdapter.IconItem iconItem = (CustomSpinnerAdapter.IconItem) parent.getItemAtPosition(position);
                myObject.setIcon(iconItem.getIcon());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                myObject.setIcon(R.drawable.ic_m_marker_24dp);
            }
        });

        if (getIntent().getExtras() != null) {
            final MyObject myObject = getIntent().getExtras().getParcelable("my_object");
            if (myObject != null) {
                // Position of the stored icon, so an edited object keeps its icon unless the user
                // picks another.
                int position = getIconPosition(myObject.getIcon());
                spinner.setSelection(position);
            }
        }
    }

    /**
     * Fills the coordinate fields from the last known GPS fix, falling back to the network fix.
     * With no permission or no fix, the fields are left as they are. Values are rounded to four
     * places in the default locale, so 55.751244 may show as "55,7512"; saveMyObject accepts this
     * by turning the comma into a dot.
     */
    public void setLocation(View view) {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            final EditText longitudeText = findViewById(R.id.add_my_object_longitude);
            final EditText latitudeText = findViewById(R.id.add_my_object_latitude);

            longitudeText.setText(String.format(Locale.getDefault(), "%.4f", location.getLongitude()));
            latitudeText.setText(String.format(Locale.getDefault(), "%.4f", location.getLatitude()));
        }
    }

    public void takePhoto(View view) {
        checkPermAndOpenCamera();
    }

    /**
     * With the camera permission granted, the camera opens at once. Otherwise the request with
     * code 11 comes back through onRequestPermissionsResult and runs this method again.
     */
    private void checkPermAndOpenCamera() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 11);
        }
    }

    /**
     * Appends the new file's path to the list before the camera starts, so that on return
     * getLastPhoto names the file the camera wrote to; for example, "a.jpg" becomes "a.jpg;"
     * followed by the new path. If no file could be created, the intent goes out without
     * EXTRA_OUTPUT and nothing is appended.
     */
    private void openCamera() {
        // Below Android Q the write permission is requested with code 12, but the camera is
        // started without waiting for the answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            showToast("У вас нет камеры");
        } else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File file = createImageFile();
            if (file != null) {
                Uri uriForFile = uriFromFile(file);
                if (myObject.getPhotos() == null) {
                    myObject.setPhotos(file.getAbsolutePath());
                } else {
                    myObject.setPhotos(myObject.getPhotos() + ";" + file.getAbsolutePath());
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            }
            startActivityForResult(cameraIntent, 4);
        }
    }

    /**
     * Android 13 and later use READ_MEDIA_IMAGES; older versions use READ_EXTERNAL_STORAGE.
     * Without the grant, the request with code 10 leads onRequestPermissionsResult to start the
     * same picker.
     */
    public void openGallery(View view) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        String readPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

        if(ContextCompat.checkSelfPermission(this, readPermission) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(pickPhoto, 5);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{readPermission}, 10);
        }
    }

    /**
     * Handles camera (4) and gallery (5) returns on RESULT_OK, a result code 55 that names one
     * photo to drop, and a camera that returned without RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case 4:
                    try {
                        // openCamera appended this path, so the last segment is the file the
                        // camera just filled.
                        String path = getLastPhoto();
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new File(path)));

                        // rotateBitmap turns the image by the angle readPictureDegree returns for
                        // the file before it is shown.
                        Bitmap rotatedBitmap = rotateBitmap(readPictureDegree(getLastPhoto()), bmp);

                        galleryAddPic(new File(getLastPhoto()));
                        addPhotoToLayout(rotatedBitmap, getLastPhoto(), R.id.add_edit_my_object_pictures);
                    } catch (IOException e) {
                        // On a read failure the path stays in the list, but no thumbnail is added.
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    if(data != null) {
                        // Several picked images arrive as ClipData, a single one as getData. Each
                        // is copied by copyUriToPrivateFile and added through updatePhoto, which
                        // ignores a null path.
                        if (data.getClipData() != null) {
                            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                                updatePhoto(copyUriToPrivateFile(data.getClipData().getItemAt(i).getUri()));
                            }
                        } else if(data.getData() != null) {
                            updatePhoto(copyUriToPrivateFile(data.getData()));
                        }
                    }

                    break;
            }
        } else if (resultCode == 55) {
            // Removal rebuilds both the layout and the list. Each segment not equal to the "image"
            // extra is kept, so "a;b;c" without "b" becomes "a;c", and every copy of the removed
            // path is dropped. updatePhoto re-adds each kept thumbnail; the string it appends to
            // is then replaced by setPhotos below.
            removeImages(R.id.add_edit_my_object_pictures);
            String[] imagePaths = myObject.getPhotos().split(";");
            StringBuilder path = new StringBuilder();
            boolean isFirstElement = true;
            for (int i = 0; i < imagePaths.length; i++) {
                if (!imagePaths[i].equals(data.getStringExtra("image"))) {
                    if (!isFirstElement) {
                        path.append(";");
                    }
                    path.append(imagePaths[i]);
                    updatePhoto(imagePaths[i]);
                    isFirstElement = false;
                }
            }
            myObject.setPhotos(path.toString());
        } else if (requestCode == 4 && myObject.getPhotos() != null && new File(getLastPhoto()).length() == 0) {
            // The camera was closed without a photo: the empty file's path that openCamera
            // recorded is taken off the list.
            int cut = myObject.getPhotos().lastIndexOf(';');
            // With "a;b" the list becomes "a"; with only "b" it becomes null.
            myObject.setPhotos(cut < 0 ? null : myObject.getPhotos().substring(0, cut));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.entry_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete asks for confirmation, then returns the object with result code 7 through
        // updateMyObject, without reading the text fields.
        if (item.getItemId() == R.id.action_delete) {
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle("Удаление")
                    .setMessage("Удалить объект?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateMyObject(7);
                        }
                    })
                    .setNegativeButton("Нет", null)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends a path to the list and shows its decoded, rotated bitmap. Because the path was just
     * appended, getLastPhoto returns that same path for readPictureDegree.
     */
    private void updatePhoto(String lastPhoto) {
        if (lastPhoto != null) {
            if (myObject.getPhotos() == null) {
                myObject.setPhotos(lastPhoto);
            } else {
                myObject.setPhotos(myObject.getPhotos() + ";" + lastPhoto);
            }

            Bitmap rotatedBitmap = BitmapFactory.decodeFile(lastPhoto);
            rotatedBitmap = rotateBitmap(readPictureDegree(getLastPhoto()), rotatedBitmap);

            addPhotoToLayout(rotatedBitmap, lastPhoto, R.id.add_edit_my_object_pictures);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked. Code 10 starts the picker openGallery would have
        // started, 11 runs the camera check again, and 12 only warns when writing is refused below
        // Android Q.
        if(requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(pickPhoto, 5);
            }
        } else if (requestCode == 11) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermAndOpenCamera();
            }
        } else if (requestCode == 12) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showToast("Нужно разрешение на запись");
                }
            }
        }
    }

    /**
     * Needs a non-null photo list. String.split drops trailing empty strings, so both "a;b" and
     * "a;b;" give "b".
     */
    private String getLastPhoto() {
        String[] photosPaths = myObject.getPhotos().split(";");
        return photosPaths[photosPaths.length - 1];
    }

    /**
     * Reads the fields into myObject and returns it with RESULT_OK.
     */
    public void saveMyObject(View view) {
        final EditText description = findViewById(R.id.my_object_description);
        final EditText latitudeText = findViewById(R.id.add_my_object_latitude);
        final EditText longitudeText = findViewById(R.id.add_my_object_longitude);
        final EditText createdText = findViewById(R.id.add_my_object_date);

        myObject.setDescription(description.getText().toString());
        // An empty field is stored as null, not as 0. A coordinate that cannot be read shows a
        // dialog and nothing is saved.
        try {
            if (latitudeText.getText().toString().equals("")) {
                myObject.setLatitude(null);
            } else {
                // The comma from a locale-formatted value is turned into a dot, so "55,7512"
                // parses as 55.7512.
                myObject.setLatitude(Double.valueOf(latitudeText.getText().toString().replace(",", ".")));
            }
            if (longitudeText.getText().toString().equals("")) {
                myObject.setLongitude(null);
            } else {
                myObject.setLongitude(Double.valueOf(longitudeText.getText().toString().replace(",", ".")));
            }
        } catch (NumberFormatException e) {
            showDialogOk(getString(R.string.attention), "Неверный формат координат");
            return;
        }
        // A date that does not parse with "HH:mm dd.MM.yyyy" is replaced by the current time
        // instead of stopping the save, unlike a bad coordinate.
        try {
            if (createdText.getText().toString().equals("")) {
                myObject.setCreated(null);
            } else {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm dd.MM.yyyy");
                final LocalDateTime created = LocalDateTime.parse(createdText.getText().toString(), formatter);
                myObject.setCreated(created);
            }
        } catch (Exception ex) {
            myObject.setCreated(LocalDateTime.now());
        }

        updateMyObject(RESULT_OK);
    }

    /**
     * Builds the result for both save (RESULT_OK) and delete (7). The incoming object's id, if it
     * has one, is set on the edited object so the caller can match it, and then the activity
     * finishes.
     */
    private void updateMyObject(int result) {
        final Intent returnIntent = new Intent();
        if (getIntent().getExtras() != null) {
            final MyObject myObject = getIntent().getExtras().getParcelable("my_object");
            if (myObject != null && myObject.getId() != null) {
                this.myObject.setId(myObject.getId());
            }
        }
        returnIntent.putExtra("my_object", this.myObject);
        setResult(result, returnIntent);
        finish();
    }
}
