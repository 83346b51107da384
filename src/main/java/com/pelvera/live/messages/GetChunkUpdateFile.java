/*
 * Requests one piece of the update file, addressed by offset and chunk size, and returns it as the
 * string found under buffer.
 */
package com.pelvera.live.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class GetChunkUpdateFile extends DeviceMessage<String>
{
	private final String sDatabaseId;
	private final String sLicense;
	private final long nOffset;
	private final long nChunkSize;
	public GetChunkUpdateFile(String sDeviceId, long nOffset, long nChunkSize, String sDatabaseId, String sLicense)
	{
		super("getchunkupdatefile", sDeviceId);
		this.sDatabaseId = sDatabaseId;
		this.sLicense = sLicense;
		this.nOffset = nOffset;
		this.nChunkSize = nChunkSize;
	}
	
	/**
	 * Offset and chunk size are longs, so put boxes them and always writes them, even when they
	 * are zero.
	 */
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();

		put(json, "dbid", sDatabaseId);
		put(json, "lic", sLicense);
		put(json, "offset", nOffset);
		put(json, "chunksize", nChunkSize);
		
		return json;
	}

	/**
	 * Returns an empty string on a false result; a true result without buffer throws
	 * JSONException.
	 */
	@Override
	public String call(JSONObject msg) throws JSONException {
		return msg.getBoolean("result") ? msg.getString("buffer") : "";
	}
}
