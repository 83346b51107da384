package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The camera of the map started moving.
 */
public class EventOnMapMoveStarted extends EventBase
{
	public EventOnMapMoveStarted(IXoneApp appData, IXoneObject objItem, String target)
	{
		super(appData, objItem, target);
	}
}
