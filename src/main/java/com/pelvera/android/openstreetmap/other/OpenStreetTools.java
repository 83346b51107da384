/*
 * Static helpers for the map code. They range-check coordinates and turn script values (Rhino
 * NativeObject and NativeArray), comma-separated text and a compact character encoding into
 * osmdroid GeoPoint lists. They also compute bounding boxes, render drawables to bitmaps and
 * reject non-200 HTTP replies. safeGetPolygon is the entry point for polygon input: it picks the
 * array, text-pair or encoded-text parser from the runtime type and shape of its argument, and the
 * toLatLng overloads dispatch the same way for single points. getBoundingBox(String[]) feeds
 * decode output into the list overload, and no state is kept between calls.
 */
package com.pelvera.android.openstreetmap.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.HttpStatusCodes;
import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import xone.utils.NumberUtils;

public class OpenStreetTools {

    /**
     * Log tag used only by DebugLog.
     */
    private static final String TAG = "XOneOpenStreetMap";

    public static void validate(IGeoPoint geoPoint) {
        validate(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * Bounds are inclusive, so exactly -90/90 and -180/180 pass; NaN also passes because every
     * comparison with NaN is false.
     */
    public static void validate(double latitude, double longitude) {
        if (latitude < -90.0)
            throw new IllegalArgumentException("Latitude cannot be smaller than -90");

        if (latitude > 90.0)
            throw new IllegalArgumentException("Latitude cannot be bigger than 90");

        if (longitude < -180.0)
            throw new IllegalArgumentException("Longitude cannot be smaller than -180");

        if (longitude > 180.0)
            throw new IllegalArgumentException("Longitude cannot be bigger than 180");
    }

    public static void validateHttpStatusCode(HttpURLConnection httpURLConnection) throws IOException {
        // getResponseCode sends the request if it has not been sent yet, so callers run this
        // before getInputStream to turn a failed reply into an IOException with readable status
        // text.
        final int responseCode = httpURLConnection.getResponseCode();
        // Only 200 passes; any other code, including other 2xx codes such as 204, throws.
        if (responseCode == HttpURLConnection.HTTP_OK)
            return;

        final String serverMessage = httpURLConnection.getResponseMessage();

        final StringBuilder runtimeInfo = new StringBuilder();
        runtimeInfo.append("HTTP status code: ").append(responseCode).append("\n");
        runtimeInfo.append("Description: ").append(HttpStatusCodes.getStatusText(responseCode));
        // The server's own reason phrase is appended only when it is non-empty.
        if (!TextUtils.isEmpty(serverMessage))
            runtimeInfo.append("\nServer response: ").append(serverMessage);

        throw new IOException(runtimeInfo.toString());
    }

    public static ArrayList<IGeoPoint> toGeoPointList(Object[] sources) {
        // Output order matches input; each element goes through toLatLng(Object), so a null
        // element yields a null entry and an unsupported type throws.
        ArrayList<IGeoPoint> geoPoints = new ArrayList<>(sources.length);
        for (Object source : sources) {
            geoPoints.add(OpenStreetTools.toLatLng(source));
        }

        return geoPoints;
    }

    public static ArrayList<IGeoPoint> toGeoPointList(NativeArray sources) {
        ArrayList<IGeoPoint> geoPoints = new ArrayList<>();
        for(int i = 0; i < sources.size(); i++) {
            // Every element must be a NativeObject holding Double values under "latitude" and
            // "longitude"; any other element or value type fails the cast.
            final NativeObject value = (NativeObject) sources.get(i);
            final double latitude = (double) value.get("latitude");
            final double longitude = (double) value.get("longitude");
            final GeoPoint geoPoint = new GeoPoint(latitude, longitude);
            geoPoints.add(geoPoint);
        }

        return geoPoints;
    }

    public static ArrayList<GeoPoint> decode(String encoded) {
        // Reads pairs of variable-length numbers, latitude first and then longitude, each a delta
        // added to a running int total; if the input ends in the middle of a number, charAt throws
        // StringIndexOutOfBoundsException.
        int len = encoded.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        ArrayList<GeoPoint> array = new ArrayList<>();

        while (index < len) {
            int b;
            int shift = 0;
            // result starts at one, and each character adds its code minus 64, shifted 5 bits
            // further left than the previous character; the loop ends at the first such value
            // below 0x1f.
            int result = 0x01;
            do {
                b = encoded.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            // The low bit selects the sign: odd takes the bitwise complement of result>>1 (a
            // negative delta), even takes result>>1; for example a single 'A' gives b=1 and
            // result=2, which is even, so lat grows by 1.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 0x01;
            do {
                b = encoded.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            // Totals are cumulative, so each point is the sum of all deltas so far, scaled by
            // 1e-5; a total of 1 becomes 0.00001 degrees.
            array.add(new GeoPoint(lat * 1e-5, lng * 1e-5));
        }

        return array;
    }

    private static ArrayList<GeoPoint> internalSafeGetFromString(String geoPoint) {
        final ArrayList<GeoPoint> list = new ArrayList<>();

        // Points are separated by single spaces and written as "lat,lng". Tokens with fewer than
        // two comma parts, such as the empty tokens left by doubled spaces, are skipped, and extra
        // parts are ignored. A non-numeric part throws NumberFormatException.
        final String [] strRows = geoPoint.split(" ");
        for(String strRow : strRows) {
            final String [] strCoords = TextUtils.split(strRow, ",");

            if (strCoords.length < 2)
                continue;

            list.add(new GeoPoint(Double.valueOf(strCoords[0]), Double.valueOf(strCoords[1])));
        }

        return list;
    }

    private static ArrayList<GeoPoint> internalSafeGetFromNativeArrays(NativeArray array) {
        final ArrayList<GeoPoint> list = new ArrayList<>();

        // Script objects go through internalSafeGetLocationFromNativeObject, which may add a null
        // entry; any other element is parsed from its toString as "lat,lng".
        for (Object source : array) {
            if (source instanceof NativeObject) {
                list.add(internalSafeGetLocationFromNativeObject((NativeObject) source));
                continue;
            }

            final String [] strCoords = TextUtils.split(source.toString(), ",");

            if (strCoords.length < 2)
                continue;

            list.add(new GeoPoint(Double.valueOf(strCoords[0]), Double.valueOf(strCoords[1])));
        }

        return list;
    }

    public static boolean isClosedPolygon(final List<GeoPoint> polygon) {
        // Needs at least one point, because an empty list throws IndexOutOfBoundsException; a
        // single-point list counts as closed.
        final GeoPoint firstPoint = polygon.get(0);
        final GeoPoint lastPoint = polygon.get(polygon.size() - 1);
        return firstPoint.equals(lastPoint);
    }

    private static GeoPoint internalSafeGetLocationFromNativeObject(NativeObject source) {
        // If both "latitude" and "longitude" read as 0, the "latitud"/"longitud" keys are tried;
        // if those are also both 0 the result is null, so a point at exactly 0,0 cannot be given
        // this way.
        double latitude = RhinoUtils.SafeGetDouble(source, "latitude", 0);
        double longitude = RhinoUtils.SafeGetDouble(source, "longitude", 0);

        if (latitude == 0 && longitude == 0) {
            latitude = RhinoUtils.SafeGetDouble(source, "latitud", 0);
            longitude = RhinoUtils.SafeGetDouble(source, "longitud", 0);
            if (latitude == 0 && longitude == 0)
                return null;
        }

        return new GeoPoint(latitude, longitude);
    }

    public static List<GeoPoint> safeGetPolygon(Object geoPoint) {
        if (geoPoint instanceof NativeArray) {
            final NativeArray source = (NativeArray) geoPoint;

            // An empty array yields null rather than an empty list.
            if (source.getLength() < 1)
                return null;

            return internalSafeGetFromNativeArrays(source);
        }

        if (!(geoPoint instanceof CharSequence))
            return null;

        final String strAsString = geoPoint.toString();
        // A space after the first character selects text pairs; a string with no space, or with
        // only a leading space, is treated as encoded and goes to decode.
        if (strAsString.indexOf(" ") > 0)
            return internalSafeGetFromString(strAsString);

        return decode(strAsString);
    }

    public static BoundingBox getBoundingBox(IGeoPoint geoPoint) {
        // Each limit is the coordinate itself clamped to the int range, so the result is a
        // zero-size box at the point, with north equal to south and east equal to west.
        final double north = geoPoint.getLatitude() < Integer.MAX_VALUE ? geoPoint.getLatitude() : Integer.MAX_VALUE;
        final double south = geoPoint.getLatitude() > Integer.MIN_VALUE ? geoPoint.getLatitude() : Integer.MIN_VALUE;
        final double east = geoPoint.getLongitude() < Integer.MAX_VALUE ? geoPoint.getLongitude() : Integer.MAX_VALUE;
        final double west = geoPoint.getLongitude() > Integer.MIN_VALUE ? geoPoint.getLongitude() : Integer.MIN_VALUE;

        return new BoundingBox(south, west, north, east);
    }

    public static BoundingBox getBoundingBox(String[] encodedPolylines) {
        // Points from all polylines are merged, so the box covers their union.
        final ArrayList<IGeoPoint> geoPoints = new ArrayList<>();

        for(String polyline : encodedPolylines) {
            geoPoints.addAll(decode(polyline));
        }

        return getBoundingBox(geoPoints);
    }

    public static BoundingBox getBoundingBox(List<IGeoPoint> geoPoints) {
        // The starting extremes are inverted so the first point sets all four limits; an empty
        // list leaves them unchanged and passes them straight to BoundingBox.
        double north = Integer.MIN_VALUE, east = Integer.MIN_VALUE;
        double south = Integer.MAX_VALUE, west = Integer.MAX_VALUE;

        for(IGeoPoint geoPoint : geoPoints) {
            if (geoPoint.getLatitude() < south) {
                south = geoPoint.getLatitude();
            }

            if (geoPoint.getLatitude() > north) {
                north = geoPoint.getLatitude();
            }

            if (geoPoint.getLongitude() < west) {
                west = geoPoint.getLongitude();
            }

            if (geoPoint.getLongitude() > east) {
                east = geoPoint.getLongitude();
            }
        }

        // For example, points (10,20) and (12,18) give north 12, south 10, east 20 and west 18.
        return new BoundingBox(north, east, south, west);
    }

    public static ArrayList<GeoPoint> toLatLngList(NativeArray sources) {
        final ArrayList<GeoPoint> geoPoints = new ArrayList<>();

        // A null array gives an empty list; each element goes through toLatLng(Object), so an
        // element that converts to null leaves a null entry.
        if (sources == null)
            return geoPoints;

        final int size = sources.size();
        for (int i = 0; i < size; i++) {
            geoPoints.add(OpenStreetTools.toLatLng(sources.get(i)));
        }

        return geoPoints;
    }

    public static GeoPoint toLatLng(Object source) {
        if (source == null)
            return null;

        if (source instanceof NativeObject)
            return toLatLng((NativeObject) source);

        if (source instanceof NativeArray)
            return toLatLng((NativeArray) source);

        if (source instanceof CharSequence)
            return toLatLng((CharSequence) source);

        // Anything that is not a script object, script array or text is rejected, and the message
        // names its class.
        throw new IllegalArgumentException("Unknown argument of type " + source.getClass().getSimpleName());
    }

    public static GeoPoint toLatLng(NativeObject source) {
        if (source == null)
            return null;

        // A missing or unreadable key falls back to 0; unlike the polygon reader, the
        // "latitud"/"longitud" keys are not tried.
        final double latitude = RhinoUtils.SafeGetDouble(source, "latitude", 0);
        final double longitude = RhinoUtils.SafeGetDouble(source, "longitude", 0);
        return new GeoPoint(latitude, longitude);
    }

    public static GeoPoint toLatLng(NativeArray source) {
        if (source == null)
            return null;

        // Reads the array's named properties "latitude" and "longitude", not its indexed elements,
        // and defaults each to 0.
        final double latitude = NumberUtils.SafeToDouble(source.get("latitude"), 0);
        final double longitude = NumberUtils.SafeToDouble(source.get("longitude"), 0);

        return new GeoPoint(latitude, longitude);
    }

    public static GeoPoint toLatLng(CharSequence source) {
        if (TextUtils.isEmpty(source))
            return null;

        // Needs exactly two comma parts, each trimmed: "40.4, -3.7" gives GeoPoint(40.4, -3.7),
        // "1,2,3" gives null, and a non-number throws NumberFormatException.
        final String [] positionCoords = source.toString().split(",");

        if (positionCoords == null)
            return null;

        if (positionCoords.length != 2)
            return null;

        final String strLatitude = positionCoords[0].trim();
        final String strLongitude = positionCoords[1].trim();
        return new GeoPoint(Double.parseDouble(strLatitude), Double.parseDouble(strLongitude));
    }

    public static Bitmap getBitmapFromDrawable(Context context, int drawableId) {
        // Resource id 0 returns null without any lookup.
        if (drawableId == 0)
            return null;

        return getBitmapFromDrawable(ContextCompat.getDrawable(context, drawableId));
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null)
            return null;

        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable)drawable).getBitmap();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            drawable = DrawableCompat.wrap(drawable).mutate();

        // The bitmap size comes from the intrinsic dimensions; a drawable with no intrinsic size
        // reports -1, and createBitmap then throws IllegalArgumentException.
        final Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole bitmap so the drawable fills it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void DebugLog(CharSequence source) {
        // Routes through Utils.DebugLog under this class's tag.
        Utils.DebugLog(TAG, source);
    }

}
