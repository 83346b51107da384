/*
 * Detects a separate management package on the device, starts one of its activities, and asks the
 * device policy service who owns the device or work profile. Presence is settled once, when the
 * class initializes, by a reflective class lookup that yields null if the class is missing. Each
 * ownership check shares getDpm and returns false below Lollipop or when no DevicePolicyManager is
 * available. The push transport is reached only by reflection, through a static getter and then a
 * no-argument start call, and a missing class or method anywhere along that chain yields null.
 */
package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.List;

public class XOne {
	public static final String XONE_MDM_PACKAGE_NAME = "com.pelvera.live.services";
	public static final String XONE_MDM_DEVICE_ADMIN_CLASS_NAME = "com.pelvera.mdm.receivers.XOneDeviceAdminReceiver";
	public static final String XONE_MDM_MESSAGES_RECEIVER_CLASS_NAME = "com.pelvera.mdm.receivers.MessagesReceiver";
	public static final String XONE_MDM_MESSAGE = "message";
	public static final String XONE_MDM_TARGET_MESSAGE_RESULT_ACTION = "target_message_result_action";	
	public static final String XONE_MDM_IS_PASSWORD_SECURED = "isPasswordSecured";
	public static final String XONE_MDM_TARGET_ACTION = "target";	
	/**
	 * SafeGetClass returns null when this class loader cannot find the class, and
	 * isXOneLivePresent and startXOneLive both depend on this one result.
	 */
	private static Class<?> clsCheckServiceStatus = WrapReflection.SafeGetClass("com.pelvera.live.services.CheckServiceStatus");
	
	public static void startXOneLive(Context context)
	{	
		if(!isXOneLivePresent())
		{
			return;
		}
		
		Context ctx = context.getApplicationContext();
	
		// Reached only after the presence check, so the class passed to the Intent is never null
		// here.
		Intent intentCSS = new Intent(ctx, clsCheckServiceStatus);
		// The application context is not an activity, so starting an activity from it requires a
		// new task.
		intentCSS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intentCSS);
	}
	
	public static boolean isXOneLivePresent()
	{
		return clsCheckServiceStatus != null;		
	}
	
	public static boolean isMdmManagedProfileActive(Context context)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			return false;
		}
		
		Context ctx = context.getApplicationContext();
		
		DevicePolicyManager dpm = getDpm(ctx);
		if(dpm == null)
		{
			return false;
		}
		
		// Checks the fixed management package rather than this app.
		return dpm.isProfileOwnerApp(XOne.XONE_MDM_PACKAGE_NAME);		
	}
	
	public static boolean isMdmManagedProfileOrDeviceOwnerActive(Context context)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			return false;
		}
		
		// The device owner query runs only when the profile owner check is false.
		if(isMdmManagedProfileActive(context))
		{
			return true;
		}
		
		DevicePolicyManager dpm = getDpm(context);
		if(dpm == null)
		{
			return false;
		}
		
		return dpm.isDeviceOwnerApp(XOne.XONE_MDM_PACKAGE_NAME);
	}
	
	@SuppressLint("NewApi")
	private static DevicePolicyManager getDpm(Context context)
	{		
		Context ctx = context.getApplicationContext();
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			return null;
		}
		else
		{
			return (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		}
	}

	@SuppressLint("NewApi")
	public static ComponentName getDpmName(Context context)
	{
		Context ctx = context.getApplicationContext();
		// The Context constructor takes the package from ctx, so this names the receiver class
		// inside this app's own package.
		return new ComponentName(ctx, XOne.XONE_MDM_DEVICE_ADMIN_CLASS_NAME);
	}	
	
	public static Object getMdmPushTransportInstance(Context context)
	{
		Class<?> clsMdmTools = WrapReflection.SafeGetClass("com.pelvera.mdm.utils.MdmTools");
		// A missing class gives a null method, and SafeStaticInvoke then returns null. An
		// exception thrown by the call is printed and also yields null.
		Method md = WrapReflection.SafeGetMethod(clsMdmTools, "getPushTransportInstance", Context.class);		
		return WrapReflection.SafeStaticInvoke(md, context);
	}
	
	public static Object startMdmPushTransportInstance(Context context)
	{
		// A null instance makes SafeInvoke return null without calling anything.
		return WrapReflection.SafeInvoke(getMdmPushTransportInstance(context), "start");
	}
		
	public static boolean isRunningOnAnyManagedProfile(Context context)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			return false;
		}
				
		DevicePolicyManager dpm = getDpm(context);
		if(dpm == null)
		{
			return false;
		}	
		
		List<ComponentName> list = dpm.getActiveAdmins();
		if(list == null)
		{
			return false;
		}
		
		for(ComponentName cn: list)
		{
			// Returns true on the first active admin whose package is also a profile owner. A null
			// or empty list gives false.
			if(dpm.isProfileOwnerApp(cn.getPackageName()))
			{
				return true;
			}
		}
		
		return false;		
	}	
	
	public static boolean isProfileOrDeviceOwner(Context context)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			return false;
		}
				
		DevicePolicyManager dpm = getDpm(context);
		if(dpm == null)
		{
			return false;
		}	
			
		String packageName = context.getPackageName();
			
		// Unlike the checks above, this tests the calling app's own package.
		return dpm.isProfileOwnerApp(packageName) || dpm.isDeviceOwnerApp(packageName);		
	}
}
