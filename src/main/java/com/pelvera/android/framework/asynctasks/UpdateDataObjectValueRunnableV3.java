/*
 * Writes a value into a data object's property and refreshes the owning activity, much like
 * UpdateDataObjectValueRunnable but with a stricter lifecycle check. run() gives up before writing
 * anything when the activity has been collected or destroyed, and it passes the activity itself to
 * setDataObjectValue. All refreshing is skipped when the write returns false or bDoNotRefreshEdit
 * is set. Any exception, from either the write or the refresh, goes to the activity's handleError.
 */
package com.pelvera.android.framework.asynctasks;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.format.FrameworkUtils;

import java.lang.ref.WeakReference;

public class UpdateDataObjectValueRunnableV3 implements Runnable
{
    private final IXoneObject dataObject;
    private final String sProp;
    private final Object[] value;
    private final boolean bDoFullRefresh;
    private final boolean bDoNotRefreshEdit;

    private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;

    public UpdateDataObjectValueRunnableV3(
            final XoneBaseActivity baseActivity,
            final IXoneObject dataObject,
            final String sProp,
            final Object[] value,
            final boolean bDoFullRefresh,
            final boolean bDoNotRefreshEdit)
    {
        this.weakReferenceBaseActivity = new WeakReference<>(baseActivity);
        this.dataObject = dataObject;
        this.sProp = sProp;
        this.value = value;
        this.bDoFullRefresh = bDoFullRefresh;
        this.bDoNotRefreshEdit = bDoNotRefreshEdit;
    }

    /**
     * Returns null both when the reference has been cleared and when the activity still exists but
     * is already destroyed, so callers need only one null check.
     */
    public XoneBaseActivity getBaseActivity()
    {
        final XoneBaseActivity baseActivityWeakRef = weakReferenceBaseActivity.get();

        if(baseActivityWeakRef == null)
            return null;

        if(baseActivityWeakRef.isDestroyedCompat())
            return null;

        return baseActivityWeakRef;
    }

    @Override
    public void run()
    {
        final XoneBaseActivity baseActivity = getBaseActivity();

        if(baseActivity == null)
            return;

        try
        {
            if(!FrameworkUtils.setDataObjectValue(baseActivity, dataObject, sProp, value))
                return;

            // bDoNotRefreshEdit takes priority over bDoFullRefresh. When it is set, the value is
            // stored but neither kind of refresh runs.
            if(bDoNotRefreshEdit)
                return;

            if (bDoFullRefresh)
            {
                baseActivity.Refresh(null);
            }
            else
            {
                baseActivity.doAnalyzeOnChangeAndRefreshIfNeeded(dataObject, sProp);
            }
        }
        catch(Exception ex)
        {
            baseActivity.handleError(ex);
        }
    }
}
