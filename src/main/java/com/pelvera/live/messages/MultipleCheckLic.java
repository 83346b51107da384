/*
 * Sends multiplecheck with only the device fields and flattens the returned dbs array into one
 * string.
 */
package com.pelvera.live.messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public class MultipleCheckLic extends DeviceMessage<String>
{
	public MultipleCheckLic(String sDeviceId)
	{
		super("multiplecheck", sDeviceId);
	}
	
	/**
	 * Joins the entries with semicolons, so ["a","b"] gives a;b; a false result, or a null or
	 * empty dbs array, gives END. instead.
	 */
	@Override
	public String call(JSONObject msg) throws JSONException {
		if (msg.getBoolean("result"))
		{
			JSONArray jsonDbArray = JsonUtils.SafeGetJsonArray(msg, "dbs", null);

			if (jsonDbArray == null || jsonDbArray.length() == 0)
				return "END.";
			else {
    			StringBuilder sb = new StringBuilder();
    			
    			for(int ix = 0; ix < jsonDbArray.length(); ix++)
    			{
    				if (sb.length() > 0)
    					sb.append(";");
    				
    				sb.append(jsonDbArray.getString(ix));
    			}
    			
    			return sb.toString();
			}
		}
		else
			return "END.";
	}
}
