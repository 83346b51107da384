package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IXoneApp;

/**
 * Script object made by xoneApp.CreateObject; it has no script members yet.
 */
public class XOneFileManager extends BaseRuntimeObject
{
	private final IXoneApp appData;

	public XOneFileManager(Context context, IXoneApp appData)
	{
		super(context, "XOneFileManager");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new XOneFileManager(context, appData);
	}
}
