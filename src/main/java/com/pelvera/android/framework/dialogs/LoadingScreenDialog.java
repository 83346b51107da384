/*
 * Provides a non-cancelable, indeterminate progress dialog as a loading screen. getNew picks a
 * themed or plain constructor by platform level and sets the default loading text. show and
 * dismiss first find the hosting Activity by unwrapping the context and do nothing without one.
 * show hands itself to the UI thread when called off it and routes failures to the activity's
 * handleError, while dismiss only prints them. Message updates go through Utils.runOnUiThread.
 */
package com.pelvera.android.framework.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.runnables.ShowDialogRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ILoadingScreen;
import com.pelvera.ui.runtime.UiUtils;

@SuppressWarnings("deprecation")
public class LoadingScreenDialog extends ProgressDialog implements ILoadingScreen {

    public static LoadingScreenDialog getNew(final Context context, final String sThemeName) {
        // Gingerbread MR1 and older get the default dialog theme. Later versions resolve a theme
        // from sThemeName.
        final boolean bIsGingerbread = Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
        final LoadingScreenDialog retValue = bIsGingerbread ? new LoadingScreenDialog(context) : new LoadingScreenDialog(context, UiUtils.resolveAlertDialogTheme(sThemeName));
        retValue.setIndeterminate(true);
        retValue.setCancelable(false);
        retValue.setCanceledOnTouchOutside(false);
        retValue.setLoadingText(R.string.loading);
        return retValue;
    }

    private LoadingScreenDialog(final Context context) {
        super(context);
    }

    private LoadingScreenDialog(final Context context, int nTheme) {
        super(context, nTheme);
    }
    
    @Override
    public void show() {
        // The cast expects the hosting Activity to be a XoneBaseActivity; any other Activity
        // throws ClassCastException here, outside the try.
        final XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        if (activity == null)
            return;

        // A destroyed activity gets no dialog, so show returns quietly instead.
        if (activity.isDestroyedCompat())
            return;

        try {
            if (Utils.isUiThread())
                super.show();
            else
                activity.runOnUiThread(new ShowDialogRunnable(this));
        } catch (final Exception e) {
            activity.handleError(e);
        }
    }

    @Override
    public void dismiss() {
        final XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        if (null == activity)
            return;
        
        try {
        	super.dismiss();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getVisibility() {
        // Only VISIBLE or GONE are reported, never INVISIBLE.
        return isShowing() ? View.VISIBLE : View.GONE;
    }

    @Override
    public void setLoadingText(final CharSequence sText) {
    	Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setMessage(sText);				
			}
    	});
    }

    @Override
    public void setLoadingText(final int nResId) {
        setLoadingText(getContext().getText(nResId));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T getActivity() {
        Context context = getContext();
        if (context == null)
            return null;

        if (context instanceof Activity)
            return (T) context;

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (T) context;

            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
