/*
 * Each getter returns a Build constant fixed for the device, so the values do not change while the
 * app runs and need neither a permission nor the context.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.os.Build;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

/**
 * Script object deviceInfo (xoneApp.GetReservedObject("DeviceInfo")): what the device tells of
 * itself.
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

	@ScriptAllowed
	public String getManufacturer()
	{
		return Build.MANUFACTURER;
	}

	@ScriptAllowed
	public String getModel()
	{
		return Build.MODEL;
	}

	@ScriptAllowed
	public String getOsVersion()
	{
		// The release text the user sees, not the API level number.
		return Build.VERSION.RELEASE;
	}
}
