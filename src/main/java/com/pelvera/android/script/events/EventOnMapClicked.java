/*
 * Carries a tap on the map to script handlers: EventBase's app, object and target, plus the tapped
 * point's latitude and longitude.
 */
package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The map was tapped at a point.
 */
public class EventOnMapClicked extends EventBase
{
	public final double latitude;
	public final double longitude;

	public EventOnMapClicked(IXoneApp appData, IXoneObject objItem, String target, double latitude, double longitude)
	{
		super(appData, objItem, target);
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
