/*
 * Fetches a route as a list of points from the Google Directions web service. getRoute builds the
 * request with getDirectionsUrl, fetches and parses the body with downloadJson, then decodes the
 * encoded polylines of the first route with PolyUtil. Every failure on this path ends in an empty
 * list rather than an exception, so an empty result can mean either an error or no route found.
 */
package com.pelvera.maps.tools;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteRetrievalTools {
    /**
     * Field names in the Directions JSON response that getRoute walks through.
     */
    private static final String RESPONSE_JSON_KEY_LEGS = "legs";
    private static final String RESPONSE_JSON_KEY_ROUTES = "routes";
    private static final String RESPONSE_JSON_KEY_POLYLINE = "polyline";
    private static final String RESPONSE_JSON_KEY_POINTS = "points";
    private static final String RESPONSE_JSON_KEY_STEPS = "steps";
    private static final String RESPONSE_JSON_KEY_OVERVIEW_POLYLINE = "overview_polyline";

    public static List<LatLng> getRoute(final String pApiUrl,
                                        final String pApiKey,
                                        final String pLanguage,
                                        final String pMode,
                                        final boolean pGetDetailedPath,
                                        final ArrayList<LatLng> pWaypoints,
                                        final LatLng pOrigin,
                                        final LatLng pDestination) {
        try {
            // Building the URL throws on a null origin or destination; that error, like any
            // network or JSON error, lands in the catch and yields an empty list.
            final String vRequestUrl = getDirectionsUrl(pApiUrl, pApiKey, pLanguage, pMode, pWaypoints, pOrigin, pDestination);

            // Google Directions API response
            final JSONObject vResponse = downloadJson(vRequestUrl);

            // A failed download returns an empty JSONObject, so getJSONArray throws here and the
            // result is an empty list.
            final JSONArray vRoutes = vResponse.getJSONArray(RESPONSE_JSON_KEY_ROUTES);

            if (vRoutes.length() > 0) {
                // Only the first route is used
                final JSONObject vChosenRoute = vRoutes.getJSONObject(0);

                if (pGetDetailedPath) {
                    // Build the detailed path from the polyline of every step of every leg
                    final JSONArray vLegsRoot = vChosenRoute.getJSONArray(RESPONSE_JSON_KEY_LEGS);

                    final int vNumLegs = vLegsRoot.length();

                    final ArrayList<LatLng> vLegsRoute = new ArrayList<>();

                    // Points are appended leg by leg and step by step, in response order.
                    for (int i = 0; i < vNumLegs; i++) {
                        final JSONArray vSteps = vLegsRoot.getJSONObject(i).getJSONArray(RESPONSE_JSON_KEY_STEPS);

                        final int vStepLength = vSteps.length();

                        for (int j = 0; j < vStepLength; j++) {
                            final String vPolyline = vSteps.getJSONObject(j).getJSONObject(RESPONSE_JSON_KEY_POLYLINE).getString(RESPONSE_JSON_KEY_POINTS);
                            vLegsRoute.addAll(PolyUtil.decode(vPolyline));
                        }
                    }

                    return vLegsRoute;
                }

                // Overview polyline for the entire route
                final String vPolyline = vChosenRoute.getJSONObject(RESPONSE_JSON_KEY_OVERVIEW_POLYLINE).getString(RESPONSE_JSON_KEY_POINTS);

                // Without the detailed flag, only the simplified overview polyline of the whole
                // route is decoded.
                return PolyUtil.decode(vPolyline);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        // Reached when routes is empty or when any step above failed.
        return new ArrayList<>();
    }

    /**
     * pOrigin and pDestination must be non-null. pApiUrl is the address of Google's web services
     * (https://maps.googleapis.com/maps/api/). Example: origin (40.0, -3.5), destination (41.0,
     * 2.0), no waypoints, empty mode and language give
     * ...&origin=40.0,-3.5&destination=41.0,2.0&mode=driving&sensor=false&language=es after the
     * key.
     */
    public static String getDirectionsUrl(final String pApiUrl,
                                          final String pApiKey,
                                          final String pLanguage,
                                          final String pMode,
                                          final ArrayList<LatLng> pWaypoints,
                                          final LatLng pOrigin,
                                          final LatLng pDestination) {
        final StringBuilder vBuilder = new StringBuilder();

        // pApiUrl is prepended as is, so it must end with a slash; the key is appended without URL
        // encoding.
        vBuilder.append(pApiUrl);
        vBuilder.append("directions/json?key=");
        vBuilder.append(pApiKey);

        vBuilder.append("&origin=");
        vBuilder.append(pOrigin.latitude);
        vBuilder.append(',');
        vBuilder.append(pOrigin.longitude);

        vBuilder.append("&destination=");
        vBuilder.append(pDestination.latitude);
        vBuilder.append(',');
        vBuilder.append(pDestination.longitude);

        // Waypoints are sent as via: points, with the comma and the separating pipe
        // percent-encoded: waypoints (1.0, 2.0) and (3.0, 4.0) give
        // waypoints=via:1.0%2C2.0%7Cvia:3.0%2C4.0. A null or empty list adds no waypoints
        // parameter.
        if (pWaypoints != null && pWaypoints.size() > 0) {
            vBuilder.append("&waypoints=");
            for (int i = 0; i < pWaypoints.size(); i++) {
                final LatLng pWaypoint = pWaypoints.get(i);

                vBuilder.append("via:");
                vBuilder.append(pWaypoint.latitude);
                vBuilder.append("%2C");
                vBuilder.append(pWaypoint.longitude);

                if (i != pWaypoints.size() - 1)
                    vBuilder.append("%7C");
            }
        }

        if (TextUtils.isEmpty(pMode))
            vBuilder.append("&mode=driving");
        else {
            // The mode is matched case-insensitively, so WALKING becomes walking; any value other
            // than walking, driving or transit adds no mode parameter at all.
            final String sLowerMode = pMode.toLowerCase(Locale.US);

            if (sLowerMode.compareTo("walking") == 0
                || sLowerMode.compareTo("driving") == 0
                || sLowerMode.compareTo("transit") == 0) {
                vBuilder.append("&mode=");
                vBuilder.append(sLowerMode);
            }
        }

        vBuilder.append("&sensor=false&language=");

        // An empty language falls back to es; otherwise the code is lowercased, so EN becomes en.
        if (TextUtils.isEmpty(pLanguage))
            vBuilder.append("es");
        else
            vBuilder.append(pLanguage.toLowerCase(Locale.US));

        return vBuilder.toString();
    }

    public static JSONObject downloadJson(final String pUrl) {
        InputStream vInputStream = null;
        InputStreamReader vInputStreamReader = null;
        BufferedReader vBufferedReader = null;
        HttpURLConnection vHttpsUrlConnection = null;

        try {
            vHttpsUrlConnection = (HttpURLConnection)new URL(pUrl).openConnection();
            vHttpsUrlConnection.connect();

            vInputStream = vHttpsUrlConnection.getInputStream();
            // The response body is decoded with the platform default charset.
            vInputStreamReader = new InputStreamReader(vInputStream);

            vBufferedReader = new BufferedReader(vInputStreamReader);

            String vReadLine;

            final StringBuilder vBuilder = new StringBuilder();

            // readLine strips line breaks; joining the lines without them leaves valid JSON, since
            // JSON whitespace carries no meaning.
            while ((vReadLine = vBufferedReader.readLine()) != null)
                vBuilder.append(vReadLine);

            final String vJsonResult = vBuilder.toString();

            vBufferedReader.close();

            return new JSONObject(vJsonResult);
        }
        catch (Exception e ) {
            // Network, HTTP and parse errors are logged and turned into an empty JSONObject below.
            e.printStackTrace();
        }
        finally {
            // Runs on both success and failure, closing the readers and stream and then
            // disconnecting.
            Utils.closeSafely(vBufferedReader, vInputStreamReader, vInputStream);
            Utils.disconnectSafely(vHttpsUrlConnection);
        }

        return new JSONObject();
    }

}
