/*
 * Sends an error report with code, description, version, database id and licence, and returns the
 * server's boolean response.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class SendReportError extends DeviceMessage<Boolean>
{
	private final String sCode;
	private final String sDatabaseId;
	private final String sLicense;
	private final String sDescription;
	private final String sVersion;
	
	public SendReportError(String sDeviceId, String sCode, String sDatabaseId, String sLicense, String sDescription, String sVersion)
	{
		super("sendreporterror", sDeviceId);
		this.sCode = sCode;
		this.sDatabaseId = sDatabaseId;
		this.sLicense = sLicense;
		this.sDescription = sDescription;
		this.sVersion = sVersion;
	}
	
	/**
	 * Null strings are left out of the JSON, so a report built from nulls carries only the command
	 * and device fields.
	 */
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		
        put(json, "dbid", sDatabaseId);
        put(json, "lic", sLicense);
        put(json, "description", sDescription);
        put(json, "version", sVersion);
        put(json, "code", sCode);
		
		return json;
	}
	
	/**
	 * Returns false for a false result or a missing response; a missing result key throws
	 * JSONException.
	 */
	@Override
	public Boolean call(JSONObject msg) throws JSONException {
		if (msg.getBoolean("result") &&
				msg.has("response"))
			return msg.getBoolean("response");
		
		return false;
	}

}
