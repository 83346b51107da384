package com.pelvera.android.framework.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog shown while a script node runs or reports progress. "dark" selects the dark
 * alert theme, anything else the light one.
 */
public class ScriptProgressDialog extends ProgressDialog
{
	private ScriptProgressDialog(Context context, int nTheme)
	{
		super(context, nTheme);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setCancelable(false);
	}

	public static ScriptProgressDialog getNew(Context context)
	{
		return getNew(context, null);
	}

	public static ScriptProgressDialog getNew(Context context, String sTheme)
	{
		final int nTheme = "dark".equalsIgnoreCase(sTheme)
				? android.R.style.Theme_DeviceDefault_Dialog_Alert
				: android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
		return new ScriptProgressDialog(context, nTheme);
	}
}
