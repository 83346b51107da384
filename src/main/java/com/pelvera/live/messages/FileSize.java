/*
 * Sends filesize with dbid and lic and returns the size reported in the reply as a Long.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSize extends DeviceMessage<Long>
{
	private final String sDatabaseId;
	private final String sLicense;
	public FileSize(String sDeviceId, String sDatabaseId, String sLicense)
	{
		super("filesize", sDeviceId);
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
	 * A false result yields 0, which cannot be told apart from a real zero size; the int 0 is
	 * widened to long before boxing.
	 */
	@Override
	public Long call(JSONObject msg) throws JSONException {
		return msg.getBoolean("result") ? msg.getLong("size") : 0;
	}
}
