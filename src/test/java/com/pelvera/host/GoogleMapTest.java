/*
 * Exercises the Google map field of the Mapas form and the full-screen Google map on a Robolectric
 * device with native graphics, where drawing the map view into a bitmap shows what sits at a
 * coordinate. Each test starts a local map server for directions and geocoding and grants location
 * permissions; tearDown restores Play services presence and stops the server. Markers, lines and
 * areas are checked by comparing pixel colours at the point the map's projection gives for a
 * coordinate. Taps arrive as touch events at that point, and the POI list beside the map provides
 * the rows and the positions they were placed at.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.framework.R;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.data.MarkerData;
import com.pelvera.maps.script.MarkerScriptWrapper;
import com.pelvera.maps.support.FullScreenGoogleMapActivity;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mapserver.LocalMapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;

/**
 * The Google map field of the shipped app's Mapas form and the full-screen Google map, on the
 * stand-in for the Maps SDK, with Play services present on the device (the host's
 * ShadowPlayServices) and the local map server where the form's googleapis-url points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowListingAssetManager.class, ShadowPlayServices.class, ShadowFusedLocation.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleMapTest {

    /** The shops of the shipped app: name, latitude, longitude. */
    private static final Object[][] SHOPS = {
            { "Tienda Centro", 40.4168, -3.7038 }, { "Tienda Norte", 40.4530, -3.6883 }, { "Tienda Sur", 40.3920, -3.6980 } };
    /** Where the map places each shop, with a fourth known by its address only. */
    private static final List<String> PLACED = Arrays.asList("Tienda Centro@40.4168,-3.7038", "Tienda Norte@40.453,-3.6883", "Tienda Sol@40.4168,-3.7038", "Tienda Sur@40.392,-3.698");
    // Pixel colour expected at a marker's point; BACKGROUND is the colour where nothing is drawn.
    private static final int MARKER = Color.rgb(0xE5, 0x39, 0x35);
    private static final int BACKGROUND = Color.rgb(0xE8, 0xE4, 0xD8);

    // One server per test; its requests map counts the requests it receives, per kind.
    private LocalMapServer server;

    @Before
    public void setUp() throws Exception {
        XOneJavascript.reset();
        shadowOf(ProgramHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Reads its geocoding data from the CSV under stubs.
        server = new LocalMapServer(8189, Paths.get("stubs/mapserver/addresses.csv")).start();
    }

    @After
    public void tearDown() {
        // Play services presence is static shadow state that withoutPlayServices turns off, so it
        // is reset after every test.
        ShadowPlayServices.reset();
        server.stop();
    }

    private static XoneMapsViewEmbed googleMap(ProgramHost host) {
        // The field tagged GMAPA inside the tab content; a null GoogleMap fails here with the
        // host's description.
        XoneMapsViewEmbed map = host.top().findViewById(R.id.tabcontent).findViewWithTag("GMAPA");
        assertNotNull(host.describe(), map.getGoogleMap());
        return map;
    }

    /** The stand-in map's own view, in the map fragment's frame. */
    private static View mapView(XoneMapsViewEmbed map) {
        // The first child of the fragment's view is the view the map draws into.
        return ((ViewGroup) map.getMapFragment().getView()).getChildAt(0);
    }

    /** The colour the map shows at a point, as the screen laid it out. */
    private static int colourAt(XoneMapsViewEmbed map, double dLatitude, double dLongitude) {
        View view = mapView(map);
        // Draws the view at its laid-out size into an ARGB bitmap and reads the pixel at the
        // projected screen point, which must fall inside the view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Point point = map.getGoogleMap().getProjection().toScreenLocation(new LatLng(dLatitude, dLongitude));
        return bitmap.getPixel(point.x, point.y);
    }

    /** A finger's tap at a point of the map. */
    private static void tap(ProgramHost host, XoneMapsViewEmbed map, double dLatitude, double dLongitude) {
        Point point = map.getGoogleMap().getProjection().toScreenLocation(new LatLng(dLatitude, dLongitude));
        // Down, then up 60 ms later at the same point, forms a tap; settle lets its click handling
        // run.
        long lNow = SystemClock.uptimeMillis();
        mapView(map).dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView(map).dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 60, MotionEvent.ACTION_UP, point.x, point.y, 0));
        host.settle();
    }

    /** The rows of the POI list (its first entry is the map type button). */
    private static List<String> poiRows(XoneMapsViewEmbed map) {
        // The list is the field's second child; entry 0 is the map type button, so rows start at
        // 1, and sorting makes the result independent of list order.
        ListAdapter pois = ((ListView) map.getChildAt(1)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < pois.getCount(); i++)
            rows.add(String.valueOf(((Button) ((ViewGroup) pois.getView(i, null, map)).getChildAt(0)).getText()));
        java.util.Collections.sort(rows);
        return rows;
    }

    @Test
    public void theGoogleMapFieldShowsAMarkerAtEachRowsCoordinatesAndThePoiListListsTheRows() {
        XoneMapsViewEmbed map = googleMap(MapsTest.mapForm());
        for (Object[] shop : SHOPS)
            assertEquals(String.valueOf(shop[0]), MARKER, colourAt(map, (double) shop[1], (double) shop[2]));
        // A point with the first shop's latitude and the second shop's longitude lies between
        // markers and must show the background.
        assertEquals(BACKGROUND, colourAt(map, 40.4168, -3.6883));
        assertEquals(Arrays.asList("Tienda Centro", "Tienda Norte", "Tienda Sur"), poiRows(map));
    }

    @Test
    public void aTapOnAMarkerRunsItsRowsNode() throws Exception {
        ProgramHost host = MapsTest.mapForm();
        XoneMapsViewEmbed map = googleMap(host);
        // Taps the second shop's marker; afterwards only that row may have VISITADA set to SI.
        tap(host, map, 40.4530, -3.6883);
        ListAdapter pois = ((ListView) map.getChildAt(1)).getAdapter();
        List<String> visited = new ArrayList<>();
        for (int i = 1; i < pois.getCount(); i++) {
            IXoneObject row = ((MarkerData) pois.getItem(i)).getDataObject();
            if ("SI".equals(row.GetRawStringField("VISITADA")))
                visited.add(row.GetRawStringField("NAME"));
        }
        assertEquals(Arrays.asList("Tienda Norte"), visited);
    }

    @Test
    public void aScriptAddsAMarkerWithItsCallbackDrawsALineAndAnAreaAndRemovesThem() throws Exception {
        ProgramHost host = MapsTest.mapForm();
        XoneMapsViewEmbed map = googleMap(host);
        host.tap("Mi posicion");
        // The marker is given as a script object with its own callback, which the later tap on its
        // point runs, setting NAME on the form's object.
        MarkerScriptWrapper marker = map.addMarker(ProgramHost.<NativeObject>evaluate("{ latitude: 40.43, longitude: -3.695, tag: 'nueva', callback: function () { self.put('NAME', 'Marcada'); } }"));
        // A line along longitude -3.72 from latitude 40.40 to 40.46, so the point 40.43,-3.72 lies
        // on it.
        map.drawLine("linea", "#00C000", "normal", 40.40, -3.72, 40.46, -3.72);
        // A triangle with base at 40.40 from -3.675 to -3.655 and apex at 40.415,-3.665; at 40.405
        // it spans about -3.672 to -3.658, so -3.665 is inside.
        map.drawArea(ProgramHost.<NativeObject>evaluate("{ id: 'zona', fillcolor: '#FFC000', data: [{ latitude: 40.40, longitude: -3.675 }, { latitude: 40.40, longitude: -3.655 }, { latitude: 40.415, longitude: -3.665 }] }"));
        assertEquals(MARKER, colourAt(map, 40.43, -3.695));
        // Each drawing shows in the colour it was given: #00C000 for the line and #FFC000 for the
        // area.
        assertEquals(Color.rgb(0, 0xC0, 0), colourAt(map, 40.43, -3.72));
        assertEquals(Color.rgb(0xFF, 0xC0, 0), colourAt(map, 40.405, -3.665));

        tap(host, map, 40.43, -3.695);
        assertEquals("Marcada", map.getDataObject().GetRawStringField("NAME"));

        // After removal all three points must show the background again.
        assertTrue(map.removeMarker(marker));
        map.clearLine("linea");
        assertTrue(map.removeArea("zona"));
        assertEquals(BACKGROUND, colourAt(map, 40.43, -3.695));
        assertEquals(BACKGROUND, colourAt(map, 40.43, -3.72));
        assertEquals(BACKGROUND, colourAt(map, 40.405, -3.665));
    }

    @Test
    public void aRouteBetweenTwoRowsIsAskedOfTheLocalServerAndDrawnAndWithoutTheServerTheUserIsTold() {
        ProgramHost host = MapsTest.mapForm();
        XoneMapsViewEmbed map = googleMap(host);
        // from the Centro shop to the Norte shop, along the server's roads: north on -3.70, then east on 40.45
        map.drawRoute("ruta", 40.4530, -3.6883, 40.4168, -3.7038);
        host.settle();
        // Exactly one directions request reached the server.
        assertEquals(1, server.requests.get("directions").get());
        // A point on the road along -3.70 shows the route in blue; a point 0.01 east of it must
        // not.
        assertEquals(Color.BLUE, colourAt(map, 40.435, -3.70));
        assertEquals(BACKGROUND, colourAt(map, 40.435, -3.69));

        // With the server stopped, the next route request fails and the user is told by a toast.
        server.stop();
        map.drawRoute("otra", 40.3920, -3.6980, 40.4168, -3.7038);
        host.settle();
        assertEquals("No se pudo encontrar una ruta hacia el destino", ShadowToast.getTextOfLatestToast());
    }

    /** The Mapas form, on a device without a geocoder of its own, with a shop known by its address only. */
    private static ProgramHost mapFormWithAShopAtAnAddress() throws Exception {
        // without the device's geocoder the map asks the web service
        ShadowGeocoder.setIsPresent(false);
        ProgramHost host = new ProgramHost();
        host.start(null);
        File database = new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo/bd/gestion.db");
        // Inserts a fourth shop row, with an address but no coordinates, directly into the
        // database before login.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("INSERT INTO gen_tiendas (ROWID, NAME, DIRECCION) VALUES ('T4', 'Tienda Sol', 'Puerta del Sol 1, Madrid')");
        }
        host.logIn();
        host.tap("Mapas");
        host.tap("Tiendas de Madrid");
        return host;
    }

    /** Each row of the map's POI list with the position the map placed it at, sorted. */
    private static List<String> placedRows(XoneMapsViewEmbed map) throws Exception {
        // Coordinates print as Java doubles, so 40.4530 appears as 40.453; sorting makes the list
        // comparable with PLACED.
        ListAdapter pois = ((ListView) map.getChildAt(1)).getAdapter();
        List<String> placed = new ArrayList<>();
        for (int i = 1; i < pois.getCount(); i++) {
            MarkerData row = (MarkerData) pois.getItem(i);
            placed.add(row.getDataObject().GetRawStringField("NAME") + "@" + row.getLocation().latitude + "," + row.getLocation().longitude);
        }
        java.util.Collections.sort(placed);
        return placed;
    }

    @Test
    public void aRowWithoutCoordinatesIsPlacedAtItsAddressByTheGeocodingServiceOfTheFormsSetting() throws Exception {
        XoneMapsViewEmbed map = googleMap(mapFormWithAShopAtAnAddress());
        // The three rows with coordinates need no lookup, so a single geocode request is expected.
        assertEquals(1, server.requests.get("geocode").get());
        assertEquals(PLACED, placedRows(map));
    }

    @Test
    public void theMapButtonOpensTheFullScreenMapWithTheRows() throws Exception {
        ProgramHost host = mapFormWithAShopAtAnAddress();
        // the OpenStreetMap field above has no geocoding without the device's geocoder: its error is closed
        host.tap("OK");
        host.tap("Ver en el mapa");
        host.settle();
        assertTrue(host.describe(), host.top() instanceof FullScreenGoogleMapActivity);
        // The full-screen activity puts the map view as the first child of its content view.
        XoneMapsViewEmbed map = (XoneMapsViewEmbed) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(map.getGoogleMap());
        for (Object[] shop : SHOPS)
            assertEquals(String.valueOf(shop[0]), MARKER, colourAt(map, (double) shop[1], (double) shop[2]));
        // Here the list shows addresses rather than names, four rows sorted.
        assertEquals(Arrays.asList("Calle de Embajadores 200, Madrid", "Paseo de la Castellana 100, Madrid", "Puerta del Sol 1, Madrid", "Puerta del Sol 1, Madrid"), poiRows(map));
        // the shop known by its address only is placed through the button prop's googleapis-url, as the field places it
        assertEquals(PLACED, placedRows(map));
    }

    @Test
    public void theDevicesLocationChangesReachTheMapAndRunItsOnLocationChangedEvent() throws Exception {
        ProgramHost host = MapsTest.mapForm();
        XoneMapsViewEmbed map = googleMap(host);
        host.tap("Mi posicion");
        // Binds a script handler to the field's onlocationchanged event; it writes the reported
        // position into NAME.
        map.getDataObject().bind(false, "GMAPA", "onlocationchanged", ProgramHost.evaluate("function (e) { e.objItem.put('NAME', 'Aqui ' + e.latitude + ',' + e.longitude); }"));
        // The fix goes through the location manager's shadow; 40.4200 reaches the script as 40.42.
        GpsTest.reportPosition(40.4200, -3.7000);
        host.settle();
        assertEquals("Aqui 40.42,-3.7", map.getDataObject().GetRawStringField("NAME"));
        assertEquals(40.42, map.getGoogleMap().getMyLocation().getLatitude(), 0);
    }

    @Test
    public void withoutPlayServicesTheFormShowsTheirMessageAndNoMap() {
        // Static shadow flag, restored by tearDown.
        ShadowPlayServices.bPresent = false;
        ProgramHost host = MapsTest.mapForm();
        assertNotNull(host.topDialog());
        assertTrue(host.describe(), host.texts().toString().contains("won't run without Google Play services"));
        XoneMapsViewEmbed map = host.top().findViewById(R.id.tabcontent).findViewWithTag("GMAPA");
        // No map fragment is created; a dialog with Play services' message is shown instead.
        assertEquals(null, map.getMapFragment());
    }
}
