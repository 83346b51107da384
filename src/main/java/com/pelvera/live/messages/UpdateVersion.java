/*
 * Sends updateversion for a device, database and licence, and returns the version string from the
 * reply.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVersion extends DeviceMessage<String>
{
	private String sDatabaseId;
	private String sLicense;

	public UpdateVersion(String sDeviceId, String sDatabaseId, String sLicense)
	{
		super("updateversion", sDeviceId);
		this.sDatabaseId = sDatabaseId;
		this.sLicense = sLicense;
	}

	@Override
	public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        
        put(json, "dbid", sDatabaseId);
        put(json, "lic", sLicense);
        
		return json;
	}
	
	/**
	 * Returns an empty string on a false result; a true result without version throws
	 * JSONException.
	 */
	@Override
	public String call(JSONObject msg) throws JSONException {
		return msg.getBoolean("result") ? msg.getString("version") : "";
	}
}
