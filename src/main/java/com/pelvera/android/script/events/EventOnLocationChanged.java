package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The location of the device changed (set by the map).
 */
public class EventOnLocationChanged extends EventBase
{
	public double latitude;
	public double longitude;

	public EventOnLocationChanged(IXoneApp appData, IXoneObject objItem, String target)
	{
		super(appData, objItem, target);
	}
}
