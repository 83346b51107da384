/*
 * Each public method is a static helper with no shared state. Reads first check for a null bundle,
 * then either test the stored object's class or hand the raw object to NumberUtils or StringUtils
 * together with the caller's default. Writes do nothing when the bundle is null. toBundle walks a
 * JSONObject recursively and turns each member into a typed bundle entry.
 * UnsafeGetStringAsJsonObject is the one reader that throws instead of falling back.
 */
package xone.utils;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Bundle access that tolerates a null bundle, a missing key and a value of another type: each of
 * these gives the default.
 */
public class BundleUtils {

    public static String SafeGetString(Bundle bundle, String sKey, String sDefault) {
        // Checking containsKey sends a missing key to the default. A key that is present but holds
        // null also reaches the default, at the return below.
        if (bundle == null || !bundle.containsKey(sKey))
            return sDefault;
        Object oValue = bundle.get(sKey);
        // Any non-null object is turned into text, so an Integer 5 gives "5". A value of another
        // type gets no default here.
        return oValue == null ? sDefault : oValue.toString();
    }

    public static String SafeGetString(Bundle bundle, String sKey) {
        return SafeGetString(bundle, sKey, null);
    }

    public static boolean SafeGetBoolean(Bundle bundle, String sKey, boolean bDefault) {
        if (bundle == null)
            return bDefault;
        Object oValue = bundle.get(sKey);
        // Only a stored Boolean counts: the text "true" gives the default. A missing key makes get
        // return null, which fails instanceof and also gives the default.
        return oValue instanceof Boolean ? (Boolean) oValue : bDefault;
    }

    /**
     * The value may be stored as a Boolean or as text ("true", "1"...), as push messages and
     * intent extras carry it.
     */
    public static boolean SafeGetStringAsBoolean(Bundle bundle, String sKey, boolean bDefault) {
        if (bundle == null)
            return bDefault;
        // The raw object goes to StringUtils.ParseBoolValue, which decides which values count as
        // true.
        return StringUtils.ParseBoolValue(bundle.get(sKey), bDefault);
    }

    public static int SafeGetInteger(Bundle bundle, String sKey, int nDefault) {
        if (bundle == null)
            return nDefault;
        // The raw stored object, of whatever type, goes to NumberUtils.SafeToInt together with the
        // default.
        return NumberUtils.SafeToInt(bundle.get(sKey), nDefault);
    }

    public static long SafeGetLong(Bundle bundle, String sKey, long nDefault) {
        if (bundle == null)
            return nDefault;
        return NumberUtils.SafeToLong(bundle.get(sKey), nDefault);
    }

    public static Bundle SafeGetBundle(Bundle bundle, String sKey, Bundle defaultValue) {
        if (bundle == null)
            return defaultValue;
        Object oValue = bundle.get(sKey);
        return oValue instanceof Bundle ? (Bundle) oValue : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<String> SafeGetStringArrayList(Bundle bundle, String sKey, ArrayList<String> defaultValue) {
        if (bundle == null)
            return defaultValue;
        Object oValue = bundle.get(sKey);
        // Generic element types are erased at run time, so instanceof can test only the list
        // class. That is why the cast is unchecked.
        return oValue instanceof ArrayList ? (ArrayList<String>) oValue : defaultValue;
    }

    public static void SafePutBoolean(Bundle bundle, String sKey, boolean bValue) {
        // With a null bundle the value is dropped without any error.
        if (bundle == null)
            return;
        bundle.putBoolean(sKey, bValue);
    }

    public static void SafePutSerializable(Bundle bundle, String sKey, Serializable value) {
        if (bundle == null)
            return;
        bundle.putSerializable(sKey, value);
    }

    /**
     * Parses the text stored under the key; a missing key or bad JSON throws JSONException.
     */
    public static JSONObject UnsafeGetStringAsJsonObject(Bundle bundle, String sKey) throws JSONException {
        // There is no null-bundle check: a null bundle throws NullPointerException here.
        String sValue = bundle.getString(sKey);
        // getString gives null both for a missing key and for a value that is not a String, so
        // both cases end in this exception.
        if (sValue == null)
            throw new JSONException("No JSON text under key " + sKey);
        return new JSONObject(sValue);
    }

    /**
     * Each JSON member becomes a bundle entry: strings, booleans, ints, longs, doubles as such,
     * nested objects as bundles, arrays as string arrays, JSON null is left out.
     */
    public static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        // A null JSON object gives an empty bundle, never null.
        if (json == null)
            return bundle;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String sKey = keys.next();
            Object oValue = json.get(sKey);
            // Order matters because Integer and Long are also Numbers. 5 goes to putInt,
            // 3000000000 arrives as a Long and goes to putLong, and 1.5 falls through to
            // putDouble. Any type matching no branch, JSONObject.NULL included, is skipped.
            if (oValue instanceof String)
                bundle.putString(sKey, (String) oValue);
            else if (oValue instanceof Boolean)
                bundle.putBoolean(sKey, (Boolean) oValue);
            else if (oValue instanceof Integer)
                bundle.putInt(sKey, (Integer) oValue);
            else if (oValue instanceof Long)
                bundle.putLong(sKey, (Long) oValue);
            else if (oValue instanceof Number)
                bundle.putDouble(sKey, ((Number) oValue).doubleValue());
            else if (oValue instanceof JSONObject)
                bundle.putBundle(sKey, toBundle((JSONObject) oValue));
            else if (oValue instanceof JSONArray) {
                JSONArray array = (JSONArray) oValue;
                String[] values = new String[array.length()];
                for (int i = 0; i < array.length(); i++)
                    values[i] = array.isNull(i) ? null : array.get(i).toString();
                bundle.putStringArray(sKey, values);
            }
        }
        return bundle;
    }
}
