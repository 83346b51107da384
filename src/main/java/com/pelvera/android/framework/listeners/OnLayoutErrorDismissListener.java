package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.activities.EditViewHyper;

import java.lang.ref.WeakReference;

/**
 * Closes the edit screen, with the error result (12), once the dialog reporting that its layout
 * could not be built goes away.
 */
public class OnLayoutErrorDismissListener implements DialogInterface.OnDismissListener
{
	private final WeakReference<EditViewHyper> weakReferenceEditView;

	public OnLayoutErrorDismissListener(EditViewHyper editView)
	{
		weakReferenceEditView = new WeakReference<>(editView);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		final EditViewHyper editView = weakReferenceEditView.get();
		if (editView != null && !editView.isDestroyedCompat())
			editView.finishEditViewActivity(EditViewHyper.RESULT_CODE_ERROR);
	}
}
