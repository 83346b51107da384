/*
 * Runs a JavaScript function as a Callable, with "self" in the function's parent scope bound to a
 * given object for the length of the call. The old value of "self" is saved first and put back
 * afterwards. Any exception goes to the app's last edit view or the stack trace, and the call then
 * returns null.
 */
package com.pelvera.android.script.callbacks;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptCallable implements Callable<Object> 
{
	private final IXoneObject selfObject;
	private final Object[] params;
	private final Function jsCallback;
	private final IXoneAndroidApp app;
	
	public ScriptCallable(final IXoneAndroidApp app, final IXoneObject self, final Function callback, final Object[] args)
	{
		this.app = app;
		this.selfObject = self;
		this.jsCallback = callback;
		this.params = args;
	}	
	
	@Override
	public Object call() 
	{
		try
		{
			final Scriptable scope = this.jsCallback.getParentScope();
			// Without a parent scope there is nowhere to bind "self", so the function runs as is.
			if (scope == null)
				return XOneJavascript.run(this.jsCallback, this.params);
			
			final Object self = ScriptableObject.getProperty(scope, "self");
			ScriptableObject.putProperty(scope, "self", this.selfObject);
			try
			{
				return XOneJavascript.run(this.jsCallback, this.params);
			} finally
			{
				// Restoring in finally keeps a throwing function from leaving the scope bound to
				// selfObject.
				ScriptableObject.putProperty(scope, "self", self);
			}
		} catch (Exception e) 
		{
			handleError(e);
			// Callers get null both for failures and for a function that returned null.
			return null;
		}
	}
	
	private void handleError(Exception e)
	{
		if (e == null)
			return;
		
		IXoneActivity activity = (IXoneActivity)this.app.getLastEditView();
		if (activity != null)
			activity.handleError(e);
		else
			e.printStackTrace();		
	}	
}
