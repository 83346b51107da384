package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * A code was read by the scanner: its text and its format name.
 */
public class EventOnCodeScanned extends EventBase
{
	public final String code;
	public final String format;

	public EventOnCodeScanned(IXoneApp appData, IXoneObject objItem, String target, String code, String format)
	{
		super(appData, objItem, target);
		this.code = code;
		this.format = format;
	}
}
