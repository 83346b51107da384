/*
 * Sends a free-text log description with database id and licence under sendreportlog, and returns
 * the server's boolean answer.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class SendReportLog extends DeviceMessage<Boolean>
{
	private final String sDatabaseId;
	private final String sLicense;
	private final String sDescription;
	
	public SendReportLog(String sDeviceId, String sDatabaseId, String sLicense, String sDescription)
	{
		super("sendreportlog", sDeviceId);
		this.sDatabaseId = sDatabaseId;
		this.sLicense = sLicense;
		this.sDescription = sDescription;
	}
	
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		
        put(json, "dbid", sDatabaseId);
        put(json, "lic", sLicense);
        put(json, "description", sDescription);
		
		return json;
	}
	
	/**
	 * Yields false unless result is true and a response exists; a response that is neither a
	 * boolean nor the text true or false throws JSONException.
	 */
	@Override
	public Boolean call(JSONObject msg) throws JSONException {
		if (msg.getBoolean("result") &&
				msg.has("response"))
			return msg.getBoolean("response");
		
		return false;
	}

	
}
