package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IXoneApp;

/**
 * Script object made by xoneApp.CreateObject; it has no script members yet.
 */
public class SystemDebug extends BaseRuntimeObject
{
	private final IXoneApp appData;

	public SystemDebug(Context context, IXoneApp appData)
	{
		super(context, "SystemDebug");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new SystemDebug(context, appData);
	}
}
