/*
 * Implements createObject. A single argument is a name passed to the app's CreateObject. Two or
 * more arguments are converted to Java values and passed together to CreateObjectEx. Java failures
 * reach the script as catchable errors, and results get a scope and prototype through
 * CreateObjectGetter's helpers.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObjectFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import xone.utils.StringUtils;

/**
 * createObject(name): the object that the app creates under that name. With more arguments,
 * createObject(className, arg1, ...) builds a Java object through the app's CreateObjectEx.
 */
public class NativeCreateObjectFunction extends BaseFunction
{
	private final IXoneAndroidApp app;

	public NativeCreateObjectFunction(IXoneAndroidApp app)
	{
		this.app = app;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// A null or empty argument list becomes a script error that the script can catch.
		if (args == null || args.length == 0)
			throw CreateObjectGetter.toScriptError(new IllegalArgumentException("createObject(): Empty object name"));

		IXoneObjectFactory factory = (IXoneObjectFactory) app;
		Object obj;
		try
		{
			if (args.length == 1)
				obj = factory.CreateObject(StringUtils.SafeToString(args[0]));
			else
			{
				// The class name stays at index 0, so CreateObjectEx receives every argument.
				// jsToJava unwraps wrapped Java objects and keeps strings and numbers as Java
				// values.
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++)
					values[i] = Context.jsToJava(args[i], Object.class);
				obj = factory.CreateObjectEx(values);
			}
		}
		catch (RuntimeException e)
		{
			throw CreateObjectGetter.toScriptError(e);
		}
		return CreateObjectGetter.toScriptValue(obj, cx, CreateObjectGetter.getScope(scope, thisObj));
	}
}
