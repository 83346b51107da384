/*
 * Turns messages into JSON. The base toJsonObject holds only the "command" key from sCommand,
 * toJsonString prints that object, and toJsonByteArray encodes the string. The static put helper
 * drops incomplete entries and turns object arrays into JSON arrays, and merge joins several
 * objects into one.
 */
package com.pelvera.absclass;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HotswapMessage
{
	protected String sCommand;

	public static void put(JSONObject theObject, String theName, Object theValue)
	{
		// A null object, an empty name or a null value is skipped silently. A JSONException is
		// rethrown unchecked, so callers need no throws clause.
		if ((theObject != null) && !TextUtils.isEmpty(theName) && (theValue != null))
		{
			try
			{
				if (theValue.getClass().isArray())
					theObject.put(theName, toJsonArray((Object[])theValue));
				else
					theObject.put(theName, theValue);
			}
			catch (JSONException theException)
			{
				throw new RuntimeException(theException);
			}
		}
	}

	private static JSONArray toJsonArray(Object[] theValues) throws JSONException
	{
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < theValues.length; i++)
		{
			Object value = theValues[i];
			// Nested arrays are converted recursively, so {{1,2},3} becomes [[1,2],3].
			if (value.getClass().isArray())
				value = toJsonArray((Object[]) value);

			jsonArray.put(i, value);
		}

		return jsonArray;
	}

	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		// If sCommand is null, put skips it and the result has no "command" key.
		put(jsonObject, "command", sCommand);
		return jsonObject;
	}

	public String toJsonString() throws JSONException
	{
		return toJsonObject().toString();
	}

	public byte[] toJsonByteArray() throws JSONException, UnsupportedEncodingException
	{
		final String json = this.toJsonString();
		// Both branches give UTF-8 bytes; the StandardCharsets form is only reached from KITKAT
		// onward.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			return json.getBytes(StandardCharsets.UTF_8);
		else
			return json.getBytes("UTF-8");
	}

	public static JSONObject merge(JSONObject... theObjects) throws JSONException
	{
		final JSONObject result = new JSONObject();
		if (theObjects == null)
			return result;

		// Keys are copied in argument order, so later objects overwrite earlier ones: merging
		// {"a":1} then {"a":2} gives {"a":2}. A null array gives an empty object and null elements
		// are skipped.
		for (JSONObject object : theObjects)
		{
			if (object != null)
			{
				Iterator<String> theKeysIterator = object.keys();
				while (theKeysIterator.hasNext())
				{
					String key = theKeysIterator.next();
					result.put(key, object.get(key));
				}
			}
		}

		return result;
	}
}
