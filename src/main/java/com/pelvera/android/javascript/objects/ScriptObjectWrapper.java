package com.pelvera.android.javascript.objects;

import org.mozilla.javascript.ScriptableObject;

/**
 * Hands a Java object (a key, a certificate chain...) to scripts as an opaque value that they can
 * only pass back to the methods that take it.
 */
public class ScriptObjectWrapper<T> extends ScriptableObject
{
	private final T object;

	public ScriptObjectWrapper(T object)
	{
		this.object = object;
	}

	public T getObject()
	{
		return object;
	}

	@Override
	public String getClassName()
	{
		return "ScriptObjectWrapper";
	}
}
