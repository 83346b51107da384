package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

import xone.interfaces.IRuntimeObject;

/**
 * alert(message): an accept-only message box of the app; the script waits until it is closed.
 */
public class NativeAlertFunction extends BaseFunction
{
	private final IXoneAndroidApp app;

	public NativeAlertFunction(IXoneAndroidApp app)
	{
		this.app = app;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		invokeUserInterface(app, "MsgBox", 0, args);
		return Context.getUndefinedValue();
	}

	/**
	 * Asks the app's ui object for sMethod (MsgBox, InputBox) with the first argument as text,
	 * and nOptions when given, and returns its answer.
	 */
	static Object invokeUserInterface(IXoneAndroidApp app, String sMethod, Integer nOptions, Object[] args)
	{
		String sMessage = args.length > 0 ? Context.toString(args[0]) : "";
		IRuntimeObject ui = app.appData().getUserInterface();
		Object[] uiArgs = nOptions == null ? new Object[]{sMessage} : new Object[]{sMessage, "", nOptions};
		try
		{
			return ui.Invoke(sMethod, 0, uiArgs);
		}
		catch (Exception e)
		{
			throw new WrappedException(e);
		}
	}
}
