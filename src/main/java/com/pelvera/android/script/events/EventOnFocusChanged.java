package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * A control gained (hasFocus true) or lost the focus.
 */
public class EventOnFocusChanged extends EventBase
{
	public final boolean hasFocus;

	public EventOnFocusChanged(IXoneApp appData, IXoneObject objItem, String target, boolean hasFocus)
	{
		super(appData, objItem, target);
		this.hasFocus = hasFocus;
	}
}
