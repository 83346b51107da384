/*
 * Asks for a pending provisioning task for a device, database and licence, and returns its numeric
 * task id.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPendingProvisioning extends DeviceMessage<Long>
{
	private String sDatabaseId;
	private String sLicense;

	public GetPendingProvisioning(String sDeviceId, String sDatabaseId, String sLicense)
	{
		super("getpendingprovisioning", sDeviceId);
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
	 * Returns null, not 0, on a false result, so unboxing the reply without a check throws
	 * NullPointerException.
	 */
	@Override
	public Long call(JSONObject msg) throws JSONException {
		return msg.getBoolean("result") ? msg.getLong("taskid") : null;
	}
}
