/*
 * Sends the checklic command with a device and database id and reads back a licence string.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckLic2 extends DeviceMessage<String> {
	private String sDatabaseId;

	public CheckLic2(String sDeviceId, String sDatabaseId) {
		super("checklic", sDeviceId);
		this.sDatabaseId = sDatabaseId;
	}
	
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		
		put(json, "dbid", sDatabaseId);
		
		return json;
	}
	
	/**
	 * Returns an empty string when result is false; a missing result or lic key throws
	 * JSONException.
	 */
	@Override
	public String call(JSONObject msg) throws JSONException {
		return msg.getBoolean("result") ? msg.getString("lic") : "";
	}
}
