package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Getter of a global name bound to one of the app's reserved objects (IXoneAndroidApp.GetReservedObject),
 * which the app keeps as single instances.
 */
public class ReservedObjectGetter extends BaseFunction
{
	private final IXoneAndroidApp app;
	private final String sObjectName;

	public ReservedObjectGetter(IXoneAndroidApp app, String sObjectName)
	{
		this.app = app;
		this.sObjectName = sObjectName;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		Object obj;
		try
		{
			obj = app.GetReservedObject(sObjectName);
		}
		catch (RuntimeException e)
		{
			throw CreateObjectGetter.toScriptError(e);
		}
		return CreateObjectGetter.toScriptValue(obj, cx, CreateObjectGetter.getScope(scope, thisObj));
	}
}
