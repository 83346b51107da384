package com.pelvera.android.script.events;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.Collection;

/**
 * Binds the events that a definition node declares as attributes (onclick="script" on a prop...)
 * to the data object, so the controls find them with getEventCallback. An event that the object
 * already has a callback for (bound by a script, or by an earlier call) is left as it is.
 */
public class EventsManager
{
	public static void addEvents(IXoneAndroidApp app, IXoneObject dataObject, IXoneCollection collection, String sNodeType, String sName) throws Exception
	{
		if (dataObject == null || collection == null || TextUtils.isEmpty(sName))
			return;

		Collection<String> events = collection.getAttrsEvents(sNodeType, sName);
		for (String sEvent : events)
		{
			if (dataObject.getEventCallback(sEvent, sName) != null)
				continue;

			String sScript = dataObject.FieldPropertyValue(sName, sEvent);
			if (TextUtils.isEmpty(sScript))
				continue;

			dataObject.bind(false, sName, sEvent, sScript);
		}
	}
}
