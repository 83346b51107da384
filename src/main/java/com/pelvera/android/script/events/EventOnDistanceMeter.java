package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The distance meter of the map measured a distance.
 */
public class EventOnDistanceMeter extends EventBase
{
	/** Meters between the two points measured, set by the map. */
	public double distance;

	public EventOnDistanceMeter(IXoneApp appData, IXoneObject objItem, String target)
	{
		super(appData, objItem, target);
	}
}
