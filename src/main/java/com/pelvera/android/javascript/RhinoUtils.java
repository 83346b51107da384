/*
 * Converts between Rhino script values and Java types. Every getter goes through SafeGetValue,
 * which turns a missing or undefined property into null and unwraps Java objects, and then keeps
 * only the types it can convert. The int, long and float getters reuse SafeGetDouble, with NaN as
 * a marker for no value. The writers skip a null object or an empty key. toJson, toJsonObject and
 * toIntent turn whole script objects into JSON text or into an Intent's extras.
 */
package com.pelvera.android.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Reads typed values out of script objects. Every SafeGet returns its default when the object is
 * null, or the property is missing, undefined, null or of a type that does not convert.
 */
public class RhinoUtils
{
	private static Object SafeGetValue(Scriptable o, String sKey)
	{
		if (o == null || TextUtils.isEmpty(sKey))
			return null;

		// getProperty also looks along the object's prototype chain.
		Object value = ScriptableObject.getProperty(o, sKey);
		if (value == Scriptable.NOT_FOUND || value instanceof Undefined)
			return null;
		// Java objects reach scripts in wrapped form; unwrapping them lets callers test for the
		// Java type itself.
		if (value instanceof Wrapper)
			return ((Wrapper) value).unwrap();
		return value;
	}

	public static String SafeGetString(Scriptable o, String sKey)
	{
		return SafeGetString(o, sKey, null);
	}

	/**
	 * Strings, and numbers and booleans as script text (1 gives "1", not "1.0").
	 */
	public static String SafeGetString(Scriptable o, String sKey, String sDefault)
	{
		Object value = SafeGetValue(o, sKey);
		// Other values, such as objects, arrays or functions, give the default rather than their
		// text form.
		if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean)
			return Context.toString(value);
		return sDefault;
	}

	public static Function SafeGetFunction(Scriptable o, String sKey)
	{
		return SafeGetFunction(o, sKey, null);
	}

	public static Function SafeGetFunction(Scriptable o, String sKey, Function fDefault)
	{
		Object value = SafeGetValue(o, sKey);
		return value instanceof Function ? (Function) value : fDefault;
	}

	/**
	 * Booleans, numbers (0 is false) and the texts "true"/"false" in any case.
	 */
	public static boolean SafeGetBoolean(Scriptable o, String sKey, boolean bDefault)
	{
		Object value = SafeGetValue(o, sKey);
		if (value instanceof Boolean)
			return (Boolean) value;
		// A stored NaN is not 0, so it reads as true.
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value instanceof CharSequence)
		{
			// Surrounding spaces are ignored: " TRUE " reads as true, while "yes" gives the
			// default.
			String sValue = value.toString().trim();
			if (sValue.equalsIgnoreCase("true"))
				return true;
			if (sValue.equalsIgnoreCase("false"))
				return false;
		}
		return bDefault;
	}

	/**
	 * Numbers, and texts that parse as a number.
	 */
	public static double SafeGetDouble(Scriptable o, String sKey, double dDefault)
	{
		Object value = SafeGetValue(o, sKey);
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof CharSequence)
		{
			try
			{
				// The text is trimmed before parsing: " 2.5 " gives 2.5, and "abc" gives the
				// default.
				return Double.parseDouble(value.toString().trim());
			}
			catch (NumberFormatException e)
			{
				return dDefault;
			}
		}
		return dDefault;
	}

	public static int SafeGetInt(Scriptable o, String sKey, int nDefault)
	{
		double dValue = SafeGetDouble(o, sKey, Double.NaN);
		// A stored NaN also gives the default. The cast drops the fraction toward zero, so 2.9
		// gives 2 and -2.9 gives -2, and values past the int range become Integer.MAX_VALUE or
		// Integer.MIN_VALUE.
		return Double.isNaN(dValue) ? nDefault : (int) dValue;
	}

	public static long SafeGetLong(Scriptable o, String sKey, long lDefault)
	{
		double dValue = SafeGetDouble(o, sKey, Double.NaN);
		// Same rules as SafeGetInt, with the long range.
		return Double.isNaN(dValue) ? lDefault : (long) dValue;
	}

	public static float SafeGetFloat(Scriptable o, String sKey, float fDefault)
	{
		double dValue = SafeGetDouble(o, sKey, Double.NaN);
		return Double.isNaN(dValue) ? fDefault : (float) dValue;
	}

	/**
	 * Any value; Java objects come out unwrapped.
	 */
	public static Object SafeGetObject(Scriptable o, String sKey, Object oDefault)
	{
		Object value = SafeGetValue(o, sKey);
		// A stored null also gives the default.
		return value == null ? oDefault : value;
	}

	public static NativeObject SafeGetNativeObject(Scriptable o, String sKey, NativeObject oDefault)
	{
		Object value = SafeGetValue(o, sKey);
		return value instanceof NativeObject ? (NativeObject) value : oDefault;
	}

	public static NativeArray SafeGetNativeArray(Scriptable o, String sKey, NativeArray oDefault)
	{
		Object value = SafeGetValue(o, sKey);
		return value instanceof NativeArray ? (NativeArray) value : oDefault;
	}

	/**
	 * An array of texts; elements that are null or undefined stay null.
	 */
	public static String[] SafeGetStringArray(Scriptable o, String sKey, String[] sDefault)
	{
		NativeArray array = SafeGetNativeArray(o, sKey, null);
		if (array == null)
			return sDefault;

		// Rhino reports the length as a long, which is cast to int for the Java array.
		String[] result = new String[(int) array.getLength()];
		for (int i = 0; i < result.length; i++)
		{
			Object value = array.get(i, array);
			// Other elements use script string conversion, so 3 gives "3".
			result[i] = (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND) ? null : Context.toString(value);
		}
		return result;
	}

	/**
	 * The properties of an object, stored in a Bundle by the same rules as the script Bundle object.
	 */
	public static Bundle SafeGetNativeObjectAsBundle(Scriptable o, String sKey, Bundle bDefault)
	{
		NativeObject value = SafeGetNativeObject(o, sKey, null);
		return value == null ? bDefault : toBundle(value);
	}

	/**
	 * A file named by a text property, resolved like the app's other resource paths.
	 */
	public static File SafeGetIconFile(android.content.Context context, Scriptable o, String sKey, File fDefault)
	{
		String sPath = SafeGetString(o, sKey, null);
		if (TextUtils.isEmpty(sPath))
			return fDefault;

		File file = new File(sPath);
		// Absolute paths are used as given, without checking that the file exists.
		if (file.isAbsolute())
			return file;

		// The application context must implement IXoneAndroidApp, or the cast throws
		// ClassCastException.
		IXoneAndroidApp app = (IXoneAndroidApp) context.getApplicationContext();
		String sAbsolutePath = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sPath, false, 2);
		// An empty resolved path falls back to the default.
		return TextUtils.isEmpty(sAbsolutePath) ? fDefault : new File(sAbsolutePath);
	}

	public static void SafePutDouble(Scriptable o, String sKey, double dValue)
	{
		if (o == null || TextUtils.isEmpty(sKey))
			return;
		ScriptableObject.putProperty(o, sKey, dValue);
	}

	public static void SafePutFloat(Scriptable o, String sKey, float fValue)
	{
		// Floats widen to double, so scripts see a plain number either way.
		SafePutDouble(o, sKey, fValue);
	}

	public static void SafePutString(Scriptable o, String sKey, String sValue)
	{
		if (o == null || TextUtils.isEmpty(sKey))
			return;
		ScriptableObject.putProperty(o, sKey, sValue);
	}

	public static String toJson(Object o) throws JSONException
	{
		return toJson(o, false);
	}

	/**
	 * JSON.stringify of a script value; bIndent indents the text by two spaces.
	 */
	public static String toJson(Object o, boolean bIndent) throws JSONException
	{
		if (o == null)
			return null;

		// Every enter is matched by the exit in finally, even when stringify or the check below
		// throws.
		Context cx = Context.enter();
		try
		{
			Scriptable scope = null;
			if (o instanceof Scriptable)
				scope = ScriptableObject.getTopLevelScope((Scriptable) o);
			// Stringify needs a scope with the standard objects. When the value has no scope of
			// its own, or is itself the top scope, a fresh one from initStandardObjects is used.
			if (scope == null || scope == o)
				scope = cx.initStandardObjects();

			// The indent is 2, or null for no extra whitespace; no replacer is used.
			Object json = NativeJSON.stringify(cx, scope, o, null, bIndent ? 2 : null);
			// Values with no JSON form, such as a function, come back undefined and are reported
			// as a JSONException.
			if (json == null || json instanceof Undefined)
				throw new JSONException("Value cannot be converted to JSON");
			return json.toString();
		}
		finally
		{
			Context.exit();
		}
	}

	public static JSONObject toJsonObject(NativeObject o) throws JSONException
	{
		if (o == null)
			return null;
		// Goes through the text form, so only what JSON.stringify keeps reaches the JSONObject.
		return new JSONObject(toJson(o, false));
	}

	/**
	 * An Intent whose extras are the properties of the object (none for null).
	 */
	public static Intent toIntent(NativeObject o)
	{
		Intent intent = new Intent();
		if (o != null)
			intent.putExtras(toBundle(o));
		return intent;
	}

	private static Bundle toBundle(NativeObject o)
	{
		// How each value is typed into the Bundle is left to ScriptBundleWrapper.put, the same
		// path the script Bundle object uses.
		ScriptBundleWrapper wrapper = new ScriptBundleWrapper(new Bundle());
		for (Object id : o.getIds())
		{
			String sKey = id.toString();
			Object value = o.get(sKey, o);
			// Null and undefined properties are left out of the bundle entirely.
			if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND)
				continue;
			if (value instanceof Wrapper)
				value = ((Wrapper) value).unwrap();
			wrapper.put(sKey, wrapper, value);
		}
		return wrapper.getBundle();
	}
}
