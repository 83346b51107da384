package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * A line drawn on the map was tapped: where, and the id of the line.
 */
public class EventOnLineClicked extends EventBase
{
	public final double latitude;
	public final double longitude;
	public final String lineId;

	public EventOnLineClicked(IXoneApp appData, IXoneObject objItem, String target, double latitude, double longitude, String lineId)
	{
		super(appData, objItem, target);
		this.latitude = latitude;
		this.longitude = longitude;
		this.lineId = lineId;
	}
}
