package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.Constructor;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

/**
 * Getter of a global name bound to one of the engine's native objects (console, alert, Promise...).
 * The object is made on the first read, with its (IXoneAndroidApp) constructor or else its
 * no-argument one, and the same one is handed out afterwards.
 */
public class NativeJavascriptObjectGetter extends BaseFunction
{
	private final IXoneAndroidApp app;
	private final Class<?> objectClass;
	private Object instance;

	public NativeJavascriptObjectGetter(IXoneAndroidApp app, Class<?> objectClass)
	{
		this.app = app;
		this.objectClass = objectClass;
	}

	@Override
	public synchronized Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		if (instance == null)
			instance = CreateObjectGetter.toScriptValue(newInstance(), cx, CreateObjectGetter.getScope(scope, thisObj));
		return instance;
	}

	private Object newInstance()
	{
		try
		{
			try
			{
				Constructor<?> constructor = objectClass.getConstructor(IXoneAndroidApp.class);
				return constructor.newInstance(app);
			}
			catch (NoSuchMethodException e)
			{
				return objectClass.getConstructor().newInstance();
			}
		}
		catch (Exception e)
		{
			throw new WrappedException(e);
		}
	}
}
