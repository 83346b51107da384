/*
 * Loads the records of a data collection on a background thread, works out a map position for each
 * one, and adds one Google Map marker and one list entry per placed record on the UI thread.
 * doInBackground first reads, from the collection's prop nodes flagged with mapview-* attributes,
 * which fields hold the address, latitude, longitude, description and icon, and stores those field
 * names in instance fields that the record loop and its helpers read afterwards. Each record tries
 * stored coordinates first, then geocoding of its address. Placed records pass through
 * publishProgress to onProgressUpdate, and onPostExecute zooms and sets the drawer. The map view
 * is held weakly, and once it is gone the task behaves as cancelled.
 */
package com.pelvera.maps.asynctasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Background failures are returned as the task result rather than thrown, so they reach
 * onPostExecute on the UI thread and are reported there through handleError.
 */
public class GoogleMapLoadMarkersAsyncTask extends AsyncTask<Void, com.pelvera.maps.data.MarkerData, Exception> {
    private final static String TAG = "GoogleMapLoadMarkersAsyncTask";

    /**
     * Unchecked so it can leave the record loop without a throws clause; doInBackground catches it
     * like any other exception and returns it as the result.
     */
    private static class LocationNotFoundException extends RuntimeException {
        public LocationNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * A weak reference keeps the task from holding the view and its context alive; when get()
     * yields null, isCancelledExtended reports true and each loop stage returns early.
     */
    private final WeakReference<com.pelvera.maps.ui.XoneMapsViewEmbed> weakReferenceMapView;
    /**
     * Touched only from onPreExecute, onProgressUpdate and onPostExecute, which AsyncTask runs on
     * the UI thread.
     */
    private final com.pelvera.maps.ui.PoisListAdapter poisListAdapter;
    /**
     * When true, a record with no resolvable position is skipped; when false, the first such
     * record ends the whole load with LocationNotFoundException.
     */
    private final boolean bIgnoreGeocodingErrors;
    private final IXoneCollection dataCollection;
    /**
     * Used only in onProgressUpdate, where markers are added on the UI thread.
     */
    private final com.google.android.gms.maps.GoogleMap googleMap;

    public GoogleMapLoadMarkersAsyncTask(final com.pelvera.maps.ui.XoneMapsViewEmbed mapView,
                                         final com.pelvera.maps.ui.PoisListAdapter poisListAdapter,
                                         final IXoneCollection dataCollection,
                                         final boolean bIgnoreGeocodingErrors,
                                         final GoogleMap googleMap) {
        this.weakReferenceMapView = new WeakReference<>(mapView);
        this.poisListAdapter = poisListAdapter;
        this.dataCollection = dataCollection;
        this.bIgnoreGeocodingErrors = bIgnoreGeocodingErrors;
        this.googleMap = googleMap;
    }

    private com.pelvera.maps.ui.XoneMapsViewEmbed getMapView() {
        return weakReferenceMapView.get();
    }

    /**
     * Returns true only when owner checking is on ("check-owner" defaults to true), the collection
     * has an owner object, and that owner's id string is empty; the caller then skips LoadAll. An
     * exception while reading the id counts as false.
     */
    private static boolean checkIfNewContentObject(IXoneCollection dataCollection) throws Exception {
        if (dataCollection == null) return false;

        final boolean bCheckOwner = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("check-owner"), true);
        if (!bCheckOwner) return false;

        final IXoneObject dataObject = dataCollection.getOwnerObject();
        if (dataObject == null) return false;

        try {
            final String idObject = dataObject.GetObjectIdString();
            return TextUtils.isEmpty(idObject);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Field names set by doInBackground before loadItemsWithLoadAll runs; each is null when
     * GetNodeAttr gets no node, which the helpers treat as "feature not configured".
     */
    private IXmlNodeList lstPropDescription;
    private String sPropAddress, sPropMarkerIcon;
    private String sPropLatitude, sPropLongitude;
    /**
     * Loads the collection when needed, then walks every record by index, so the records are read
     * on this background thread. Cancellation is checked after each slow step (loading, coordinate
     * lookup, geocoding, publishing), so a closed view stops the loop before the next record.
     */
    private void loadItemsWithLoadAll() throws Exception {
        //Salir si ya no hay UI
        if (isCancelledExtended()) return;

        //No es necesario hacer "LoadAll()" si la colección ya tiene los datos cargados.
        if (!dataCollection.getFull() && !checkIfNewContentObject(dataCollection)) {
            // "manual-load" defaults to false; when true the collection is used as it stands, even
            // if not full.
            final boolean bManualLoad = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false);
            if (!bManualLoad) dataCollection.LoadAll();
        }

        if (isCancelledExtended()) return;

        // The count is read once, after any LoadAll, so the loop sees the loaded records.
        final long lCount = dataCollection.getCount();
        for (int i = 0; i < lCount; i++) {
            final IXoneObject xoneObject = dataCollection.get(i);
            // The address is read before the coordinate lookup because it is stored on the marker
            // data even when coordinates supply the position.
            final String sAddress = xoneObject.GetRawStringField(sPropAddress);

            LatLng markerPosition = null;

            //1ro: buscar por latidud/longitude
            markerPosition = findLocationByLatitudeLongitude(xoneObject);

            if (isCancelledExtended()) return;

            //2do: Buscar por dirección
            if (markerPosition == null) markerPosition = findLocationByAddress(sAddress);

            if (isCancelledExtended()) return;

            //3ro: si no se pudo encontrar posición, error salvo que se ignoren los errores de geocodificación
            if (markerPosition == null) {
                // Markers already published for earlier records stay on the map; only the
                // remaining records are abandoned.
                if (!bIgnoreGeocodingErrors) throw new LocationNotFoundException("Error, cannot find location on map");
            } else {
                final com.pelvera.maps.data.MarkerData markerData = new com.pelvera.maps.data.MarkerData();
                markerData.setDataObject(xoneObject);
                markerData.setAddress(sAddress);
                markerData.setLocation(markerPosition);

                //Icono
                addMarkerIcon(markerData);

                //Description
                addDescription(markerData);

                publishProgress(markerData);

                if (isCancelledExtended()) return;
            }
        }
    }

    /**
     * Returns null when either field name is unset, or when both values come out as 0. Empty
     * values become "0", and 0 is also the fallback passed to SafeToDouble. Example: latitude
     * "40.4" and longitude "" give LatLng(40.4, 0), while two empty values give null and the
     * caller falls back to the address. A point at exactly 0,0 therefore can never come from the
     * coordinate fields.
     */
    private LatLng findLocationByLatitudeLongitude(final IXoneObject xoneObject) throws Exception {
        if (TextUtils.isEmpty(sPropLatitude) || TextUtils.isEmpty(sPropLongitude)) return null;

        String sLatitude = xoneObject.GetRawStringField(sPropLatitude);
        String sLongitude = xoneObject.GetRawStringField(sPropLongitude);

        if (TextUtils.isEmpty(sLatitude)) sLatitude = "0";
        if (TextUtils.isEmpty(sLongitude)) sLongitude = "0";

        final double dLatitude = NumberUtils.SafeToDouble(sLatitude, 0);
        final double dLongitude = NumberUtils.SafeToDouble(sLongitude, 0);

        if (dLatitude == 0 && dLongitude == 0) {
            return null;
        } else {
            return new LatLng(dLatitude, dLongitude);
        }
    }

    /**
     * Null when the view is gone or the address is empty; otherwise the view supplies both the
     * context and the web API base URL for geocoding.
     */
    private LatLng findLocationByAddress(final String sAddress) {
        final com.pelvera.maps.ui.XoneMapsViewEmbed mapView = getMapView();
        if (mapView == null) return null;

        if (TextUtils.isEmpty(sAddress)) return null;

        return getLatLngWithGeocoder(mapView.getContext(), mapView.getApiUrl(), sAddress);
    }

    /**
     * Resolves the record's icon value to an absolute file path through the app's name and path;
     * whether the file exists is checked only later, in onProgressUpdate.
     */
    private void addMarkerIcon(final com.pelvera.maps.data.MarkerData markerData) throws Exception {
        if (TextUtils.isEmpty(sPropMarkerIcon)) return;

        final IXoneApp appData = getAppData();
        if (appData == null) return;

        final String sMarkerIcon = StringUtils.SafeToString(markerData.getDataObject().GetRawStringField(sPropMarkerIcon));
        if (TextUtils.isEmpty(sMarkerIcon)) return;

        final String sPathFile = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(), sMarkerIcon, false, 2);
        if (TextUtils.isEmpty(sPathFile)) return;

        markerData.setMarkerIcon(new File(sPathFile));
    }

    /**
     * Joins the value of each description field with newlines, in node order; for two description
     * props whose values are "A" and "B" the result is "A\nB". With no description props the
     * description is the empty string.
     */
    private void addDescription(final com.pelvera.maps.data.MarkerData markerData) throws Exception {
        final StringBuilder sbDescription = new StringBuilder();
        for (int i = 0; i < lstPropDescription.count(); i++) {
            if (sbDescription.length() > 0) sbDescription.append("\n");
            sbDescription.append(markerData.getDataObject().GetRawStringField(GetNodeAttr(lstPropDescription.get(i), "name")));
        }
        markerData.setDescription(sbDescription.toString());
    }

    /**
     * Uses the platform Geocoder when it is present and falls back to the Google Geocoding web
     * service at sApiUrl (https://maps.googleapis.com/maps/api/) otherwise. Only the first match is
     * kept. An IOException from the platform geocoder returns null without trying the web service.
     * Both paths do network I/O, so this must run off the UI thread.
     */
    public static com.google.android.gms.maps.model.LatLng getLatLngWithGeocoder(final Context context, final String sApiUrl, final String sAddress) {
        try {
            // Geocoder.isPresent only exists from API level 9, hence the version check before
            // calling it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                if (Geocoder.isPresent()) {
                    final Geocoder obGC = new Geocoder(context);
                    // Requests at most one match.
                    final List<Address> addressLst = obGC.getFromLocationName(sAddress, 1);

                    if (addressLst == null || addressLst.size() == 0) {
                        return null;
                    } else {
                        final Address address = addressLst.get(0);
                        return new com.google.android.gms.maps.model.LatLng(address.getLatitude(), address.getLongitude());
                    }
                } else {
                    return getLatLngWithGeocoderHttpRequest(context, sApiUrl, sAddress);
                }
            } else {
                return getLatLngWithGeocoderHttpRequest(context, sApiUrl, sAddress);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds sApiUrl + "geocode/json?key=<key>&address=<address>", so sApiUrl must end with a
     * slash. The address is form-encoded; "Main St 1" becomes "Main+St+1". Any IO or JSON failure
     * returns null.
     */
    private static com.google.android.gms.maps.model.LatLng getLatLngWithGeocoderHttpRequest(final Context context, final String sApiUrl, final String sAddress) {
        OutputStream output = null;
        InputStream response = null;
        InputStreamReader reader = null;
        BufferedReader inBr = null;
        HttpURLConnection connection = null;

        try {
            final StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(sApiUrl);
            sbUrl.append("geocode/json?key=");
            sbUrl.append(com.pelvera.maps.tools.GoogleMapTools.getApiKey(context));
            sbUrl.append("&address=");
            sbUrl.append(URLEncoder.encode(sAddress, "UTF-8"));

            final URL url = new URL(sbUrl.toString());

            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");

            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + "UTF-8");

            // HttpURLConnection.getInputStream throws IOException for error responses, so those
            // end in the catch and return null; the range check below then admits codes 200
            // through 300.
            response = connection.getInputStream();

            final int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= HttpURLConnection.HTTP_MULT_CHOICE) {
                reader = new InputStreamReader(response);

                inBr = new BufferedReader(reader);

                String line;
                final StringBuilder sb = new StringBuilder();
                while ((line = inBr.readLine()) != null) {
                    sb.append(line).append('\n');
                }

                final JSONObject jResult = new JSONObject(sb.toString());
                final String sStatus = jResult.getString("status");

                // Any status other than OK, compared without case, yields null rather than reading
                // the results array.
                if (TextUtils.isEmpty(sStatus)) return null;

                if (sStatus.compareToIgnoreCase("OK") != 0) return null;

                final JSONArray jResults = jResult.getJSONArray("results");

                // Only the first result is used. A missing key or an empty array makes the getters
                // throw JSONException, which is caught and gives null.
                final JSONObject jSubRes = jResults.getJSONObject(0);
                final JSONObject jGeometry = jSubRes.getJSONObject("geometry");
                final JSONObject jLatLng = jGeometry.getJSONObject("location");

                return new com.google.android.gms.maps.model.LatLng(jLatLng.getDouble("lat"), jLatLng.getDouble("lng"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns inside the try, so streams and the
            // connection are released each time.
            Utils.closeSafely(output, response, reader, inBr);
            Utils.disconnectSafely(connection);
        }

        return null;
    }

    /**
     * Casts the application context, so the application class must implement IXoneAndroidApp or
     * this throws ClassCastException.
     */
    public IXoneAndroidApp getAndroidApp() {
        XoneMapsViewEmbed mapView = getMapView();
        if (mapView == null) return null;
        Context context = mapView.getContext();
        return (IXoneAndroidApp)context.getApplicationContext();
    }
    public IXoneApp getAppData() {
        IXoneAndroidApp xoneAndroidApp = getAndroidApp();
        if (xoneAndroidApp == null) return null;
        return xoneAndroidApp.appData();
    }
    /**
     * The view's context is cast directly, so the view must be hosted in an IXoneActivity.
     */
    public IXoneActivity getActivity() {
        XoneMapsViewEmbed mapView = getMapView();
        if (mapView == null) return null;
        Context context = mapView.getContext();
        return (IXoneActivity)context;
    }

    /**
     * True when the view has been collected or cancel() was called; the background steps and UI
     * callbacks use it to stop early.
     */
    public boolean isCancelledExtended() {
        XoneMapsViewEmbed mapView = getMapView();
        if (mapView == null) return true;

        return isCancelled();
    }

    public static String GetNodeAttr(final IXmlNode xmlNode, final String attName) {
        if (xmlNode == null) return null;
        return xmlNode.getAttrValue(attName);
    }
    /**
     * Unlike the two-argument form, an empty attribute value also falls back to defaultValue.
     */
    public static String GetNodeAttr(final IXmlNode xmlNode, final String attName, final String defaultValue) {
        if (xmlNode == null) return defaultValue;

        final String sAttr = xmlNode.getAttrValue(attName);
        if (TextUtils.isEmpty(sAttr)) return defaultValue;

        return sAttr;
    }

    /**
     * Errors reach the activity only while the task is live and an activity is available;
     * otherwise the stack trace is printed.
     */
    private void handleError(Exception ex) {
        if (ex == null) return;

        if (isCancelledExtended()) {
            ex.printStackTrace();
        } else {
            IXoneActivity activity = getActivity();
            if (activity != null) {
                activity.handleError(ex);
            } else {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // Clears the list before any marker is published, so a new run starts with an empty list.
        try {
            poisListAdapter.reset();
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    protected void onProgressUpdate(com.pelvera.maps.data.MarkerData... results) {
        // Each marker is added here on the UI thread, and its map id is stored on the marker data
        // before the entry goes to the adapter.
        if (isCancelledExtended()) return;

        try {
            for (com.pelvera.maps.data.MarkerData markerData : results) {
                if (markerData == null) continue;

                LatLng location = markerData.getLocation();
                if (location == null) continue;
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(location);

                // A custom icon is used only when the path names an existing regular file;
                // otherwise the map's default marker is shown.
                if (markerData.getMarkerIcon() != null && markerData.getMarkerIcon().exists() && markerData.getMarkerIcon().isFile()) {
                    markerOptions.icon(BitmapDescriptorFactory.fromPath(markerData.getMarkerIcon().getAbsolutePath()));
                }

                Marker markerAdded = googleMap.addMarker(markerOptions);
                markerData.setGoogleMarkerId(markerAdded.getId());

                poisListAdapter.add(markerData);
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    protected void onPostExecute(Exception ex) {
        // AsyncTask calls this only for tasks not cancelled; a non-null result is the exception
        // that stopped doInBackground.
        if (ex != null) {
            handleError(ex);
        } else {
            try {
                XoneMapsViewEmbed mapView = getMapView();
                if (mapView == null) return;

                if (isCancelledExtended()) return;

                if (mapView.isZoomToPois()) {
                    // Zooms over a copy of the adapter's locations, which at this point hold one
                    // entry per marker added.
                    mapView.zoomToCoverAllMarkers(poisListAdapter.getPoisLocationCopy());
                }

                if (poisListAdapter.getCount() > 0) {
                    // 0: drawer unlocked
                    mapView.setDrawerLockMode(0);
                    poisListAdapter.notifyDataSetChanged();
                } else {
                    // 1: drawer locked closed
                    mapView.setDrawerLockMode(1);
                }
            } catch (Exception ex2) {
                handleError(ex2);
            }
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {
        if (dataCollection == null) {
            Thread.currentThread().setName(TAG);
        } else {
            Thread.currentThread().setName(TAG + "::" + dataCollection.getName());
        }

        try {
            if (isCancelledExtended()) return null;

            final IXmlNode props = dataCollection.getProperties();

            //Busco el atributo "address"
            IXmlNode xmlPropAddress = props.SelectSingleNode("prop", "mapview-address", "true");
            sPropAddress = GetNodeAttr(xmlPropAddress, "name");

            //Busco el atributo "latitude"
            IXmlNode xmlPropLatitude = props.SelectSingleNode("prop", "mapview-latitude", "true");
            sPropLatitude = GetNodeAttr(xmlPropLatitude, "name");

            //Busco el atributo "longitude"
            IXmlNode xmlPropLongitude = props.SelectSingleNode("prop", "mapview-longitude", "true");
            sPropLongitude = GetNodeAttr(xmlPropLongitude, "name");

            //Busco los atributo "description"
            lstPropDescription = props.SelectNodes("prop", "mapview-description", "true");

            //Icono
            IXmlNode xmlPropIcon = props.SelectSingleNode("prop", "mapview-marker-icon", "true");
            sPropMarkerIcon = GetNodeAttr(xmlPropIcon, "name");

            if (isCancelledExtended()) return null;

            // Elapsed time is logged only when the loop finishes without an exception.
            final long startTime = System.currentTimeMillis();
            loadItemsWithLoadAll();
            Utils.DebugLog("PerformanceTests", "LoadAll(): " + (System.currentTimeMillis() - startTime) + " milliseconds.");
        } catch (Exception e) {
            return e;
        }

        return null;
    }
}
