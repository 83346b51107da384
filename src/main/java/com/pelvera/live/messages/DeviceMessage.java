/*
 * Adds the device identity to every subclass command, and makes each message also parse its own
 * reply through call.
 */
package com.pelvera.live.messages;

import com.pelvera.live.interfaces.WebSocketProccesor;

import org.json.JSONObject;

public abstract class DeviceMessage<T> extends BaseMessage implements WebSocketProccesor<T>
{
	private String sDeviceId;
	
	public DeviceMessage(String sCommand, String sDeviceId) {
		super(sCommand);
		
		this.sDeviceId = sDeviceId;
	}
	
	/**
	 * Writes the device id under both uid and id, beside type device; a null id leaves both keys
	 * out.
	 */
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		
		put(json, "type", "device");
		put(json, "uid", sDeviceId);
		put(json, "id", sDeviceId);
		
		return json;
	}
}
