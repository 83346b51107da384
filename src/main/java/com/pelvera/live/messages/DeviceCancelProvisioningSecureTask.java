/*
 * Builds the devicecancelprovisioningsecuretask command, carrying database id, licence and task id
 * as dbid, lic and taskid, and reads back an optional string.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCancelProvisioningSecureTask extends DeviceMessage<String>
{
	private final String sDatabaseId;
	private final String sLicense;
	private final String sIdTask;
	public DeviceCancelProvisioningSecureTask(String sDeviceId, String sDatabaseId, String sLicense, String sIdTask)
	{
		super("devicecancelprovisioningsecuretask", sDeviceId);
		this.sDatabaseId = sDatabaseId;
		this.sLicense = sLicense;
		this.sIdTask = sIdTask;
	}
	
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		
		put(json, "dbid", sDatabaseId);
		put(json, "lic", sLicense);
		put(json, "taskid", sIdTask);
		
		return json;
	}
	
	/**
	 * Returns the response string only when result is true and response is present; otherwise it
	 * returns null, so callers must handle null rather than an empty string.
	 */
	@Override
	public String call(JSONObject msg) throws JSONException {
		if (msg.getBoolean("result") &&
				msg.has("response"))
			return msg.getString("response");
		
		return null;
	}	
}
