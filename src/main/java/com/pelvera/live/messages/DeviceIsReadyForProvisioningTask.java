/*
 * Builds the deviceisreadyforprovisioningtask command with dbid, lic and taskid fields and reads
 * back an optional string response.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIsReadyForProvisioningTask extends DeviceMessage<String>
{
	private final String sDatabaseId;
	private final String sLicense;
	private final String sIdTask;
	public DeviceIsReadyForProvisioningTask(String sDeviceId, String sDatabaseId, String sLicense, String sIdTask)
	{
		super("deviceisreadyforprovisioningtask", sDeviceId);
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
	 * Null means either a false result or no response key; a missing result key throws
	 * JSONException instead.
	 */
	@Override
	public String call(JSONObject msg) throws JSONException {
		if (msg.getBoolean("result") &&
				msg.has("response"))
			return msg.getString("response");
		
		return null;
	}
}
