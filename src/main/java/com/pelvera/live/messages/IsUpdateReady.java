/*
 * Sends isupdateready for the given database and licence and converts the reply to a Boolean.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class IsUpdateReady extends DeviceMessage<Boolean>
{
	private String sDatabaseId;
	private String sLicense;

	public IsUpdateReady(String sDeviceId, String sDatabaseId, String sLicense)
	{
		super("isupdateready", sDeviceId);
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
	 * Returns false when the server answers false, when result is false, and when response is
	 * absent; a missing result key throws JSONException.
	 */
	@Override
	public Boolean call(JSONObject msg) throws JSONException {
		if (msg.getBoolean("result") &&
				msg.has("response"))
			return msg.getBoolean("response");
		
		return false;
	}
}
