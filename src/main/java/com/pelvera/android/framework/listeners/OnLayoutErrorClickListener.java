package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.activities.EditViewHyper;

/**
 * OK button of the dialog that reports an edit screen that could not be built: closes the dialog;
 * its OnLayoutErrorDismissListener then closes the screen.
 */
public class OnLayoutErrorClickListener implements DialogInterface.OnClickListener
{
	public OnLayoutErrorClickListener(EditViewHyper editView)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
