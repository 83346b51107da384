package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The map has the first location of the device (set by the map).
 */
public class EventOnLocationReady extends EventBase
{
	public double latitude;
	public double longitude;

	public EventOnLocationReady(IXoneApp appData, IXoneObject objItem, String target)
	{
		super(appData, objItem, target);
	}
}
