/*
 * Helpers for map data: reading the app's API key from manifest meta-data, turning Rhino script
 * values (objects, arrays and "lat,lng" strings) into LatLng points, and range-checking
 * coordinates. toLatLng(Object) dispatches on the runtime type to the typed overloads, and
 * toLatLngList applies it to each element of a script array.
 */
package com.pelvera.maps.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.javascript.RhinoUtils;

import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import xone.utils.BundleUtils;
import xone.utils.NumberUtils;

public class GoogleMapTools {

    @SuppressWarnings("ConstantConditions")
    public static String getApiKey(final Context pContext) {
        final Context vContext = pContext.getApplicationContext();
        final String vApiKey;
        try {
            final ApplicationInfo app = vContext.getPackageManager().getApplicationInfo(vContext.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = app.metaData;
            // The key is read from manifest meta-data under xone.browser.apikey; if the package
            // lookup fails, an empty string is returned.
            vApiKey = BundleUtils.SafeGetString(bundle, "xone.browser.apikey", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        return vApiKey;
    }

    public static ArrayList<LatLng> toLatLngList(final NativeArray pLatLngIn) {
        final ArrayList<LatLng> vNewList = new ArrayList<>();

        if (pLatLngIn == null)
            return vNewList;

        final int iListSize = pLatLngIn.size();

        for(int i = 0; i < iListSize; i++) {
            final Object vNewPoint = pLatLngIn.get(i);
            // Elements that convert to null, such as null entries or malformed strings, are still
            // added, so the output keeps the input's size and order; an element of an unsupported
            // type throws.
            vNewList.add(toLatLng(vNewPoint));
        }

        return vNewList;
    }

    public static LatLng toLatLng(final Object pLatLng) {
        if (pLatLng == null)
            return null;

        // Any other type, such as a Number, raises IllegalArgumentException naming its simple
        // class name.
        if (pLatLng instanceof NativeObject)
            return toLatLng((NativeObject)pLatLng);
        else if (pLatLng instanceof NativeArray)
            return toLatLng((NativeArray)pLatLng);
        else if (pLatLng instanceof CharSequence)
            return toLatLng((CharSequence)pLatLng);
        else
            throw new IllegalArgumentException("Unknown argument of type " + pLatLng.getClass().getSimpleName());
    }

    public static LatLng toLatLng(final NativeObject pLatLngOut) {
        if (pLatLngOut == null)
            return null;

        // Missing or non-numeric properties default to 0, so an empty object gives (0, 0) rather
        // than null; no range check is made.
        final double latitude = RhinoUtils.SafeGetDouble(pLatLngOut, "latitude", 0D);
        final double longitude = RhinoUtils.SafeGetDouble(pLatLngOut, "longitude", 0D);

        return new LatLng(latitude, longitude);
    }

    public static LatLng toLatLng(final NativeArray pLatLngOut) {
        if (pLatLngOut == null)
            return null;

        // Reads the named latitude and longitude properties, defaulting each to 0, again without a
        // range check.
        final double latitude = NumberUtils.SafeToDouble(pLatLngOut.get("latitude"), 0D);
        final double longitude = NumberUtils.SafeToDouble(pLatLngOut.get("longitude"), 0D);

        return new LatLng(latitude, longitude);
    }

    public static LatLng toLatLng(final CharSequence pLatLngOut) {
        if (TextUtils.isEmpty(pLatLngOut))
            return null;

        final String sLatLngOut = pLatLngOut.toString();
        final String[] arrLatLng = sLatLngOut.split(",");

        if (arrLatLng == null)
            return null;

        // Exactly one comma is required: "40.4, -3.7" gives (40.4, -3.7), while "1,2,3" or "40.4"
        // gives null.
        if (arrLatLng.length != 2)
            return null;

        final String latitudeText = arrLatLng[0].trim();
        final String longitudeText = arrLatLng[1].trim();

        // The parts are trimmed but must be numeric; "a,b" throws NumberFormatException instead of
        // returning null.
        return new LatLng(Double.parseDouble(latitudeText), Double.parseDouble(longitudeText));

    }

    public static LatLng toLatLng(final double latitude, final double longitude) {
        // Only this overload validates its input: latitude must lie in -90..90 and longitude in
        // -180..180, with both bounds allowed.
        validate(latitude, longitude);
        return new LatLng(latitude, longitude);
    }

    public static void validate(final double pLatitude, final double pLongitude) {
        if (pLatitude < -90d)
            throw new IllegalArgumentException("Latitude cannot be smaller than -90");

        if (pLatitude > 90d)
            throw new IllegalArgumentException("Latitude cannot be bigger than 90");

        if (pLongitude < -180d)
            throw new IllegalArgumentException("Longitude cannot be smaller than -180");

        if (pLongitude > 180d)
            throw new IllegalArgumentException("Longitude cannot be bigger than 180");
    }
}
