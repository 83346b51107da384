/*
 * Implements confirm(message) as a MsgBox with option 1 on the app's ui object, turned into a
 * boolean.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * confirm(message): an accept/cancel message box; true when accepted.
 */
public class NativeConfirmFunction extends BaseFunction
{
	private final IXoneAndroidApp app;

	public NativeConfirmFunction(IXoneAndroidApp app)
	{
		this.app = app;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// The result is true only when the answer equals Integer 1; null or any other value gives
		// false.
		return Integer.valueOf(1).equals(NativeAlertFunction.invokeUserInterface(app, "MsgBox", 1, args));
	}
}
