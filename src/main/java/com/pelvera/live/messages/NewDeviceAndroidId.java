/*
 * Registers a device id together with licence, push token and device info, and returns the
 * server's integer response.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceAndroidId extends DeviceMessage<Integer> {
	private final String sNewDeviceId;
	private final String sLicense;
	private final String sPushToken;
	private final String sDeviceInfo;

	public NewDeviceAndroidId(String sNewDeviceId, String sLicense, String sPushToken, String sDeviceInfo) {
		// The new id is also the base device id, so it appears under uid, id and uid2.
		super("newdeviceandroidid", sNewDeviceId);

		this.sNewDeviceId = sNewDeviceId;
		this.sLicense = sLicense;
		this.sPushToken = sPushToken;
		this.sDeviceInfo = sDeviceInfo;
	}
	
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		
		put(json, "uid2", sNewDeviceId);
		put(json, "lic", sLicense);
		put(json, "pushtoken", sPushToken);
		put(json, "deviceinfo", sDeviceInfo);
		
		return json;
	}
	
	/**
	 * Returns -1 for a false result or a missing response; a non-integer response throws
	 * JSONException.
	 */
	@Override
	public Integer call(JSONObject msg) throws JSONException {
		if (msg.getBoolean("result") &&
				msg.has("response"))
			return msg.getInt("response");
		
		return -1;
	}
}
