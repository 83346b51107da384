/*
 * Runs as a Callable that blocks in future.getResult until the account request ends, so it is
 * meant to run off the main thread. The outcome picks one script callback: cancellation, any other
 * failure, or success. A callback that is null is skipped. An exception thrown from a callback
 * itself reaches the outer catch and is shown by the last edit view.
 */
package com.pelvera.android.script.callbacks;

import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.ScriptAccountManager;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;

/**
 * Waits for an AccountManager request of a script (addAccount, getAuthToken) and calls back:
 * onSuccess with the result Bundle, onCancelled when the user cancelled, onFailure with the
 * error text. Script errors in the callbacks are shown by the last edit view.
 */
public class AccountManagerCallable implements Callable<Void>
{
	private final Context context;
	private final ScriptAccountManager accountManager;
	private final AccountManagerFuture<Bundle> future;
	private final Function jsOnSuccess;
	private final Function jsOnCancelled;
	private final Function jsOnFailure;
	private final String sMethodName;
	private final Object[] functionParams;

	public AccountManagerCallable(Context context, ScriptAccountManager accountManager, AccountManagerFuture<Bundle> future,
			Function jsOnSuccess, Function jsOnCancelled, Function jsOnFailure, String sMethodName, Object[] functionParams)
	{
		// The application context is kept, so a pending request holds no activity, and handleError
		// can test it for IXoneAndroidApp.
		this.context = context.getApplicationContext();
		this.accountManager = accountManager;
		this.future = future;
		this.jsOnSuccess = jsOnSuccess;
		this.jsOnCancelled = jsOnCancelled;
		this.jsOnFailure = jsOnFailure;
		this.sMethodName = sMethodName;
		this.functionParams = functionParams;
	}

	@Override
	public Void call()
	{
		try
		{
			Bundle result;
			try
			{
				result = future.getResult();
			}
			catch (OperationCanceledException e)
			{
				// A cancelled request runs only onCancelled, without arguments.
				invoke(jsOnCancelled);
				return null;
			}
			catch (Exception e)
			{
				// The text names the method first: a failing "addAccount" gives "addAccount(): "
				// followed by the exception's message.
				invoke(jsOnFailure, sMethodName + "(): " + e.getMessage());
				return null;
			}
			// The Bundle is wrapped so the script can read it.
			invoke(jsOnSuccess, new ScriptBundleWrapper(result));
		}
		catch (Exception ex)
		{
			// Reached only when a callback itself throws.
			handleError(ex);
		}
		return null;
	}

	private static void invoke(Function function, Object... args)
	{
		if (function != null)
			XOneJavascript.run(function, args);
	}

	private void handleError(Exception ex)
	{
		if (context instanceof IXoneAndroidApp)
		{
			// The last edit view shows the error when it is an IXoneActivity; otherwise the stack
			// trace is printed.
			FragmentActivity activity = ((IXoneAndroidApp) context).getLastEditView();
			if (activity instanceof IXoneActivity)
			{
				((IXoneActivity) activity).handleError(ex);
				return;
			}
		}
		ex.printStackTrace();
	}
}
