/*
 * Click handler that dismisses text entry: if the view focused in the weakly held XoneBaseActivity
 * is an EditText, its focus is cleared and the soft keyboard is hidden for its window. Nothing
 * happens once the activity is collected or destroyed, or when focus is on something else. Any
 * exception goes to the activity's handleError.
 */
package com.pelvera.android.framework.listeners;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;

public class LoseFocusClickListener implements View.OnClickListener 
{
	private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;
	
	public LoseFocusClickListener(final XoneBaseActivity baseActivity)
	{
		weakReferenceBaseActivity = new WeakReference<XoneBaseActivity>(baseActivity);
	}
	
	public void onClick(View view) 
	{
		final XoneBaseActivity baseActivity = getActivity();

		if (baseActivity == null)
			return;

		if (baseActivity.isDestroyedCompat())
			return;

		try
		{
			final View currentView = baseActivity.getCurrentFocus();
			if (currentView instanceof EditText)
			{
				currentView.clearFocus();

				@SuppressWarnings("SpellCheckingInspection")
                final InputMethodManager imm = Utils.getInputMethodManager(baseActivity.getApplicationContext());
				// The window token comes from the view that has just lost focus, which is the one
				// the keyboard was serving.
				imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
			}
		}
		catch (Exception ex)
		{
			baseActivity.handleError(ex);
		}
	}

	/**
	 * Returns null when the activity has been collected or destroyed.
	 */
	private XoneBaseActivity getActivity()
	{
		final XoneBaseActivity baseActivity = weakReferenceBaseActivity.get();
		if (baseActivity == null)
			return null;

		if (baseActivity.isDestroyedCompat())
			return null;

		return baseActivity;
	}

}
