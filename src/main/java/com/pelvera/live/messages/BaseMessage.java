/*
 * Base of the JSON messages in this package. A command name and a random transaction id are fixed
 * at construction, and toJsonObject writes them under cmd and transacid. Subclasses override
 * toJsonObject by calling super and then adding fields through the static put helpers.
 * toJsonString and toJsonByteArray serialize whatever that chain builds.
 */
package com.pelvera.live.messages;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public abstract class BaseMessage {
	public static final String COMMAND_TAG = "cmd";
	public static final String TRANSACID_TAG = "transacid";
	
	protected String sCommand;
	private String sTransacId;

	/**
	 * Leaves both strings empty, so toJsonObject writes neither tag; the ResultMessage
	 * constructors reach this one implicitly.
	 */
	public BaseMessage() {
		sCommand = "";
		sTransacId = "";
	}

	public BaseMessage(String sCommand) {
		this.sCommand = sCommand;
		this.sTransacId = generateTransacId();
	}

	public static void put(JSONObject jsonObject, Bundle bundle)
	{
		JsonUtils.fromBundle(jsonObject, bundle);
	}
	
	/**
	 * Silently skips a null object, an empty name or a null value, so optional fields simply
	 * disappear from the JSON; Object arrays become JSONArrays, and JSONException is rethrown
	 * unchecked.
	 */
	public static void put(JSONObject jsonObject, String name, Object value)
	{
		if (jsonObject == null ||
				TextUtils.isEmpty(name) ||
				value == null)
			return;

		try {
			jsonObject.put(
					name, 
					(value.getClass().isArray() ?
							toJsonArray((Object[])value) :
							value)
					);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Recurses into nested arrays, so a String[][] of {a},{b} becomes [[a],[b]] with the same
	 * indices.
	 */
	private static JSONArray toJsonArray(Object[] values) throws JSONException
	{
		JSONArray array = new JSONArray();

		for (int i = 0; i < values.length; i++)
		{
			Object value = values[i];

			if (value.getClass().isArray())
				value = toJsonArray((Object[]) value);

			array.put(i, value);
		}

		return array;
	}

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();

		if (!TextUtils.isEmpty(sCommand))
			put(json, COMMAND_TAG, sCommand);
		if (!TextUtils.isEmpty(sCommand))
			put(json, TRANSACID_TAG, sTransacId);

		return json;
	}
	
	
	public String toJsonString() {
		return toJsonObject().toString();
	}
	
	public byte[] toJsonByteArray() {
		return toJsonString().getBytes();
	}

	/**
	 * A random UUID with its four hyphens replaced by underscores, 36 characters in all.
	 */
	private String generateTransacId() {
		return UUID.randomUUID().toString().replaceAll("-", "_");
	}

	public String getTransacid() {
		return sTransacId;
	}
	
	public String getCommand() {
		return sCommand;
	}
}
