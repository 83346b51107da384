/*
 * Loads map markers for a data collection on a background thread. It reads the collection's
 * mapview-* property mappings, loads the objects and finds a GeoPoint for each one, trying
 * latitude/longitude fields first and then geocoding the address. It also gathers an icon file and
 * a description and publishes one OpenStreetMarkerData per object. On the UI thread,
 * onProgressUpdate turns each one into an osmdroid Marker, adds it to the POI list adapter and to
 * the map overlay, and onPostExecute zooms and sets the drawer lock. A failure is returned from
 * doInBackground as the task result rather than thrown, and is reported to the activity. The map
 * view is held weakly, and losing it counts as cancellation.
 */
package com.pelvera.android.openstreetmap.threads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.openstreetmap.R;
import com.pelvera.android.openstreetmap.adapters.OpenStreetPoisListAdapter;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class OpenStreetLoadMarkersAsyncTask extends AsyncTask<Void, OpenStreetMarkerData, Exception>
{
    /**
     * Used as the background thread name, with the collection name appended when there is one.
     */
    private static final String TAG = "LoadMarkersAsyncTask";

    /**
     * When this reference is cleared, isCancelledExtended reports true and all further work stops.
     */
    private final WeakReference<XOneOpenStreetMapView> weakReferenceMapView;
    private final OpenStreetPoisListAdapter poisListAdapter;
    /**
     * When true, objects with no location are skipped; when false, the first such object aborts
     * the whole load with LocationNotFoundException.
     */
    private final boolean bIgnoreGeocodingErrors;

    /**
     * These mapping fields are filled in doInBackground before loadItemsWithLoadAll reads them;
     * each is null when the collection declares no matching prop.
     */
    private String sPropAddress;
    private String sPropLongitude;
    private String sPropLatitude;
    private String sPropMarkerIcon;
    private IXmlNodeList lstPropDescription;
    private final IXoneCollection dataCollection;

    public OpenStreetLoadMarkersAsyncTask(XOneOpenStreetMapView mapView, OpenStreetPoisListAdapter adapter, boolean bIgnoreGeocodingErrors, IXoneCollection dataCollection)
    {
        weakReferenceMapView = new WeakReference<XOneOpenStreetMapView>(mapView);
        this.poisListAdapter = adapter;
        this.dataCollection = dataCollection;
        this.bIgnoreGeocodingErrors = bIgnoreGeocodingErrors;
    }

    /**
     * True only when "check-owner" is enabled (it defaults to true), the owner exists and its
     * object id string is empty; any exception while reading the id gives false. A true result
     * makes the loader skip LoadAll.
     */
    private static boolean checkIfNewContentObject(IXoneCollection dataCollection) throws Exception {
        if (dataCollection == null) {
            return false;
        }

        if (!StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("check-owner"), true)) {
            return false;
        }

        if (dataCollection.getOwnerObject() == null) {
            return false;
        }

        try {
            String ownerObjectId = dataCollection.getOwnerObject().GetObjectIdString();
            return TextUtils.isEmpty((ownerObjectId));
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Uses the platform Geocoder when it is present and the API level is Gingerbread or later, and
     * takes only the first match. Otherwise it falls back to getLatLngWithGeocoderHttpRequest. No
     * match or an IOException gives null.
     */
    public static GeoPoint getLatLngWithGeocoder(Context context, String sLocation)
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (!Geocoder.isPresent()) {
                    return getLatLngWithGeocoderHttpRequest(context, sLocation);
                }

                Geocoder geocoder = new Geocoder(context);
                List<Address> addresses = geocoder.getFromLocationName(sLocation, 1);
                if ((addresses == null) || (addresses.size() == 0)) {
                    return null;
                }
                Address location = addresses.get(0);
                return new GeoPoint(location.getLatitude(), location.getLongitude());
            }

            return getLatLngWithGeocoderHttpRequest(context, sLocation);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static GeoPoint getLatLngWithGeocoderHttpRequest(Context context, String sLocation)
    {
        throw new UnsupportedOperationException("Not implemented");
    }


    /**
     * A null node yields null rather than throwing.
     */
    public static String GetNodeAttr(IXmlNode node, String key)
    {
        if (node == null) {
            return null;
        }

        return node.getAttrValue(key);
    }


    /**
     * A missing node or an empty attribute value both yield defaultValue; for example, an
     * attribute set to "" returns the default.
     */
    public static String GetNodeAttr(IXmlNode node, String key, String defaultValue)
    {
        if (node == null) {
            return defaultValue;
        }

        String value = node.getAttrValue(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }


    private XOneOpenStreetMapView getMapView()
    {
        return weakReferenceMapView.get();
    }

    /**
     * The collection is loaded only if it is not already full, the owner check is false and
     * "manual-load" is not true. Cancellation is checked between every slow step, so a destroyed
     * map view stops the loop promptly while markers already published stay on the map.
     */
    private void loadItemsWithLoadAll() throws Exception
    {
        if (isCancelledExtended()) {
            return;
        }

        if (!dataCollection.getFull() && !checkIfNewContentObject(dataCollection)) {
            if (!StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false)) {
                dataCollection.LoadAll();
            }
        }

        if (isCancelledExtended()) {
            return;
        }

        long count = dataCollection.getCount();
        for (int i = 0; i < count; i++) {
            IXoneObject dataObject = dataCollection.get(i);
            // The address is read even when coordinates exist, because it is also stored as the
            // marker snippet.
            String sStreetAddress = dataObject.GetRawStringField(sPropAddress);

            GeoPoint geoPoint = findLocationByLatitudeLongitude(dataObject);
            if (isCancelledExtended()) {
                return;
            }

            if (geoPoint == null) {
                geoPoint = findLocationByAddress(sStreetAddress);
            }

            if (isCancelledExtended()) {
                return;
            }

            if (geoPoint == null) {
                if (!bIgnoreGeocodingErrors) {
                    // This escapes the loop and doInBackground, which catches it and returns it as
                    // the task result.
                    throw new LocationNotFoundException("Error, cannot find location on map");
                }
                continue;
            }

            OpenStreetMarkerData openDataObject = new OpenStreetMarkerData();
            openDataObject.setDataObject(dataObject);
            openDataObject.setAddress(sStreetAddress);
            openDataObject.setLocation(geoPoint);
            addMarkerIcon(openDataObject);
            addDescription(openDataObject);

            // Hands the data to onProgressUpdate on the UI thread, so markers appear one at a time
            // while loading continues.
            publishProgress(openDataObject);
            if (isCancelledExtended()) {
                return;
            }
        }
    }

    /**
     * Both field names must be configured. An empty field value counts as "0", and (0, 0) is
     * treated as no location: lat "" with lng "0" returns null, so a point at exactly 0,0 falls
     * back to address geocoding.
     */
    private GeoPoint findLocationByLatitudeLongitude(IXoneObject dataObject) throws Exception
    {
        if (TextUtils.isEmpty(sPropLatitude)) {
            return null;
        }

        if (TextUtils.isEmpty(sPropLongitude)) {
            return null;
        }

        String lat = dataObject.GetRawStringField(sPropLatitude);
        String lng = dataObject.GetRawStringField(sPropLongitude);

        if (TextUtils.isEmpty(lat)) {
            lat = "0";
        }

        if (TextUtils.isEmpty(lng)) {
            lng = "0";
        }

        double dLatitutde = NumberUtils.SafeToDouble(lat, 0);
        double dLongitude = NumberUtils.SafeToDouble(lng, 0);
        if ((dLatitutde == 0) && (dLongitude == 0)) {
            return null;
        }

        return new GeoPoint(dLatitutde, dLongitude);
    }

    /**
     * Returns null when the map view is gone, because geocoding needs its Context, or when the
     * address is empty.
     */
    private GeoPoint findLocationByAddress(String sStreetAddress)
    {
        XOneOpenStreetMapView mapView = getMapView();
        if (mapView == null) {
            return null;
        }

        if (TextUtils.isEmpty(sStreetAddress)) {
            return null;
        }

        return getLatLngWithGeocoder(mapView.getContext(), sStreetAddress);
    }

    /**
     * The icon field value is resolved to an absolute path under the application's path. The file
     * is not checked for existence here; onProgressUpdate does that before using it.
     */
    private void addMarkerIcon(OpenStreetMarkerData openDataObject) throws Exception
    {
        if (TextUtils.isEmpty(sPropMarkerIcon)) {
            return;
        }

        IXoneApp appData = getAppData();
        if (appData == null) {
            return;
        }

        String sIcon = StringUtils.SafeToString(openDataObject.getDataObject().GetRawStringField(sPropMarkerIcon));
        if (TextUtils.isEmpty(sIcon)) {
            return;
        }

        String sFullPathIcon = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(), sIcon, false, 2);
        if (!TextUtils.isEmpty(sFullPathIcon)) {
            openDataObject.setMarkerIcon(new File(sFullPathIcon));
        }
    }


    /**
     * Joins the values of every mapview-description prop in list order with "\n"; two props
     * holding "Bar" and "Main St" give "Bar\nMain St". It relies on lstPropDescription having been
     * set in doInBackground.
     */
    private void addDescription(OpenStreetMarkerData openDataObject) throws Exception
    {
        StringBuilder sDescriptionBuilder = new StringBuilder();
        for (int i = 0; i < lstPropDescription.count(); i++) {
            if (sDescriptionBuilder.length() > 0) {
                sDescriptionBuilder.append("\n");
            }

            IXoneObject xoObject = openDataObject.getDataObject();
            IXmlNode nodeDescription = lstPropDescription.get(i);
            String sPropertyName = GetNodeAttr(nodeDescription, "name");
            String sDescription = xoObject.GetRawStringField(sPropertyName);
            sDescriptionBuilder.append(sDescription);
        }

        openDataObject.setDescription(sDescriptionBuilder.toString());
    }


    public IXoneAndroidApp getAndroidApp()
    {
        XOneOpenStreetMapView mapView = getMapView();
        if (mapView == null) {
            return null;
        }
        // The cast throws ClassCastException if the application context does not implement
        // IXoneAndroidApp.
        return (IXoneAndroidApp) mapView.getContext().getApplicationContext();
    }

    public IXoneApp getAppData()
    {
        IXoneAndroidApp appAndroidApp = getAndroidApp();
        if (appAndroidApp == null) {
            return null;
        }
        return appAndroidApp.appData();
    }

    public IXoneActivity getActivity()
    {
        XOneOpenStreetMapView mapView = getMapView();
        if (mapView == null) {
            return null;
        }
        // The view's Context is cast directly to IXoneActivity.
        return (IXoneActivity) mapView.getContext();
    }

    /**
     * Treating a collected map view as cancelled lets every existing check also stop work once the
     * view is gone.
     */
    public boolean isCancelledExtended()
    {
        if (getMapView() == null) {
            return true;
        }

        return super.isCancelled();
    }

    @Override
    protected void onPreExecute()
    {
        // Runs on the UI thread before doInBackground and clears POIs left from any earlier load.
        poisListAdapter.reset();
    }

    @Override
    protected void onProgressUpdate(OpenStreetMarkerData... values)
    {
        if (isCancelledExtended()) {
            return;
        }

        XOneOpenStreetMapView mapView = getMapView();
        if (mapView == null) {
            return;
        }

        MapView openstreet = mapView.getOpenStreetMap();
        if (openstreet == null) {
            return;
        }

        try {
            for (OpenStreetMarkerData markerData : values) {
                if (markerData == null) {
                    continue;
                }

                GeoPoint geoPoint = (GeoPoint) markerData.getLocation();
                Marker marker = new Marker(openstreet);
                marker.setPosition(geoPoint);
                marker.setAnchor(Marker.ANCHOR_CENTER , Marker.ANCHOR_BOTTOM);

                // A custom icon is used only if its file exists and is a regular file; otherwise
                // the built-in POI drawable is shown.
                if ((markerData.getMarkerIcon() != null) && (markerData.getMarkerIcon().exists()) && (markerData.getMarkerIcon().isFile())) {
                    marker.setIcon(Drawable.createFromPath(markerData.getMarkerIcon().getAbsolutePath()));
                } else {
                    marker.setIcon(mapView.getResources().getDrawable(R.drawable.ic_spotlight_poi));
                }

                marker.setTitle(markerData.getDescription());
                marker.setSnippet(markerData.getAddress());
                // The map view receives marker clicks.
                marker.setOnMarkerClickListener(mapView);

                String newId = marker.getId();
                // A marker with no id gets a random 10-letter id. The same id is stored on the
                // data object so that list entries can be matched to overlay markers.
                if (TextUtils.isEmpty(newId)) {
                    newId = Utils.getRandomAlphabeticString(10);
                }

                marker.setId(newId);
                markerData.setOpenStreetMarkerId(newId);
                poisListAdapter.add(markerData);

                mapView.addNewOverlay(1, marker);
            }
        } catch (Exception e) {
            mapView.handleError(e);
        }
    }

    @Override
    protected void onPostExecute(Exception error)
    {
        // A non-null value is the exception that doInBackground caught and returned.
        if (error != null) {
            handleError(error);
            return;
        }

        try {
            XOneOpenStreetMapView mapView = getMapView();
            if (mapView == null) {
                return;
            }

            if (isCancelledExtended()) {
                return;
            }

            if (mapView.isZoomToPois()) {
                // The zoom is given a copy of the adapter's POI locations.
                mapView.zoomToCoverAllMarkers(poisListAdapter.getPoisLocationCopy());
            }

            // Drawer lock modes: 0 = unlocked, 1 = locked closed
            if (poisListAdapter.getCount() > 0) {
                mapView.setDrawerLockMode(0);
                poisListAdapter.notifyDataSetChanged();
            } else {
                mapView.setDrawerLockMode(1);
            }

        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * When the task is cancelled or there is no activity, the error is only printed; otherwise the
     * activity handles it.
     */
    private void handleError(Exception error)
    {
        if (error == null) {
            return;
        }

        if (isCancelledExtended()) {
            error.printStackTrace();
            return;
        }

        IXoneActivity activity = getActivity();
        if (activity == null) {
            error.printStackTrace();
            return;
        }

        activity.handleError(error);
    }


    @Override
    protected Exception doInBackground(Void... params)
    {
        String sThreadName = TAG;
        if (dataCollection != null) {
            sThreadName = sThreadName + "::" + dataCollection.getName();
        }
        // For example, a collection named Clients gives the thread name
        // "LoadMarkersAsyncTask::Clients".
        Thread.currentThread().setName(sThreadName);

        try {

            if (isCancelledExtended()) {
                return null;
            }

            IXmlNode nodeCollection = dataCollection.getProperties();
            // Each mapping is the "name" attribute of the prop node selected by the given
            // mapview-* attribute with the value "true"; no such node gives null.
            sPropAddress = GetNodeAttr(nodeCollection.SelectSingleNode("prop", "mapview-address", "true"), "name");
            sPropLatitude = GetNodeAttr(nodeCollection.SelectSingleNode("prop", "mapview-latitude", "true"), "name");
            sPropLongitude = GetNodeAttr(nodeCollection.SelectSingleNode("prop", "mapview-longitude", "true"), "name");
            lstPropDescription = nodeCollection.SelectNodes("prop", "mapview-description", "true");
            sPropMarkerIcon = GetNodeAttr(nodeCollection.SelectSingleNode("prop", "mapview-marker-icon", "true"), "name");

            if (isCancelledExtended()) {
                return null;
            }

            loadItemsWithLoadAll();

        } catch (Exception e) {
            // The exception is returned instead of thrown, so onPostExecute can report it on the
            // UI thread.
            return e;
        }

        return null;
    }

    /**
     * Unchecked, so it can leave loadItemsWithLoadAll directly; doInBackground's catch still turns
     * it into the task result.
     */
    private static class LocationNotFoundException extends RuntimeException
    {

        public LocationNotFoundException(String detailMessage)
        {
            super(detailMessage);
        }

    }
}
