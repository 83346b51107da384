/*
 * Writes a value into a property of a data object and then refreshes the activity that asked for
 * it. run() calls FrameworkUtils.setDataObjectValue with the application object, and a false
 * result ends the work without any refresh. Failures that carry a message go to HandleErrors,
 * which acts on marker strings in the app's current error description. Other exceptions become an
 * error dialog. The activity is held only through a weak reference, so each step that needs it
 * first checks that it still exists.
 */
package com.pelvera.android.framework.asynctasks;

import android.content.Intent;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;

import xone.utils.StringUtils;

public class UpdateDataObjectValueRunnable implements Runnable
{
    private final IXoneObject dataObject;
    private final String sProp;
    private final Object[] value;
    private final boolean bDoFullRefresh;
    /**
     * Property names handed to the partial refresh. The five-argument constructor sets this to
     * null.
     */
    private final String[] excludeRefresh;

    /**
     * Weak, so a queued runnable does not keep a finished activity alive. Once the activity is
     * collected, getBaseActivity returns null.
     */
    private WeakReference<XoneBaseActivity> baseActivityWeakReference;

    public UpdateDataObjectValueRunnable(
            final XoneBaseActivity baseActivity,
            final IXoneObject dataObject,
            final String sProp,
            final Object[] value,
            final boolean bDoFullRefresh)
    {
        // Passes null for excludeRefresh.
        this(baseActivity, dataObject, sProp, value, bDoFullRefresh, null);
    }

    public UpdateDataObjectValueRunnable(
            final XoneBaseActivity baseActivity,
            final IXoneObject dataObject,
            final String sProp,
            final Object[] value,
            final boolean bDoFullRefresh,
            final String[] excludeRefresh)
    {
        this.baseActivityWeakReference = new WeakReference<XoneBaseActivity>(baseActivity);
        this.dataObject = dataObject;
        this.sProp = sProp;
        this.value = value;
        this.bDoFullRefresh = bDoFullRefresh;
        this.excludeRefresh = excludeRefresh;
    }

    @Override
    public void run()
    {
        try
        {
            if(!FrameworkUtils.setDataObjectValue(xoneApp.get(), dataObject, sProp, value))
                return;
        }
        catch (XoneFailWithMessageException e)
        {
            HandleErrors(e);
        }
        catch (Exception e)
        {
            SafeShowErrorDialog(e);
        }

        // Neither catch above returns, so after an exception is reported, the code still goes on
        // to refresh the live activity.
        final XoneBaseActivity baseActivity = getBaseActivity();

        if(baseActivity == null)
            return;

        try
        {
            // A full refresh goes through Refresh(null). Otherwise the activity checks what
            // depends on sProp, receives excludeRefresh, and refreshes only if needed.
            if (bDoFullRefresh)
            {
                baseActivity.Refresh(null);
            }
            else
            {
                baseActivity.doAnalyzeOnChangeAndRefreshIfNeeded(dataObject, sProp, excludeRefresh);
            }
        }
        catch(Exception ex)
        {
            // Refresh failures go to the activity's own handler, not to HandleErrors.
            baseActivity.handleError(ex);
        }
    }

    /**
     * Acts on the description in the app-wide error object, not on ex itself. ex is shown only
     * when that error is null or its description is empty. Nothing happens when there is no app
     * data or no live activity.
     */
    private void HandleErrors(Exception ex)
    {
        final IXoneAndroidApp androidApp = xoneApp.get();
        final IXoneApp app = xoneApp.getAppData();

        if(app == null)
            return;

        final XoneBaseActivity baseActivity = getBaseActivity();

        if(baseActivity == null)
            return;

        final IXoneError error = app.getError();

        if(error != null)
        {
            final String description = error.getDescription();

            if(!StringUtils.IsEmptyString(description))
            {
                // ##EXIT## or ##END## leave the current screen. The app quits only when the
                // launching intent's requestCode extra is 511 or 502. A missing extra reads as -1
                // and so takes the finish branch.
                if(description.contains("##EXIT##") ||
                   description.contains("##END##"))
                {
                    // ##STARTREPLICA## can appear alongside an exit marker, and it starts the
                    // replicator before leaving.
                    if(description.contains("##STARTREPLICA##"))
                    {
                        baseActivity.startReplicator();
                    }

                    final Intent intent = baseActivity.getIntent();
                    final int nCaller = intent.getIntExtra("requestCode", -1);

                    if( nCaller == 511 ||
                        nCaller == 502 )
                    {
                        xoneApp.get().setExitApp(true);

                        final IMainEntry mainEntryApp = androidApp.getMainEntry();

                        // This early return also skips error.Clear() below, so the description
                        // stays set.
                        if (mainEntryApp == null)
                            return;

                        mainEntryApp.quitApp();
                    }
                    else
                    {
                        baseActivity.finishEditViewActivity(getBaseActivity().getResultCode());
                    }
                }
                else if(description.contains("##EXITAPP##"))
                {
                    if(description.contains("##STARTREPLICA##"))
                    {
                        baseActivity.startReplicator();
                    }

                    // In the ##EXITAPP## branch, the app is flagged to exit before the main entry
                    // is asked to quit. A requestCode of 502 or 509 selects quitApp(true).
                    xoneApp.get().setExitApp(true);

                    final Intent intent = baseActivity.getIntent();
                    final int nCaller = intent.getIntExtra("requestCode", -1);

                    final IMainEntry mainEntryApp = androidApp.getMainEntry();

                    if (mainEntryApp == null)
                        return;

                    if( nCaller == 502 ||
                        nCaller == 509 )
                    {
                        mainEntryApp.quitApp(true);
                    }
                    else
                    {
                        mainEntryApp.quitApp();
                    }
                }
                else if(description.contains("##LOGIN_START##"))
                {
                    // The whole description is handed to MacroTools together with the data object
                    // and activity.
                    MacroTools.handleLoginStartMacro(dataObject, description, baseActivity);
                }
                else
                {
                    // Any other non-empty description is shown as the error text in place of ex.
                    SafeShowErrorDialog(new Exception(description));
                }

                // Cleared so that a later failure does not act on the same description again.
                error.Clear();
            }
            else
            {
                if(ex != null)
                    SafeShowErrorDialog(ex);
            }
        }
        else
        {
            if(ex != null)
                SafeShowErrorDialog(ex);
        }
    }

    /**
     * Shows the exception through ErrorsJobs on the activity's handler, using the app data. If the
     * activity is gone, it only prints the stack trace.
     */
    private void SafeShowErrorDialog(final Exception ex)
    {
        final XoneBaseActivity baseActivity = getBaseActivity();

        if(baseActivity == null)
        {
            ex.printStackTrace();
            return;
        }

        ErrorsJobs.ErrorMessage(baseActivity.getHandler(),"",ex, xoneApp.getAppData());
    }

    private XoneBaseActivity getBaseActivity()
    {
        if(baseActivityWeakReference == null)
            return null;

        return baseActivityWeakReference.get();
    }
}
