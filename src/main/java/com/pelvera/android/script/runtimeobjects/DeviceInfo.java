package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IXoneApp;

/**
 * Script object deviceInfo (xoneApp.GetReservedObject("DeviceInfo")); it has no script members yet.
 */
public class DeviceInfo extends BaseRuntimeObject
{
	private final IXoneApp appData;

	public DeviceInfo(Context context, IXoneApp appData)
	{
		super(context, "DeviceInfo");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new DeviceInfo(context, appData);
	}
}
