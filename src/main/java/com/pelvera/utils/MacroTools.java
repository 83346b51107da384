package com.pelvera.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.StringUtils;

/**
 * Macros that a script leaves in the app's error text to drive the screens.
 */
public final class MacroTools
{
	public static final String LOGIN_START = "##LOGIN_START##";
	private static final int RESULT_CODE_SUCCESS = 10;

	private MacroTools()
	{
	}

	/**
	 * "##LOGIN_START##USERFIELD,PASSFIELD": the login screen asks to log in with the values of
	 * those two fields of its object. The screen closes with result 10 and hands mainEntry the
	 * pairs "field,value" as ##LOGIN_NEWUSER## and ##LOGIN_NEWPASS##, and the object's index in its
	 * collection as ##LOGIN_COLL_OBJECT_INDEX##.
	 */
	public static void handleLoginStartMacro(IXoneObject loginObject, String sMessage, IXoneActivity activity)
	{
		if (activity == null)
			return;

		try
		{
			if (loginObject == null)
				throw new NullPointerException("handleLoginStartMacro(): no login object");

			final int nStart = sMessage.indexOf(LOGIN_START) + LOGIN_START.length();
			final String[] arrFields = sMessage.substring(nStart).trim().split(",");
			if (arrFields.length < 2 || TextUtils.isEmpty(arrFields[0].trim()) || TextUtils.isEmpty(arrFields[1].trim()))
				throw new IllegalArgumentException("handleLoginStartMacro(): " + LOGIN_START + " must name the user and password fields, as in " + LOGIN_START + "USER,PASS");

			final String sUserField = arrFields[0].trim();
			final String sPassField = arrFields[1].trim();

			final Intent data = new Intent();
			data.putExtra("##LOGIN_NEWUSER##", sUserField + "," + StringUtils.SafeToString(loginObject.GetRawStringField(sUserField)));
			data.putExtra("##LOGIN_NEWPASS##", sPassField + "," + StringUtils.SafeToString(loginObject.GetRawStringField(sPassField)));
			final IXoneCollection collection = loginObject.getOwnerCollection();
			data.putExtra("##LOGIN_COLL_OBJECT_INDEX##", collection == null ? -1 : collection.ObjectIndex(loginObject));

			activity.setResultCodeAndData(RESULT_CODE_SUCCESS, data);
			if (activity instanceof Activity)
			{
				final Activity screen = (Activity) activity;
				screen.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						screen.finish();
					}
				});
			}
		}
		catch (Exception e)
		{
			activity.handleError(e);
		}
	}

	/** The same, for a login started from a collection action: its current object logs in. */
	public static void handleLoginStartMacro(IXoneCollection loginCollection, String sMessage, IXoneActivity activity)
	{
		handleLoginStartMacro(loginCollection == null ? null : loginCollection.getCurrentItem(), sMessage, activity);
	}
}
