package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IXoneApp;

/**
 * Script object made by xoneApp.CreateObject; it has no script members yet.
 */
public class XOneDebugTools extends BaseRuntimeObject
{
	private final IXoneApp appData;

	public XOneDebugTools(Context context, IXoneApp appData)
	{
		super(context, "XOneDebugTools");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new XOneDebugTools(context, appData);
	}
}
