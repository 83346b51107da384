/*
 * Sends generateinstall with only a database id beyond the device fields.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateInstall extends DeviceMessage<Boolean> {
	private String sDatabaseId;

	public GenerateInstall(String sDeviceId, String sDatabaseId) {
		super("generateinstall", sDeviceId);
		this.sDatabaseId = sDatabaseId;
	}
	
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		
		put(json, "dbid", sDatabaseId);
		
		return json;
	}
	
	/**
	 * Returns true only when result is true and response holds true; otherwise it returns false.
	 */
	@Override
	public Boolean call(JSONObject msg) throws JSONException {
		if (msg.getBoolean("result") &&
				msg.has("response"))
			return msg.getBoolean("response");
		
		return false;
	}
}
