package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The camera of the map stopped moving.
 */
public class EventOnMapMoveEnded extends EventBase
{
	public EventOnMapMoveEnded(IXoneApp appData, IXoneObject objItem, String target)
	{
		super(appData, objItem, target);
	}
}
