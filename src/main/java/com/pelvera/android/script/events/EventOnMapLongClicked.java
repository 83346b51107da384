/*
 * Carries a long press on the map to script handlers: EventBase's app, object and target, plus the
 * pressed point's latitude and longitude.
 */
package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The map was long-pressed at a point.
 */
public class EventOnMapLongClicked extends EventBase
{
	public final double latitude;
	public final double longitude;

	public EventOnMapLongClicked(IXoneApp appData, IXoneObject objItem, String target, double latitude, double longitude)
	{
		super(appData, objItem, target);
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
