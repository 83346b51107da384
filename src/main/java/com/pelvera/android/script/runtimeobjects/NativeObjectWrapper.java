/*
 * Member lookups go first to a Rhino NativeJavaObject built lazily over the wrapped object, and
 * fall back to the BaseRuntimeObject properties (the @ScriptAllowed functions) when the Java
 * object has no member of that name. Without a wrapped object it behaves as a plain runtime
 * object, and unwrap() returns the wrapper itself.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IScriptRuntime;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * Hands a Java object to scripts: its public methods and bean properties are the script
 * object's members. As a Rhino Wrapper, the methods run on the wrapped object.
 */
public class NativeObjectWrapper extends BaseRuntimeObject implements Wrapper
{
	private final IScriptRuntime scriptRuntime;
	private final Object wrappedObject;
	private NativeJavaObject javaObject;

	public NativeObjectWrapper(Context context, IScriptRuntime scriptRuntime)
	{
		this(context, scriptRuntime, null);
	}

	public NativeObjectWrapper(Context context, IScriptRuntime scriptRuntime, Object wrappedObject)
	{
		super(context, "NativeObjectWrapper");
		this.scriptRuntime = scriptRuntime;
		this.wrappedObject = wrappedObject;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new NativeObjectWrapper(context, scriptRuntime, wrappedObject);
	}

	/**
	 * Synchronized so that concurrent lookups build a single NativeJavaObject; it is tied to the
	 * global script scope and stays null while nothing is wrapped.
	 */
	private synchronized NativeJavaObject getJavaObject()
	{
		if (javaObject == null && wrappedObject != null)
			javaObject = new NativeJavaObject(XOneJavascript.getGlobalScope(), wrappedObject, wrappedObject.getClass());
		return javaObject;
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		NativeJavaObject obj = getJavaObject();
		// A member of the wrapped object hides a script function of the same name.
		if (obj != null && obj.has(name, obj))
			return obj.get(name, obj);
		return super.get(name, start);
	}

	@Override
	public boolean has(String name, Scriptable start)
	{
		NativeJavaObject obj = getJavaObject();
		return (obj != null && obj.has(name, obj)) || super.has(name, start);
	}

	@Override
	public Object unwrap()
	{
		return wrappedObject == null ? this : wrappedObject;
	}
}
