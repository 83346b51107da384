/*
 * Sends endupdatefile with database id, licence and version, and turns the reply into a Boolean.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class EndUpdateFile extends DeviceMessage<Boolean>
{
	private final String sDatabaseId;
	private final String sLicense;
	private final String sVersion;
	
	public EndUpdateFile(String sDeviceId, String sDatabaseId, String sLicense, String sVersion)
	{
		super("endupdatefile", sDeviceId);
		this.sDatabaseId = sDatabaseId;
		this.sLicense = sLicense;
		this.sVersion = sVersion;
	}
	
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		
		put(json, "dbid", sDatabaseId);
		put(json, "lic", sLicense);
		put(json, "version", sVersion);
		
		return json;
	}
	
	/**
	 * False covers both a false result and a missing response, so callers cannot tell them apart;
	 * a non-boolean response throws JSONException.
	 */
	@Override
	public Boolean call(JSONObject msg) throws JSONException {
		if (msg.getBoolean("result") &&
				msg.has("response"))
			return msg.getBoolean("response");
		
		return false;
	}
}
