/*
 * Sends an old device id with a replacement id and returns an integer response, or -1 on failure.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceId extends DeviceMessage<Integer> {

	private final String sNewDeviceId;

	public NewDeviceId(String sDeviceId, String sNewDeviceId) {
		super("newdeviceid", sDeviceId);

		this.sNewDeviceId = sNewDeviceId;
	}
	
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		
		// The replacement id goes under both newdeviceid and uid2, while the old id fills uid and
		// id.
		put(json, "newdeviceid", sNewDeviceId);
		put(json, "uid2", sNewDeviceId);
		
		return json;
	}

	@Override
	public Integer call(JSONObject msg) throws JSONException {
		if (msg.getBoolean("result") &&
				msg.has("response"))
			return msg.getInt("response");
		
		return -1;
	}
}
