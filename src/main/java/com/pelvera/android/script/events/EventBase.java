package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * What every event handed to a script handler as "e" carries: the app, the data object and the
 * name of the property (control) the event happened on.
 */
@ScriptAllowed
public abstract class EventBase
{
	public final IXoneApp appData;
	public final IXoneObject objItem;
	public final String target;

	protected EventBase(IXoneApp appData, IXoneObject objItem, String target)
	{
		this.appData = appData;
		this.objItem = objItem;
		this.target = target;
	}
}
