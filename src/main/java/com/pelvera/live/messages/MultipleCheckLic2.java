/*
 * Same query as MultipleCheckLic, but for one numbered slot sent under slot, using the
 * multiplecheck2 command.
 */
package com.pelvera.live.messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleCheckLic2 extends DeviceMessage<String>
{
	private final int nSlot;

	public MultipleCheckLic2(String sDeviceId, int nSlot)
	{
		super("multiplecheck2", sDeviceId);
		this.nSlot = nSlot;
	}
	
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		
		// The int slot is always written, including 0.
		put(json, "slot", nSlot);
		
		return json;
	}
	
	/**
	 * Reads dbs with getJSONArray, which throws JSONException if the key is absent on a true
	 * result; otherwise the entries are joined as in MultipleCheckLic, so ["x","y"] gives x;y.
	 */
	@Override
	public String call(JSONObject msg) throws JSONException {
		if (msg.getBoolean("result"))
		{
			JSONArray jsonDbArray = msg.getJSONArray("dbs");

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
