/*
 * Consumes every touch on the view when built with true, so it gets no touch input to focus or
 * edit; false lets touches through.
 */
package com.pelvera.android.framework.listeners;

import android.view.MotionEvent;
import android.view.View;

public class DisableEditTouchListener implements View.OnTouchListener
{
	private final boolean bDisableEdit;
	
	public DisableEditTouchListener(final boolean bDisableEdit)
	{
		this.bDisableEdit = bDisableEdit;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        return bDisableEdit;
    }
}
