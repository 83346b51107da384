package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IXoneApp;

/**
 * Script object made by xoneApp.CreateObject; it has no script members yet.
 */
public class XOneValidator extends BaseRuntimeObject
{
	private final IXoneApp appData;

	public XOneValidator(Context context, IXoneApp appData)
	{
		super(context, "XOneValidator");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new XOneValidator(context, appData);
	}
}
