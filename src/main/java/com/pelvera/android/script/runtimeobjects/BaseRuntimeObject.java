package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * Common ground of the runtime objects written after the rest: each @ScriptAllowed method of the
 * subclass is a function of the script object, and Invoke calls the one named (case does not
 * matter). Calling the object from script (or new) gives a fresh instance.
 */
public abstract class BaseRuntimeObject extends BaseFunction implements IRuntimeObject
{
	private static final ConcurrentHashMap<Class<?>, ArrayList<Method>> mapScriptAllowedMethods = new ConcurrentHashMap<>();

	protected final Context context;
	private final String sName;

	protected BaseRuntimeObject(Context context, String sName)
	{
		this.context = context == null ? null : context.getApplicationContext();
		this.sName = sName;

		for (final Method method : getScriptAllowedMethods())
		{
			ScriptableObject.putProperty(this, method.getName(), new BaseFunction()
			{
				@Override
				public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
				{
					return RuntimeObjectTools.invokeJsMethod(BaseRuntimeObject.this, method, args);
				}
			});
		}
	}

	private ArrayList<Method> getScriptAllowedMethods()
	{
		ArrayList<Method> lst = mapScriptAllowedMethods.get(getClass());
		if (lst == null)
		{
			lst = WrapReflection.SafeGetAnnotatedMethods(getClass(), ScriptAllowed.class);
			mapScriptAllowedMethods.put(getClass(), lst);
		}
		return lst;
	}

	/**
	 * A file named by a script, resolved as the app resolves its files: a plain name lies in the
	 * app's files folder, ##APP## and ##FILESPATH## are the app and files folders, absolute paths
	 * stay as they are.
	 */
	protected static File getScriptFile(IXoneAndroidApp app, String sPath)
	{
		return Utils.getFile(app.getAppName(), app.getExecutionPath(), sPath, false, 1);
	}

	/**
	 * A new object of the same kind, for script calls and new.
	 */
	protected abstract BaseRuntimeObject newInstance();

	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		return newInstance();
	}

	@Override
	public Scriptable construct(org.mozilla.javascript.Context cx, Scriptable scope, Object[] args)
	{
		return newInstance();
	}

	@Override
	public Object Invoke(String name, int nType, Object[] args) throws Exception
	{
		String sMethodName = name.toLowerCase(Locale.US);
		for (Method method : getScriptAllowedMethods())
		{
			if (method.getName().toLowerCase(Locale.US).equals(sMethodName))
				return WrapReflection.UnsafeInvoke(this, method, args);
		}
		throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String name)
	{
		return null;
	}

	@Override
	public Object GetPropertyManager(String name, Object[] args)
	{
		return null;
	}

	@Override
	public String getDefaultMethod()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return sName;
	}

	@Override
	public IRuntimeScope getScope()
	{
		return null;
	}
}
