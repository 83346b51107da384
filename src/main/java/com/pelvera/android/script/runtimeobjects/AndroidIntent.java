package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IScriptRuntime;

/**
 * Script object AndroidIntent (xoneApp.CreateObject("AndroidIntent")); it has no script members yet.
 */
public class AndroidIntent extends BaseRuntimeObject
{
	private final IScriptRuntime scriptRuntime;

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
}
