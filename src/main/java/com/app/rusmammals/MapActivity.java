/*
 * Shows the map in a WebView and links it to native code through a JavaScript bridge named JAVA.
 * Through the bridge the page can cache tiles to app storage, read the device position, list
 * stored objects and entries as JSON, and open the add-object screen. When no network is active at
 * start, two local MapServer instances on ports 8084 and 8085 serve the offline page and the
 * cached tiles, so tiles saved while online can be shown later. Location updates follow
 * onResume/onPause, the servers follow onStop/onRestart, and the tile loader thread ends in
 * onDestroy.
 */
package com.app.rusmammals;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.MyObject;
import com.app.rusmammals.mapsserver.MapServer;
import com.app.rusmammals.services.GPSTracker;
import com.app.rusmammals.viewmodels.EntryViewModel;
import com.app.rusmammals.viewmodels.MyObjectViewModel;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class MapActivity extends BaseActivity {

    /**
     * Set at the end of onCreate; read by the update requests and by the bridge's getLocation and
     * addNewObject.
     */
    private LocationManager locationManager;
    private GPSTracker gpsTracker;
    private MyObjectViewModel myObjectViewModel;
    private EntryViewModel entryViewModel;

    //инициализируем вебвью
    private WebView map;

    /**
     * Created only when initMap finds no active network; it stays null otherwise, which every
     * lifecycle method checks before using it.
     */
    private MapServer mapServer;
    /**
     * Serves the MammalsRussiaMaps folder that onTileLoad fills, so cached tiles are available
     * offline.
     */
    private MapServer tilesServer;

    private Dialog dialog;
    /**
     * Collects photo paths as one string joined by ';'; openCamera appends to it and getLastPhoto
     * reads the last entry.
     */
    private MyObject myObject;
    /**
     * Created by the JSInterface constructor; being a single thread, it runs tile downloads one
     * after another.
     */
    private HandlerThread loaderThread;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setTitle("Карта");
        setCurrentActivity(this);
        gpsTracker = new GPSTracker(MapActivity.this, this);

        //инициализируем вью-модели
        myObjectViewModel = new ViewModelProvider(this).get(MyObjectViewModel.class);
        entryViewModel = new ViewModelProvider(this).get(EntryViewModel.class);
        // initMap must run first, because initLocation attaches the bridge to the WebView that
        // initMap looks up.
        initMap();
        initLocation();

        // onRequestPermissionsResult reacts only to code 11, so a grant here takes effect when
        // onResume next checks the permission.
        ActivityCompat.requestPermissions(MapActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returns without listening when neither fine nor coarse location is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Both providers feed the same listener, at most every 10 000 ms and only after 10 m of
        // movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume asks for the updates again.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tile downloads already queued still finish; the thread ends after them.
        if (loaderThread != null) loaderThread.quitSafely();
    }

    //снова запускаем серверы, остановленные в onStop
    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // Each server exists only if initMap found no network at start, so in online mode
            // nothing restarts here.
            if (mapServer != null) mapServer.start();
            if (tilesServer != null) tilesServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //освобождаем ресурсы
    @Override
    protected void onStop() {
        super.onStop();
        // Stop failures are ignored so that the second server is still stopped.
        if (mapServer != null) {
            try {
                mapServer.stop();
            } catch (Exception ignored) {
            }
        }
        if (tilesServer != null) {
            try {
                tilesServer.stop();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Only logs fixes; the bridge reads positions through getLastKnownLocation instead.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@Nullable Location location) {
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

    private void initLocation() {
        // The page calls the bridge methods through the global JavaScript name JAVA.
        map.addJavascriptInterface(new JSInterface(this), "JAVA");
    }

    /**
     * JavaScript calls reach these methods on a WebView background thread, and tile downloads are
     * passed on to the loader thread.
     */
    private class JSInterface {
        private Handler handler = null;
        private final Context context;

        public JSInterface(Context context) {
            this.context = context;
            // Stored in the outer field so that onDestroy can end it.
            loaderThread = new HandlerThread("loader thread");
            loaderThread.start();
            // The Handler is bound to the loader thread's Looper, so posted tasks run there.
            handler = new Handler(loaderThread.getLooper());
        }

        @JavascriptInterface
        public void onTileLoad(final String zxy, final String tileUrl, final String mapIndex) {
            Log.d("Map", "Tile loaded: " + zxy + ", " + tileUrl + ", " + mapIndex);
            if (mapIndex.equals("gen")) {
                Log.e("MAP", tileUrl);
            }
            String[] zxyParts = zxy.split(",");
            onTileLoad(Integer.valueOf(zxyParts[1]), Integer.valueOf(zxyParts[2]), Integer.valueOf(zxyParts[0]), mapIndex, tileUrl);
        }

        @JavascriptInterface
        public void onTileLoad(final int x, final int y, final int z, final String mapIndex, final String tileUrl) {
            // Only queues the work, so the page's call returns at once; tiles are saved in call
            // order.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("TileCache", "=== НАЧАЛО СОХРАНЕНИЯ ТАЙЛА ===");
                    Log.d("TileCache", "Координаты: z=" + z + ", x=" + x + ", y=" + y);
                    Log.d("TileCache", "URL: " + tileUrl);
                    Log.d("TileCache", "Карта: " + mapIndex);

                    // Tiles of map "ya" are stored as .jpg and every other map's as .png.
                    String ext = "png";
                    switch (mapIndex) {
                        case "ya":
                            ext = "jpg";
                            break;
                    }

                    // E.g. map "gen" with z=12, x=2480, y=1283 ends up as
                    // files/MammalsRussiaMaps/gen/12/2480/1283.png, inside the folder tilesServer
                    // serves.
                    File tilesRoot = new File(context.getFilesDir(), "MammalsRussiaMaps");
                    File filesPath = new File(tilesRoot,
                            mapIndex + "/" + z + "/" + x
                    );

                    // A mapIndex whose path resolves outside tilesRoot (for instance one holding
                    // "..") is dropped before any folder is made.
                    if (!isInsideDir(tilesRoot, filesPath)) {
                        Log.e("TileCache", "Путь вне папки карт: " + mapIndex);
                        return;
                    }

                    if (!filesPath.exists()) {
                        boolean created = filesPath.mkdirs();
                        Log.d("TileCache", "Папка создана: " + created);
                    }
                    Log.d("TileCache", "Путь папки: " + filesPath.getAbsolutePath());

                    // Проверка URL
                    if (tileUrl == null) {
                        Log.e("TileCache", "URL = null, прерываем!");
                        return;
                    }

                    InputStream input;
                    BufferedInputStream buf_in = null;
                    FileOutputStream f_out = null;
                    File file = null;

                    try {
                        Log.d("TileCache", "Создаем URL объект...");
                        URL url = new URL(tileUrl);
                        Log.d("TileCache", "URL создан: " + url);

                        //подключение с User-Agent
                        URLConnection urlConnection = url.openConnection();

                        // Connect and read each time out after 10 s, and the task then falls into
                        // the catch below.
                        urlConnection.addRequestProperty("User-Agent", "RusMammals/2.1 (Android)");
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(10000);

                        Log.d("TileCache", "Подключаемся к серверу...");
                        urlConnection.connect();
                        Log.d("TileCache", "Подключение установлено");

                        // Only HTTP(S) connections have a status to check; any code other than 200
                        // stops before a file is created, so an already cached tile is left as it
                        // was.
                        if (urlConnection instanceof HttpURLConnection) {
                            int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                            Log.d("TileCache", "HTTP код ответа: " + responseCode);
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                Log.e("TileCache", "❌ Сервер вернул код: " + responseCode + " для URL: " + tileUrl);
                                return;
                            }
                        }

                        input = urlConnection.getInputStream();
                        buf_in = new BufferedInputStream(input);

                        Log.d("TileCache", "InputStream получен");

                        String fileName = y + "." + ext;
                        file = new File(filesPath, fileName);
                        Log.d("TileCache", "Создаем файл: " + file.getAbsolutePath());

                        // Returns false when the tile is already cached; the stream below then
                        // overwrites it.
                        boolean fileCreated = file.createNewFile();
                        Log.d("TileCache", "Файл создан: " + fileCreated);

                        f_out = new FileOutputStream(file);
                        Log.d("TileCache", "FileOutputStream создан");

                        // Copies in 2048-byte chunks until read returns -1 at end of stream.
                        byte[] data = new byte[2048];
                        int bytesRead;
                        int totalBytes = 0;

                        while ((bytesRead = buf_in.read(data)) != -1) {
                            f_out.write(data, 0, bytesRead);
                            totalBytes += bytesRead;
                        }
                        f_out.flush();

                        Log.d("TileCache", "✅ УСПЕХ! Записано байт: " + totalBytes);
                        Log.d("TileCache", "Размер файла: " + file.length());

                    } catch (Exception e1) {
                        // f_out is assigned only after file, so a non-null f_out means file is set
                        // for the delete below.
                        Log.e("TileCache", "❌ ОШИБКА: " + e1.getMessage(), e1);
                        e1.printStackTrace();
                        // A tile cut off mid-download is not kept to be served offline.
                        if (f_out != null) file.delete();
                    } finally {
                        // Output is closed before input, and each close has its own try so that
                        // one failure does not skip the other.
                        if (f_out != null) {
                            try {
                                f_out.close();
                                Log.d("TileCache", "FileOutputStream закрыт");
                            } catch (Exception e2) {
                                Log.e("TileCache", "Ошибка закрытия FileOutputStream: " + e2.getMessage());
                            }
                        }
                        if (buf_in != null) {
                            try {
                                buf_in.close();
                                Log.d("TileCache", "BufferedInputStream закрыт");
                            } catch (Exception e3) {
                                Log.e("TileCache", "Ошибка закрытия BufferedInputStream: " + e3.getMessage());
                            }
                        }
                    }
                }
            });
        }

        /**
         * Compares canonical paths, which resolve ".." and symlinks. The trailing separator keeps
         * a sibling such as MammalsRussiaMaps2 from matching. Any IOException counts as outside.
         */
        private boolean isInsideDir(File base, File target) {
            try {
                String basePath = base.getCanonicalPath() + File.separator;
                return target.getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                return false;
            }
        }

        @JavascriptInterface
        public String getLocation() {
            if (ActivityCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (location == null) {
                Toast.makeText(context, "Сигнал GPS отсутствует.", Toast.LENGTH_LONG).show();
                return null;
            } else {
                Toast.makeText(context, "Местоположение найдено.", Toast.LENGTH_LONG).show();

                return "{\"lat\": \"" + location.getLatitude() + "\", \"lon\": \"" + location.getLongitude() + "\"}";
            }
        }

        @JavascriptInterface
        public void toast(String message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getMyObjects() {
            List<MyObject> markers = myObjectViewModel.getAllSync();
            StringBuilder result = new StringBuilder("[");

            for (MyObject m : markers) {
                result.append("{\"icon\":\"")
                        .append(getIconName(m.getIcon()))
                        .append("\",\"lat\":")
                        .append(m.getLatitude())
                        .append(",\"lon\":")
                        .append(m.getLongitude())
                        .append(",\"description\":")
                        .append(new Gson().toJson(m.getDescription()))
                        .append(",\"id\":")
                        .append(m.getId())
                        .append("},");
            }

            // Drops the trailing comma. An empty list leaves just "[" (length 1) and becomes "[]";
            // one object gives "[{...}," and loses the comma.
            if (result.length() > 2) result.deleteCharAt(result.length() - 1);

            result.append("]");

            return result.toString();
        }

        @JavascriptInterface
        public String getEntryObjects() {
            // Every entry gets icon point.png and a one-space description; only position and id
            // vary.
            List<Entry> markers = entryViewModel.getAllSync();
            StringBuilder result = new StringBuilder("[");

            for (Entry m : markers) {
                result.append("{\"icon\":\"")
                        .append("point.png")
                        .append("\",\"lat\":")
                        .append(m.getLatitude())
                        .append(",\"lon\":")
                        .append(m.getLongitude())
                        .append(",\"description\":\"")
                        .append(" ")
                        .append("\",\"id\":")
                        .append(m.getId())
                        .append("},");
            }

            if (result.length() > 2) result.deleteCharAt(result.length() - 1);

            result.append("]");

            return result.toString();
        }

        @JavascriptInterface
        public void addNewObject(String lat, String lng) {
            if (ActivityCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            Intent intent = new Intent(MapActivity.this, AddEditMyObjectActivity.class);
            if (lat != null && lng != null && location != null) {
                intent.putExtra("lat", location.getLatitude());
                intent.putExtra("lng", location.getLongitude());
            }
            // Request code 8 brings the created object back to onActivityResult, which inserts it.
            startActivityForResult(intent, 8);
        }
    }

    /**
     * Инициализация карты и ее настройка
     */
    private void initMap() {
        map = findViewById(R.id.map);
        WebSettings webMapSettings = map.getSettings();
        webMapSettings.setJavaScriptEnabled(true);

        map.setWebViewClient(new WebViewClient() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view,
                        rerr.getErrorCode(), rerr.getDescription().toString(),
                        req.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }
        });

        map.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin without remembering it (retain is false), so
                // the grant is not stored.
                callback.invoke(origin, true, false);
            }
        });

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Нет активной сети — карты отдаются локальными серверами
        if (connectivityManager.getActiveNetworkInfo() == null) {
            if (mapServer == null) {
                try {
                    // Port 8084 serves the offline page from files/offline; port 8085 serves the
                    // tiles cached by onTileLoad.
                    mapServer = new MapServer(getFilesDir().getAbsolutePath() + "/offline", "localhost", true, 8084, this);
                    mapServer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (tilesServer == null) {
                try {
                    tilesServer = new MapServer(getFilesDir().getAbsolutePath() + "/MammalsRussiaMaps/", "localhost", false, 8085, this);
                    tilesServer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Offline, the page comes from the local server on 8084 rather than from the app
            // assets.
            map.loadUrl("http://localhost:8084/offline/index_ol.html");
            Toast.makeText(MapActivity.this, "Карты работают в режиме оффлайн!", Toast.LENGTH_LONG).show();
        } else {
            map.loadUrl("file:///android_asset/index_ol.html");
            Toast.makeText(MapActivity.this, "Карты работают в режиме онлайн!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 11 (camera) is handled. A grant leads back into requestCamera, which now finds
        // the permission and opens the camera.
        if (requestCode == 11 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestCamera();
        }
    }

    private void requestCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11);
        }
    }

    private void openCamera() {
        // Storage permission is requested with code 12 without waiting for the answer.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            showToast("У вас нет камеры");
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The photo path is added to myObject before the camera runs, so getLastPhoto later
            // returns this path; with no file the camera gets no output target.
            File file = createImageFile();
            if (file != null) {
                Uri uri = uriFromFile(file);
                if (myObject.getPhotos() == null) {
                    myObject.setPhotos(file.getAbsolutePath());
                } else {
                    myObject.setPhotos(myObject.getPhotos() + ";" + file.getAbsolutePath());
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            startActivityForResult(intent, 4);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4 || requestCode == 5) { // camera or gallery
                // Code 4 loads the photo from the last path in myObject, adds it to the gallery
                // and shows it in the dialog's picture area.
                if (requestCode == 4) { // camera
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new File(getLastPhoto())));
                        galleryAddPic(new File(getLastPhoto()));
                        addPhotoToLayout(bitmap, dialog, R.id.add_my_object_pictures);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 8) { //map

                // Code 8 comes from addNewObject; the new object arrives as the Parcelable
                // "my_object" and is stored through the view model.
                if (intent != null && intent.getExtras() != null) {
                    Bundle bundle = intent.getExtras();
                    MyObject newObject = bundle.getParcelable("my_object");

                    myObjectViewModel.insert(newObject);
                    showToast("Объект добавлен");
                }
            }
        }
    }

    /**
     * Photos are kept as one ';'-joined string, e.g. "a.jpg;b.jpg" gives "b.jpg"; getPhotos must
     * not be null here.
     */
    private String getLastPhoto() {
        String[] all = myObject.getPhotos().split(";");
        return all[all.length - 1];
    }
}
