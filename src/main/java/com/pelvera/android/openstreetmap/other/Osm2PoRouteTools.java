/*
 * Gets a road route from an osm2po server with three HTTP GET requests. First, one "fv" query per
 * endpoint snaps each coordinate to a graph vertex; then one "fr" query between the two vertex ids
 * asks for GeoJSON, which is converted to a Road. getRoute validates its input and must obtain
 * both vertices before calling downloadRoute. Both request helpers share the same read loop, throw
 * IOException on a non-200 status or an empty body, and release the stream and connection in
 * finally.
 */
package com.pelvera.android.openstreetmap.other;

import android.text.TextUtils;

import com.pelvera.android.openstreetmap.geojson.GeoJson;
import com.pelvera.android.openstreetmap.osmdroidbonuspack.Road;
import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;

import xone.utils.ByteArrayBuffer;
import xone.utils.JsonUtils;

public class Osm2PoRouteTools {

    /**
     * Parses an "fv" reply, which must have exactly three comma-separated fields: vertex id,
     * latitude and longitude. For example, "1234,40.4,-3.7" gives vertex 1234. Any other field
     * count throws IllegalArgumentException, and a non-numeric field throws NumberFormatException.
     */
    private static class Osm2poResponse {

        private final int nVertex;
        private final double nLatitude;
        private final double nLongitude;

        public Osm2poResponse(String source) {
            final String [] values = source.split(",");
            if (values == null)
                throw new IllegalArgumentException("Invalid response while parsing, cannot split values");

            if (values.length != 3)
                throw new IllegalArgumentException("Invalid response while parsing, split call length: " + values.length + "\nRaw response: " + source);

            nVertex = Integer.parseInt(values[0]);
            nLatitude = Double.parseDouble(values[1]);
            nLongitude = Double.parseDouble(values[2]);
        }

        public int getVertex() {
            return nVertex;
        }

        public double getLatitude() {
            return nLatitude;
        }

        public double getLongitude() {
            return nLongitude;
        }

    }

    /**
     * @param osm2PoUrl Url of osm2po server
     * @param startPt Starting point
     * @param endPt  Endpoint
     * @return Calculated route
     */
    public static Road getRoute(String osm2PoUrl, IGeoPoint startPt, IGeoPoint endPt) throws IOException, JSONException {
        // These checks run before any network call; an empty URL or an out-of-range coordinate
        // throws IllegalArgumentException.
        if (TextUtils.isEmpty(osm2PoUrl))
            throw new IllegalArgumentException("Empty base URL");

        OpenStreetTools.validate(startPt);
        OpenStreetTools.validate(endPt);

        // Both lookups run one after the other and block on network I/O, so on Android this cannot
        // run on the main thread.
        final Osm2poResponse osm2poResponseStartPt = getClosestVertex(osm2PoUrl, startPt);
        final Osm2poResponse osm2poResponseEndPt = getClosestVertex(osm2PoUrl, endPt);
        return downloadRoute(osm2PoUrl, osm2poResponseStartPt, osm2poResponseEndPt);
    }

    private static Osm2poResponse getClosestVertex(String osm2PoUrl, IGeoPoint geoPoint) throws IOException {
        final double latitude = geoPoint.getLatitude();
        final double longitude = geoPoint.getLongitude();

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        // The trailing slash makes the query attach to the path, so a base ending "/Osm" becomes
        // "/Osm/?cmd=fv&lat=40.4&lon=-3.7".
        if (!osm2PoUrl.endsWith("/"))
            osm2PoUrl = osm2PoUrl + "/";

        osm2PoUrl += "?cmd=fv&lat=" + latitude + "&lon=" + longitude;

        try {
            final URL url = new URL(osm2PoUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            // The status is checked before the body is read, so an error reply becomes an
            // IOException carrying the status text.
            OpenStreetTools.validateHttpStatusCode(urlConnection);

            inputStream = urlConnection.getInputStream();
            final ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(0);
            final byte[] dataBuffer = getDataBuffer();

            int read;
            // Reads until end of stream, appending only the count of bytes each read actually
            // returned.
            while (-1 != (read = inputStream.read(dataBuffer)))
                byteArrayBuffer.append(dataBuffer, 0, read);

            final byte[] dataArray = byteArrayBuffer.toByteArray();

            if (dataArray == null || dataArray.length <= 0)
                throw new IOException("Empty byte array response from server");

            // The body is decoded as UTF-8 only after it is fully buffered, so a multibyte
            // character split across two reads stays intact.
            final String strResponse = new String(dataArray, "UTF-8");

            if (TextUtils.isEmpty(strResponse))
                throw new IOException("Empty response from server");

            return new Osm2poResponse(strResponse);
        }
        finally {
            // Runs on success and on every exception path: the stream is closed first, then the
            // connection is dropped.
            Utils.closeSafely(inputStream);
            Utils.disconnectSafely(urlConnection);
        }
    }

    private static Road downloadRoute(String baseUrl, Osm2poResponse osm2poResponseStartPt, Osm2poResponse osm2poResponseEndPt) throws IOException, JSONException {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        if (!baseUrl.endsWith("/"))
            baseUrl = baseUrl + "/";

        // Only the two vertex ids come from the lookups; every other parameter is fixed, including
        // format=geojson, which the GeoJson parsing below relies on.
        baseUrl += "?cmd=fr&source=" + osm2poResponseStartPt.getVertex() + "&target=" + osm2poResponseEndPt.getVertex() +
                "&findShortestPath=false&ignoreRestrictions=false&ignoreOneWays=false&routerId=0&heuristicFactor=0.0&maxCost=0.0&hull=false&format=geojson";

        try {
            final URL url = new URL(baseUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            OpenStreetTools.validateHttpStatusCode(urlConnection);

            inputStream = urlConnection.getInputStream();
            final ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(0);
            final byte[] dataBuffer = getDataBuffer();

            int read;
            while (-1 != (read = inputStream.read(dataBuffer)))
                byteArrayBuffer.append(dataBuffer, 0, read);

            final byte[] dataArray = byteArrayBuffer.toByteArray();

            if (dataArray == null || dataArray.length <= 0)
                throw new IOException("Empty byte array response from server");

            final String strResponse = new String(dataArray, "UTF-8");

            if (TextUtils.isEmpty(strResponse))
                throw new IOException("Empty response from server");

            final JSONObject objResponse = JsonUtils.SafeNewJsonObject(strResponse);

            // A body that does not parse as a JSON object becomes an IOException that includes the
            // raw text.
            if (objResponse == null)
                throw new IOException("Invalid response from server: " + strResponse);

            return new GeoJson(objResponse).toRoad();
        }
        finally {
            Utils.closeSafely(inputStream);
            Utils.disconnectSafely(urlConnection);
        }
    }

    private static byte[] getDataBuffer() {
        // Each request gets its own 8 KiB chunk buffer, so concurrent calls share no buffer.
        return new byte[8192];
    }

}
