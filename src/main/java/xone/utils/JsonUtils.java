/*
 * Reads go through the private opt, which turns a null object, a null key, a missing key and JSON
 * null all into null. Each getter then applies its own type test or a NumberUtils/StringUtils
 * conversion with its default. Writes go through SafePut, which skips a null object or key and
 * prints a JSONException instead of throwing it. fromBundle copies a Bundle recursively into a
 * JSONObject, the opposite direction of BundleUtils.toBundle.
 */
package xone.utils;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON access that tolerates a null object, a missing key, JSON null and a value of another
 * type: each of these gives the default. Puts never throw.
 */
public class JsonUtils {

    private static Object opt(JSONObject json, String sKey) {
        // isNull is true for a missing key as well as for JSONObject.NULL. Without this check, a
        // JSON null would reach SafeGetString and come out as the text "null".
        if (json == null || sKey == null || json.isNull(sKey))
            return null;
        return json.opt(sKey);
    }

    public static String SafeGetString(JSONObject json, String sKey, String sDefault) {
        Object oValue = opt(json, sKey);
        // Non-text values are turned into text, so the number 12 gives "12".
        return oValue == null ? sDefault : oValue.toString();
    }

    public static String SafeGetString(JSONObject json, String sKey) {
        return SafeGetString(json, sKey, null);
    }

    public static int SafeGetInt(JSONObject json, String sKey, int nDefault) {
        return NumberUtils.SafeToInt(opt(json, sKey), nDefault);
    }

    public static long SafeGetLong(JSONObject json, String sKey) {
        // The default is fixed at 0.
        return NumberUtils.SafeToLong(opt(json, sKey), 0L);
    }

    public static double SafeGetDouble(JSONObject json, String sKey, double dDefault) {
        return NumberUtils.SafeToDouble(opt(json, sKey), dDefault);
    }

    public static boolean SafeGetBoolean(JSONObject json, String sKey, boolean bDefault) {
        return StringUtils.ParseBoolValue(opt(json, sKey), bDefault);
    }

    public static JSONObject SafeGetJsonObject(JSONObject json, String sKey, JSONObject defaultValue) {
        Object oValue = opt(json, sKey);
        // Any other stored type, such as an array under this key, gives the default.
        return oValue instanceof JSONObject ? (JSONObject) oValue : defaultValue;
    }

    public static JSONObject SafeGetJsonObject(JSONObject json, String sKey) {
        return SafeGetJsonObject(json, sKey, null);
    }

    public static JSONArray SafeGetJsonArray(JSONObject json, String sKey, JSONArray defaultValue) {
        Object oValue = opt(json, sKey);
        return oValue instanceof JSONArray ? (JSONArray) oValue : defaultValue;
    }

    /**
     * True when the value under the key is of the given type.
     */
    public static boolean IsInstance(JSONObject json, String sKey, Class<?> cls) {
        // opt gives null for a missing key or a JSON null, and isInstance(null) is false for every
        // class.
        return cls.isInstance(opt(json, sKey));
    }

    /**
     * A null value removes the key.
     */
    public static void SafePutString(JSONObject json, String sKey, CharSequence sValue) {
        // Converting the CharSequence first means a StringBuilder is stored as its text rather
        // than as the builder object.
        SafePut(json, sKey, sValue == null ? null : sValue.toString());
    }

    public static void SafePutInt(JSONObject json, String sKey, int nValue) {
        SafePut(json, sKey, nValue);
    }

    public static void SafePutJsonObject(JSONObject json, String sKey, JSONObject value) {
        SafePut(json, sKey, value);
    }

    private static void SafePut(JSONObject json, String sKey, Object value) {
        if (json == null || sKey == null)
            return;
        try {
            // When put throws, the exception is printed and the object keeps its previous state
            // for this key.
            json.put(sKey, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null for null or unparsable text.
     */
    public static JSONObject SafeNewJsonObject(String sJson) {
        if (sJson == null)
            return null;
        try {
            return new JSONObject(sJson);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null for null or unparsable text.
     */
    public static JSONArray SafeNewJsonArray(String sJson) {
        if (sJson == null)
            return null;
        try {
            return new JSONArray(sJson);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject fromBundle(Bundle bundle) {
        return fromBundle(new JSONObject(), bundle);
    }

    /**
     * Copies every bundle entry into the object (nested bundles become objects, arrays and
     * collections become arrays) and returns the object.
     */
    public static JSONObject fromBundle(JSONObject json, Bundle bundle) {
        // A null bundle returns the given object unchanged, and a null object returns null.
        if (json == null || bundle == null)
            return json;
        for (String sKey : bundle.keySet()) {
            Object oValue = bundle.get(sKey);
            // A nested bundle recurses into a new object. Other values go through JSONObject.wrap,
            // and a value wrap cannot convert comes back null, which put then leaves out.
            SafePut(json, sKey, oValue instanceof Bundle ? fromBundle((Bundle) oValue) : JSONObject.wrap(oValue));
        }
        return json;
    }
}
