/*
 * Tests MapActivity's WebView page online and offline, its JavaScript bridge named JAVA, and the
 * two local servers it runs on ports 8084 and 8085 when offline. Every activity built through open
 * is kept in maps, so tearDown can stop its mapServer and tilesServer by reflection and free those
 * fixed ports whatever the lifecycle did. Bridge methods are called reflectively, as the page
 * would call them. Tiles come from a JDK HttpServer on a free port. Cached tiles are checked as
 * files under the app's MammalsRussiaMaps directory and fetched back over HTTP.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.MyObject;
import com.app.rusmammals.mapsserver.MapServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 17: the map page online and offline, its JAVA bridge, tile caching and the local map servers. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * These are the fixed bytes the tile server returns for /tile.png. A cached file is taken as
     * complete when its length matches.
     */
    private static final byte[] TILE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};
    private final List<MapActivity> maps = new ArrayList<>();
    /**
     * Set only by startTileServer and null in tests that use no tile server, which is why tearDown
     * checks it.
     */
    private HttpServer tiles;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (tiles != null) tiles.stop(0);
        // Free ports 8084/8085 for the next test whatever onStop did.
        for (MapActivity map : maps) {
            // Both fields are read by reflection, and each is skipped when it is null because that
            // server was never created.
            for (String name : new String[]{"mapServer", "tilesServer"}) {
                Field f = MapActivity.class.getDeclaredField(name);
                f.setAccessible(true);
                if (f.get(map) != null) ((MapServer) f.get(map)).stop();
            }
        }
    }

    private ActivityController<MapActivity> open(boolean online) {
        // Offline is simulated by clearing the active network info, so the activity's connectivity
        // check finds no network while it is being set up.
        if (!online) {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        // Recorded before returning so that tearDown can stop this activity's servers even if a
        // later assertion fails.
        maps.add(controller.get());
        return controller;
    }

    private static String loadedUrl(Activity map) {
        return shadowOf((WebView) map.findViewById(R.id.map)).getLastLoadedUrl();
    }

    /** Calls a method of the page's bridge "JAVA" the way the page's JavaScript does. */
    private static Object js(Activity map, String method, String... args) throws Exception {
        Object bridge = shadowOf((WebView) map.findViewById(R.id.map)).getJavascriptInterface("JAVA");
        // Every bridge method called here takes only Strings, so the signature is looked up as
        // args.length String parameters. A method with other parameter types would not be found.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }

    /** The status of a GET; with 200 expected, returns the body. */
    private static byte[] fetch(String url, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, status, c.getResponseCode());
        // For any other status the body is left unread, because HttpURLConnection's getInputStream
        // throws on error responses.
        return status == 200 ? c.getInputStream().readAllBytes() : null;
    }

    /** A tile server on a free port: /tile.png gives TILE, anything else 404. */
    private String startTileServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the returned base URL.
        tiles = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        tiles.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tile.png");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TILE.length : -1);
            if (found) exchange.getResponseBody().write(TILE);
            exchange.close();
        });
        tiles.start();
        return "http://localhost:" + tiles.getAddress().getPort() + "/";
    }

    private static File tilesDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "MammalsRussiaMaps");
    }

    private static void waitForFile(File file) throws Exception {
        // The wait ends when the file's length equals TILE's. A missing file reads as length 0,
        // and a partly written file is still shorter.
        TestSupport.idleUntil(() -> file.length() == TILE.length);
    }

    @Test
    public void onlineLoadsAssetPageOfflineServesItLocallyUntilStopped() throws Exception {
        // With fine location granted, the online activity is first run through its whole
        // lifecycle. Its loaded URL must be the bundled asset page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        open(true).pause().stop().destroy();
        assertEquals("file:///android_asset/index_ol.html", loadedUrl(maps.get(0)));

        ActivityController<MapActivity> offline = open(false);
        // Offline, the same page is loaded from the local server on 8084, which must return it
        // byte for byte equal to the asset.
        assertEquals("http://localhost:8084/offline/index_ol.html", loadedUrl(offline.get()));
        byte[] asset;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("index_ol.html")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, fetch("http://localhost:8084/offline/index_ol.html", 200));

        // Leaving the screen stops location updates and both local servers: their ports can be bound again.
        offline.pause().stop();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // Binding a port succeeds only if no server still holds it, which shows that stopping
        // released both ports. try-with-resources closes each socket again.
        for (int port : new int[]{8084, 8085}) {
            try (ServerSocket socket = new ServerSocket()) {
                socket.bind(new InetSocketAddress("localhost", port));
            }
        }
    }

    @Test
    public void bridgeListsStoredObjectsAndAddsOneFromLocation() throws Exception {
        MyObject spring = new MyObject();
        spring.setDescription("Кормушка \"Белка\"");
        spring.setIcon(R.drawable.ic_m_flag_24dp);
        spring.setLatitude(55.5);
        spring.setLongitude(37.25);
        Entry entry = new Entry();
        entry.setLatitude(60.5);
        entry.setLongitude(30.25);
        // Both inserts run through TestSupport.onWorker. The object's returned id is needed for
        // the expected JSON below.
        long objectId = TestSupport.onWorker(() -> {
            TestSupport.db().entryDao().insert(entry);
            return TestSupport.db().myObjectDao().insert(spring);
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(61.25);
        here.setLongitude(42.5);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // addNewObject below uses this last known GPS location, not the coordinates the page
        // passes in.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapActivity map = open(true).get();

        // Parsed JSON is compared, so key order and spacing do not matter. The flag drawable must
        // come out as flag.png, and the quotes inside the description must survive escaping.
        assertEquals(JsonParser.parseString("[{\"icon\":\"flag.png\",\"lat\":55.5,\"lon\":37.25,"
                        + "\"description\":\"Кормушка \\\"Белка\\\"\",\"id\":" + objectId + "}]"),
                JsonParser.parseString((String) js(map, "getMyObjects")));
        JsonObject e = JsonParser.parseString((String) js(map, "getEntryObjects")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("point.png", e.get("icon").getAsString());
        assertEquals(60.5, e.get("lat").getAsDouble(), 1e-9);
        assertEquals(30.25, e.get("lon").getAsDouble(), 1e-9);

        // The page's "add" button: the editor opens at the device's location and its object is stored.
        js(map, "addNewObject", "50.0", "40.0");
        Intent started = TestSupport.nextStarted(map);
        assertEquals(61.25, started.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(42.5, started.getDoubleExtra("lng", 0), 1e-9);
        // The editor is built from the intent the map started, as the system would launch it.
        // returnResult then feeds its result back to the map.
        AddEditMyObjectActivity editor = Robolectric.buildActivity(AddEditMyObjectActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) editor.findViewById(R.id.my_object_description)).setText("Нора");
        TestSupport.viewWithText(editor, "Сохранить").performClick();
        TestSupport.returnResult(editor, map, started);
        assertEquals("Объект добавлен", ShadowToast.getTextOfLatestToast());
        // The stored object appears asynchronously, so the test idles until there are two objects
        // and reads the new one at index 1.
        TestSupport.idleUntil(() -> TestSupport.myObjects().size() == 2);
        MyObject added = TestSupport.myObjects().get(1);
        assertEquals("Нора", added.getDescription());
        assertEquals(61.25, added.getLatitude(), 1e-9);
        assertEquals(42.5, added.getLongitude(), 1e-9);
    }

    @Test
    public void loadedTileIsCachedAndServedOfflineAfterReturnFromEditor() throws Exception {
        String server = startTileServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MapActivity> offline = open(false);
        MapActivity map = offline.get();

        // The three numbers of the first argument, together with the layer name, form the cache
        // path, as the file waited for below shows: osm/12/2463/1274.png.
        js(map, "onTileLoad", "12,2463,1274", server + "tile.png", "osm");
        waitForFile(new File(tilesDir(), "osm/12/2463/1274.png"));
        // The page's add button opens the editor over the map; back on the map the servers answer again.
        js(map, "addNewObject", "50.0", "40.0");
        assertEquals(AddEditMyObjectActivity.class.getName(), TestSupport.nextStarted(map).getComponent().getClassName());
        // Returning from the editor runs pause, stop, restart, start and resume. Afterwards the
        // server on 8085 must answer again and serve the cached bytes.
        offline.pause().stop().restart().start().resume();
        assertArrayEquals(TILE, fetch("http://localhost:8085/osm/12/2463/1274.png", 200));
    }

    @Test
    public void tileErrorsWriteNothingAndServersRefuseOutsidePaths() throws Exception {
        String server = startTileServer();
        MapActivity map = open(false).get();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // This file sits outside the tiles directory; the requests below use .. to try to reach
        // it.
        Files.write(new File(files, "secret.txt").toPath(), "x".getBytes());

        // A layer name containing .. must create nothing outside the tiles directory, and a 404
        // from the tile server must write no file.
        js(map, "onTileLoad", "1,1,1", server + "tile.png", "../escape");
        js(map, "onTileLoad", "1,1,2", server + "missing.png", "osm");
        // Tiles load one by one in order: once this one is there, the two above are done.
        js(map, "onTileLoad", "1,1,3", server + "tile.png", "osm");
        waitForFile(new File(tilesDir(), "osm/1/1/3.png"));
        assertFalse(new File(files, "escape").exists());
        assertFalse(new File(tilesDir(), "osm/1/1/2.png").exists());

        // Paths that climb out of either server's root, and a tile that was never cached, all get
        // 404.
        fetch("http://localhost:8085/osm/../../secret.txt", 404);
        fetch("http://localhost:8084/offline/../secret.txt", 404);
        fetch("http://localhost:8085/osm/1/1/9.png", 404);
    }
}
