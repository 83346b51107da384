package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * A marker was dropped after a drag: its new position and the tag the script gave it.
 */
public class EventOnMarkerDragEnd extends EventBase
{
	public final double latitude;
	public final double longitude;
	public final Object tag;
	/** The script view of the marker, set by the map. */
	public Object marker;

	public EventOnMarkerDragEnd(IXoneApp appData, IXoneObject objItem, String target, double latitude, double longitude, Object tag)
	{
		super(appData, objItem, target);
		this.latitude = latitude;
		this.longitude = longitude;
		this.tag = tag;
	}
}
