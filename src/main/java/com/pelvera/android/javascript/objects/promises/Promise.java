package com.pelvera.android.javascript.objects.promises;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The global Promise: the engine's own ES6 Promise (its constructor, then/catch/finally and the
 * static resolve, reject, all, race), taken from a standard scope of its own. Reactions run when
 * the script's top-level call ends.
 */
public class Promise extends BaseFunction
{
	private Function nativePromise;

	private synchronized Function getNativePromise(Context cx)
	{
		if (nativePromise == null)
		{
			ScriptableObject standardScope = cx.initStandardObjects();
			nativePromise = (Function) ScriptableObject.getProperty(standardScope, "Promise");
		}
		return nativePromise;
	}

	@Override
	public Scriptable construct(Context cx, Scriptable scope, Object[] args)
	{
		return getNativePromise(cx).construct(cx, scope, args);
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		return getNativePromise(cx).call(cx, scope, thisObj, args);
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		Function promise = getNativePromise(Context.getCurrentContext());
		return promise.get(name, promise);
	}

	@Override
	public boolean has(String name, Scriptable start)
	{
		Function promise = getNativePromise(Context.getCurrentContext());
		return promise.has(name, promise);
	}

	@Override
	public boolean hasInstance(Scriptable instance)
	{
		return getNativePromise(Context.getCurrentContext()).hasInstance(instance);
	}

	@Override
	public String getClassName()
	{
		return "Function";
	}
}
