package com.pelvera.android.script.data;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

/**
 * The body of an HTTP reply and its headers.
 */
public class HttpResponse
{
	private final String sResponse;
	private final Map<String, List<String>> mapHeaders;

	public HttpResponse(String sResponse, Map<String, List<String>> mapHeaders)
	{
		this.sResponse = sResponse;
		this.mapHeaders = mapHeaders;
	}

	public String getResponse()
	{
		return sResponse;
	}

	/**
	 * The headers as a script object: name to value, repeated headers joined by ", ". The status
	 * line, which has no name, is left out.
	 */
	public NativeObject getResponseHeaders()
	{
		NativeObject headers = new NativeObject();
		if (mapHeaders == null)
			return headers;

		for (Map.Entry<String, List<String>> entry : mapHeaders.entrySet())
		{
			if (entry.getKey() == null || entry.getValue() == null)
				continue;
			ScriptableObject.putProperty(headers, entry.getKey(), TextUtils.join(", ", entry.getValue()));
		}
		return headers;
	}
}
