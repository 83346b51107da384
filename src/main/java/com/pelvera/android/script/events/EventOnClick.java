package com.pelvera.android.script.events;

import android.view.MotionEvent;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * A control was clicked; x and y are where it was last touched down (0 when not known).
 */
public class EventOnClick extends EventBase
{
	public final float x;
	public final float y;

	public EventOnClick(IXoneApp appData, IXoneObject objItem, String target)
	{
		this(appData, objItem, target, null);
	}

	public EventOnClick(IXoneApp appData, IXoneObject objItem, String target, MotionEvent lastDownEvent)
	{
		super(appData, objItem, target);
		this.x = lastDownEvent == null ? 0 : lastDownEvent.getX();
		this.y = lastDownEvent == null ? 0 : lastDownEvent.getY();
	}
}
