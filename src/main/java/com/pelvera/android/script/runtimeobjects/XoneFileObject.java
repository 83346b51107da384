package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IScriptRuntime;

/**
 * Script object FileCtl.File / fileobject (xoneApp.CreateObject); it has no script members yet.
 */
public class XoneFileObject extends BaseRuntimeObject
{
	private final IScriptRuntime scriptRuntime;

	public XoneFileObject(Context context, IScriptRuntime scriptRuntime)
	{
		super(context, "XoneFileObject");
		this.scriptRuntime = scriptRuntime;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new XoneFileObject(context, scriptRuntime);
	}
}
