package com.pelvera.android.script.runtimeobjects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import xone.utils.StringUtils;

/**
 * Script object AndroidIntent (xoneApp.CreateObject("AndroidIntent")): builds an intent (action,
 * data, extras) and starts the activity that answers it.
 */
public class AndroidIntent extends BaseRuntimeObject
{
	private final IScriptRuntime scriptRuntime;
	private final Intent intent = new Intent();

	public AndroidIntent(Context context, IScriptRuntime scriptRuntime)
	{
		super(context, "AndroidIntent");
		this.scriptRuntime = scriptRuntime;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new AndroidIntent(context, scriptRuntime);
	}

	@ScriptAllowed
	public AndroidIntent setAction(Object... args)
	{
		Utils.CheckNullParameters("SetAction", args);
		Utils.CheckIncorrectParamCount("SetAction", args, 1);
		intent.setAction(StringUtils.SafeToString(args[0]));
		return this;
	}

	@ScriptAllowed
	public AndroidIntent setData(Object... args)
	{
		Utils.CheckNullParameters("SetData", args);
		Utils.CheckIncorrectParamCount("SetData", args, 1);
		intent.setData(Uri.parse(StringUtils.SafeToString(args[0])));
		return this;
	}

	@ScriptAllowed
	public AndroidIntent putExtra(Object... args)
	{
		Utils.CheckNullParameters("PutExtra", args);
		Utils.CheckIncorrectParamCount("PutExtra", args, 2);
		intent.putExtra(StringUtils.SafeToString(args[0]), StringUtils.SafeToString(args[1]));
		return this;
	}

	/**
	 * Starts the intent from the screen the user is on (from the application, in a new task,
	 * when there is none). An intent with neither action nor component is refused.
	 */
	@ScriptAllowed
	public AndroidIntent startActivity()
	{
		if (TextUtils.isEmpty(intent.getAction()) && intent.getComponent() == null)
			throw new IllegalStateException("StartActivity(): You must call setAction() first");
		Activity activity = ((IXoneAndroidApp) context).getLastEditView();
		if (activity != null)
		{
			activity.startActivity(intent);
		}
		else
		{
			context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		return this;
	}
}
