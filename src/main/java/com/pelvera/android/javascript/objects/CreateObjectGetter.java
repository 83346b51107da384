package com.pelvera.android.javascript.objects;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObjectFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

/**
 * Getter of a global name bound to an object that the app creates by name
 * (IXoneObjectFactory.CreateObject): every read gives a new object.
 */
public class CreateObjectGetter extends BaseFunction
{
	private final IXoneAndroidApp app;
	private final String sObjectName;

	public CreateObjectGetter(IXoneAndroidApp app, String sObjectName)
	{
		this.app = app;
		// The app names the system debug object "system.debug".
		this.sObjectName = "SystemDebug".equals(sObjectName) ? "system.debug" : sObjectName;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		Object obj;
		try
		{
			obj = ((IXoneObjectFactory) app).CreateObject(sObjectName);
		}
		catch (RuntimeException e)
		{
			throw toScriptError(e);
		}
		return toScriptValue(obj, cx, getScope(scope, thisObj));
	}

	/**
	 * A Java exception reaches the script as the engine hands it Java errors elsewhere
	 * (RuntimeObjectTools.invokeJsMethod): inside a WrappedException, which try/catch catches.
	 */
	static RuntimeException toScriptError(RuntimeException e)
	{
		return e instanceof RhinoException ? e : new WrappedException(e);
	}

	static Scriptable getScope(Scriptable scope, Scriptable thisObj)
	{
		if (scope != null)
			return ScriptableObject.getTopLevelScope(scope);
		if (thisObj != null)
			return ScriptableObject.getTopLevelScope(thisObj);
		return XOneJavascript.getGlobalScope();
	}

	/**
	 * Objects made in Java get the scope and, for functions, the Function prototype, so that
	 * they can be called, constructed with new and given properties like script objects.
	 */
	static Object toScriptValue(Object obj, Context cx, Scriptable scope)
	{
		if (obj == null)
			return null;

		if (obj instanceof Scriptable)
		{
			Scriptable scriptable = (Scriptable) obj;
			if (scriptable.getParentScope() == null)
			{
				if (scriptable instanceof BaseFunction)
					ScriptRuntime.setFunctionProtoAndParent((BaseFunction) scriptable, cx, scope);
				else
				{
					scriptable.setParentScope(scope);
					if (scriptable.getPrototype() == null)
						scriptable.setPrototype(ScriptableObject.getObjectPrototype(scope));
				}
			}
			return scriptable;
		}

		return Context.javaToJS(obj, scope);
	}
}
