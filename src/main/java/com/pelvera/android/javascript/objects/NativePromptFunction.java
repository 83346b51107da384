package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * prompt(message): an input message box; the text typed when accepted, null when cancelled.
 */
public class NativePromptFunction extends BaseFunction
{
	private final IXoneAndroidApp app;

	public NativePromptFunction(IXoneAndroidApp app)
	{
		this.app = app;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		return NativeAlertFunction.invokeUserInterface(app, "InputBox", null, args);
	}
}
