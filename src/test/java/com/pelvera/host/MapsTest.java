/*
 * Robolectric tests that open the app's map form through ProgramHost and check its OpenStreetMap
 * control against a LocalMapServer started before each test and stopped after. mapForm navigates
 * to the form, and control finds a control by its property tag. The tests then inspect the
 * osmdroid MapView's overlays and the control's POI list, or count the server's requests by kind.
 * Touch taps go through tap, which also advances the paused main looper. Two tests stop the server
 * partway through to check how the map behaves without it.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.openstreetmap.script.OpenStreetMarkerScriptWrapper;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mapserver.LocalMapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The map controls of the shipped app's Mapas form (its shops shown on an OpenStreetMap and on a
 * button that opens the full-screen map), with the local map server where the form's settings
 * point (127.0.0.1:8189).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowListingAssetManager.class, ShadowPlayServices.class, ShadowFusedLocation.class})
public class MapsTest {

    // Each test gets a new server; tests read its per-kind request counters ("tile", "fv", "fr")
    // to see what the map asked for.
    private LocalMapServer server;

    @Before
    public void startMapServer() throws Exception {
        // The server is assigned from start()'s return value, so the field holds a running server
        // before any test body runs.
        server = new LocalMapServer(8189, Paths.get("stubs/mapserver/addresses.csv")).start();
    }

    @After
    public void stopMapServer() {
        server.stop();
    }

    // Every test here starts from this: a new host, a login, the two menu taps, then a check that
    // an edit screen is on top, with host.describe() as the failure message.
    static ProgramHost mapForm() {
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.logIn();
        host.tap("Mapas");
        host.tap("Tiendas de Madrid");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        return host;
    }

    // The cast is unchecked, so a tag naming a different kind of view fails only at the caller's
    // assignment; a tag with no view gives null.
    private static <T> T control(ProgramHost host, String sProp) {
        return (T) host.top().findViewById(R.id.tabcontent).findViewWithTag(sProp);
    }

    // Keeps only the Marker overlays, in overlay order; polylines and other overlays are skipped.
    private static List<Marker> markers(MapView map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays())
            if (overlay instanceof Marker)
                markers.add((Marker) overlay);
        return markers;
    }

    // Returns the first marker with this title, or -1; a -1 passed on to markers.get throws
    // IndexOutOfBoundsException.
    private static int indexOf(List<Marker> markers, String sTitle) {
        for (int i = 0; i < markers.size(); i++)
            if (sTitle.equals(markers.get(i).getTitle()))
                return i;
        return -1;
    }

    /** A finger's tap: down and up, then the time a tap waits to be no double tap. */
    private static void tap(View view, float x, float y) {
        // Both events share the same down time, and the up comes 60 ms later, so they form one
        // short press.
        long lNow = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 60, MotionEvent.ACTION_UP, x, y, 0));
        // With the platform's default 300 ms double-tap timeout, this idles 400 ms of looper time,
        // so a single tap waiting out the double-tap window is delivered before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    @Test
    public void openStreetMapShowsARowMarkerAtItsCoordinatesATapRunsItsRowAndThePoiListListsTheRows() throws Exception {
        ProgramHost host = mapForm();
        XOneOpenStreetMapView osm = control(host, "OSM");
        MapView map = osm.getOpenStreetMap();
        List<Marker> markers = markers(map);
        // One marker per row of the form's data: three shops.
        assertEquals(3, markers.size());
        List<String> seen = new ArrayList<>();
        for (Marker marker : markers)
            seen.add(marker.getTitle() + "@" + marker.getPosition().getLatitude() + "," + marker.getPosition().getLongitude());
        // The strings are sorted so the check does not depend on the order the overlays were added
        // in.
        java.util.Collections.sort(seen);
        assertEquals(Arrays.asList("Tienda Centro@40.4168,-3.7038", "Tienda Norte@40.453,-3.6883", "Tienda Sur@40.392,-3.698"), seen);

        // The POI list is the control's second child. Position 0 is left out, so rows 1, 2 and 3
        // are Centro, Norte and Sur; that is why getItem(2) below is Norte.
        ListAdapter pois = ((ListView) osm.getChildAt(1)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < pois.getCount(); i++)
            rows.add(String.valueOf(((Button) ((ViewGroup) pois.getView(i, null, osm)).getChildAt(0)).getText()));
        assertEquals(Arrays.asList("Tienda Centro", "Tienda Norte", "Tienda Sur"), rows);

        // a user's tap on the drawn map, on the icon of a marker (it stands above its point)
        host.savePng(new File("target/maps-osm.png"));
        Marker norte = markers.get(indexOf(markers, "Tienda Norte"));
        // toPixels maps Norte's geo position to view pixels; the null asks it to allocate the
        // Point.
        Point point = map.getProjection().toPixels(norte.getPosition(), null);
        tap(map, point.x, point.y - 8);
        host.settle();
        OpenStreetMarkerData norteRow = (OpenStreetMarkerData) pois.getItem(2);
        assertEquals("Tienda Norte", norteRow.getDataObject().GetRawStringField("NAME"));
        assertEquals("SI", norteRow.getDataObject().GetRawStringField("VISITADA"));
        // Centro is not marked, so the tap ran only the tapped marker's row.
        assertNotEquals("SI", ((OpenStreetMarkerData) pois.getItem(1)).getDataObject().GetRawStringField("VISITADA"));
    }

    @Test
    public void tilesComeFromTheServerOfTheFormsSettingsAndWithoutTheServerTheMapStillShowsItsRows() throws Exception {
        // tiles that an earlier map of this process cached are not asked again
        new SqlTileWriter().purgeCache("OSM");
        ProgramHost host = mapForm();
        XOneOpenStreetMapView osm = control(host, "OSM");
        // Tiles load asynchronously, so the loop keeps drawing and settling for up to 20 s of
        // wall-clock time until the server counts a tile request.
        long lEnd = System.currentTimeMillis() + 20_000;
        while (server.requests.get("tile").get() == 0 && System.currentTimeMillis() < lEnd) {
            host.savePng(new File("target/maps-tiles.png"));
            host.settle();
        }
        assertTrue(server.requests.get("tile").get() > 0);
        // The first host is closed before the server stops, so the second map starts from scratch
        // with nothing to fetch tiles from.
        host.closeAll();

        server.stop();
        host = mapForm();
        osm = control(host, "OSM");
        host.savePng(new File("target/maps-no-tiles.png"));
        host.settle();
        assertEquals(3, markers(osm.getOpenStreetMap()).size());
        assertEquals(null, host.topDialog());
    }

    @Test
    public void aRouteBetweenTwoPointsIsAskedOfTheLocalServerAndDrawnAndWithoutTheServerTheScreenShowsTheError() throws Exception {
        ProgramHost host = mapForm();
        XOneOpenStreetMapView osm = control(host, "OSM");
        // from the Centro shop to the Norte shop
        osm.drawRoute("ruta", 40.4530, -3.6883, 40.4168, -3.7038);
        host.settle();
        // One route leads to two "fv" requests and one "fr" request on the server.
        assertEquals(2, server.requests.get("fv").get());
        assertEquals(1, server.requests.get("fr").get());
        Polyline line = null;
        for (Overlay overlay : osm.getOpenStreetMap().getOverlays())
            if (overlay instanceof Polyline && "ruta".equals(((Polyline) overlay).getId()))
                line = (Polyline) overlay;
        assertNotNull(line);
        // The route is checked only at its ends; the tolerance of 1e-6 makes these near-exact
        // matches on the server's crossing coordinates.
        List<GeoPoint> points = line.getActualPoints();
        // from the road crossing closest to the start to the one closest to the end
        assertEquals(40.42, points.get(0).getLatitude(), 1e-6);
        assertEquals(-3.70, points.get(0).getLongitude(), 1e-6);
        assertEquals(40.45, points.get(points.size() - 1).getLatitude(), 1e-6);
        assertEquals(-3.69, points.get(points.size() - 1).getLongitude(), 1e-6);

        server.stop();
        // A second route with a new id after the server is gone should end in a dialog; describe()
        // explains the screen if it does not.
        osm.drawRoute("otra", 40.3920, -3.6980, 40.4168, -3.7038);
        host.settle();
        assertNotNull(host.describe(), host.topDialog());
    }

    @Test
    public void aMarkerAScriptAddsToTheOpenStreetMapRunsItsCallbackWhenTapped() throws Exception {
        ProgramHost host = mapForm();
        XOneOpenStreetMapView osm = control(host, "OSM");
        // a node of the form sets up the program's script scope, where the script's options are made
        host.tap("Mi posicion");
        // evaluate returns a script object whose callback writes NAME through self. Tapping the
        // marker must run it with the form's data object as self.
        NativeObject options = ProgramHost.evaluate("{latitude: 40.42, longitude: -3.695, callback: function() { self.put('NAME', 'MARCADOR'); }}");
        OpenStreetMarkerScriptWrapper marker = osm.addMarker(options);
        MapView map = osm.getOpenStreetMap();
        host.savePng(new File("target/maps-osm-script.png"));
        Point point = map.getProjection().toPixels(marker.getMarker().getPosition(), null);
        // The tap lands 8 px above the marker's point, where its icon is drawn.
        tap(map, point.x, point.y - 8);
        host.settle();
        assertEquals("MARCADOR", ((EditViewHyper) host.top()).getDataObject().get("NAME"));
    }
}
