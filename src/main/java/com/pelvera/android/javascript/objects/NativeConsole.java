/*
 * Builds a console object whose five methods all do the same thing: each argument is converted by
 * JavaScript string rules, the values are joined by spaces, and the result is written as one line
 * to the script log, with no level kept.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.android.utils.LoggerManager;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The console object: log, info, warn, error and debug write their arguments, joined by spaces,
 * to the script log.
 */
public class NativeConsole extends ScriptableObject
{
	private static final String[] METHODS = {"log", "info", "warn", "error", "debug"};

	public NativeConsole()
	{
		for (String sMethod : METHODS)
		{
			// Each console instance gets its own function object for every method name.
			ScriptableObject.putProperty(this, sMethod, new BaseFunction()
			{
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
				{
					LoggerManager.DebugLogJs(toLogLine(args));
					return Context.getUndefinedValue();
				}
			});
		}
	}

	/**
	 * Example: console.log('a', 1, null) gives "a 1 null". A call with no arguments gives an empty
	 * line.
	 */
	static String toLogLine(Object[] args)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(Context.toString(args[i]));
		}
		return sb.toString();
	}

	@Override
	public String getClassName()
	{
		return "Console";
	}
}
