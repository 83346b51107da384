/*
 * Adds no data to EventBase; its type alone tells script handlers that the map has finished
 * loading.
 */
package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The map finished loading.
 */
public class EventOnMapReady extends EventBase
{
	public EventOnMapReady(IXoneApp appData, IXoneObject objItem, String target)
	{
		super(appData, objItem, target);
	}
}
