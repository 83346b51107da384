/*
 * Drives the setup screen from broadcasts. Each action string is mapped to a small code, and the
 * matching branch updates the status log, one of the two progress bars with its byte label and
 * checkbox, or the title, or it leaves setup by launching the framework app and finishing the
 * activity. The activity is held weakly and fetched for each broadcast, and nothing is done if it
 * is gone or destroyed or if a required view is missing. Every exception is printed and swallowed,
 * so none escapes onReceive.
 */
package com.pelvera.live.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvera.live.activities.LiveSetupActivity;
import com.pelvera.live.services.R;
import com.pelvera.live.tools.LiveUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import xone.utils.IntentUtils;

// Esta classe escuta as mensagens enviadas e processa-as com o propósito
//   de ilustrar ao usuário o progresso da instalação!
public class LiveSetupReceiver extends BroadcastReceiver
{
    /**
     * Weak so that the receiver does not keep a finished setup activity from being garbage
     * collected; it is read only through getActivity.
     */
    private final WeakReference<LiveSetupActivity> weakReferenceLiveSetupActivity;

    public LiveSetupReceiver(LiveSetupActivity activity)
    {
        weakReferenceLiveSetupActivity = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String action = IntentUtils.SafeGetAction(intent);

            if (TextUtils.isEmpty(action))
            {
                return;
            }

            // Fetched again for every broadcast because the activity can be collected or destroyed
            // between broadcasts.
            LiveSetupActivity activity = getActivity();

            if (activity == null)
            {
                return;
            }

            final EditText statusView = activity.getStatusView();
            final TextView applicationLabel = activity.getApplicationLabel();
            final TextView databaseLabel = activity.getDatabaseLabel();
            final ProgressBar applicationProgressBar = activity.getApplicationProgressBar();
            final ProgressBar databaseProgressBar = activity.getDatabaseProgressBar();
            final TextView titleLabel = activity.getTitleLabel();
            final CheckBox applicationCheckBox = activity.getApplicationCheckBox();
            final CheckBox databaseCheckBox = activity.getDatabaseCheckBox();

            // The title label is left out here because only the title action uses it, and that
            // branch checks it itself.
            if ((statusView == null) ||
                (applicationLabel == null) ||
                (databaseLabel == null) ||
                (applicationProgressBar == null) ||
                (databaseProgressBar == null) ||
                (applicationCheckBox == null) ||
                (databaseCheckBox == null))
            {
                return;
            }

            boolean progressBarVisible;
            long max, progress;
            boolean checkboxChecked;
            int titleResourceId;

            int actionId;

            // Unknown actions map to -1, which matches no case below and so does nothing.
            switch (action)
            {
                case "live_setup_update_status_action": actionId = 0; break;
                case "live_setup_progress_bar_update_application_action": actionId = 1; break;
                case "live_setup_progress_bar_update_database_action": actionId = 2; break;
                case "live_setup_change_title_action": actionId = 3; break;
                case "live_setup_finish_and_launch_app_action": actionId = 4; break;
                default: actionId = -1; break;
            }

            switch (actionId)
            {
                case 0:
                {
                    String status = IntentUtils.SafeGetString(intent, "status", "");

                    if (!TextUtils.isEmpty(status))
                    {
                        CharSequence statusViewText = statusView.getText();

                        // Start over once the log grows too long
                        if (!TextUtils.isEmpty(statusViewText) && (statusViewText.length() > 25000))
                        {
                            // Past 25000 characters the old text is dropped entirely rather than
                            // trimmed, so the log restarts with just the new status.
                            statusViewText = "";
                        }

                        String oldText = statusViewText.toString();

                        if (!TextUtils.isEmpty(oldText))
                        {
                            // Each status goes on its own line; for example, old text "Copying"
                            // and status "Done" become "Copying\nDone".
                            status = oldText + "\n" + status;
                        }

                        statusView.setText(status);
                        // Placing the cursor at the end, index 12 in that example, keeps the
                        // newest line in view.
                        statusView.setSelection(status.length());
                    }

                    break;
                }

                case 1:
                {
                    // Missing extras default to hidden, 0 and unchecked, so a bare intent hides
                    // the bar and clears the checkbox.
                    progressBarVisible = IntentUtils.SafeGetBoolean(intent, "progress_bar_visible", false);
                    max = IntentUtils.SafeGetLong(intent, "max", 0);
                    progress = IntentUtils.SafeGetLong(intent, "progress", 0);
                    checkboxChecked = IntentUtils.SafeGetBoolean(intent, "checkbox_checked", false);

                    if (progressBarVisible)
                    {
                        applicationProgressBar.setVisibility(View.VISIBLE);

                        // The bar counts in bytes, the same units the label formats, with max and
                        // progress narrowed to int.
                        applicationProgressBar.setMax((int)max);

                        // The animated setProgress overload exists only from API 24 (N); on older
                        // devices the bar jumps straight to the value.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            applicationProgressBar.setProgress((int)progress, true);
                        }
                        else
                        {
                            applicationProgressBar.setProgress((int) progress);
                        }

                        applicationLabel.setText(getFormattedLabel(activity.getResources(), R.string.live_setup_application_bytes, progress, max));
                    }
                    else
                    {
                        applicationProgressBar.setVisibility(View.GONE);
                    }

                    // The checkbox is set in both branches, whether or not the bar is shown.
                    applicationCheckBox.setChecked(checkboxChecked);

                    break;
                }

                case 2:
                {
                    // Same handling as the application case, applied to the database bar, label
                    // and checkbox.
                    progressBarVisible = IntentUtils.SafeGetBoolean(intent, "progress_bar_visible", false);
                    max = IntentUtils.SafeGetLong(intent, "max", 0);
                    progress = IntentUtils.SafeGetLong(intent, "progress", 0);
                    checkboxChecked = IntentUtils.SafeGetBoolean(intent, "checkbox_checked", false);

                    if (progressBarVisible)
                    {
                        databaseProgressBar.setVisibility(View.VISIBLE);

                        databaseProgressBar.setMax((int)max);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            databaseProgressBar.setProgress((int)progress, true);
                        }
                        else
                        {
                            databaseProgressBar.setProgress((int) progress);
                        }

                        databaseLabel.setText(getFormattedLabel(activity.getResources(), R.string.live_setup_database_bytes, progress, max));
                    }
                    else
                    {
                        databaseProgressBar.setVisibility(View.GONE);
                    }

                    databaseCheckBox.setChecked(checkboxChecked);

                    break;
                }

                case 3:
                {
                    // A missing title extra reads as 0, which is never a valid resource id, so the
                    // title stays unchanged.
                    titleResourceId = IntentUtils.SafeGetInteger(intent, "title", 0);

                    if ((titleLabel != null) && (titleResourceId != 0))
                    {
                        titleLabel.setText(titleResourceId);
                    }

                    break;
                }

                case 4:
                {
                    // The framework is started before the activity finishes; if the launch throws,
                    // finish is skipped and the exception goes to the catch below.
                    launchFramework(context);

                    activity.finish();

                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the framework package's launch activity from the application context; a package
     * lookup failure propagates to the catch in onReceive.
     */
    private void launchFramework(Context context) throws PackageManager.NameNotFoundException
    {
        Context applicationContext = context.getApplicationContext();

        applicationContext.startActivity(applicationContext.getPackageManager().getLaunchIntentForPackage(LiveUtils.getFrameworkPackageName(applicationContext)));
    }

    /**
     * Returns null when the activity has been collected or, from API 17 where isDestroyed exists,
     * already destroyed; on older versions only collection is detected.
     */
    private LiveSetupActivity getActivity()
    {
        LiveSetupActivity liveSetupActivity = weakReferenceLiveSetupActivity.get();

        if (liveSetupActivity == null)
        {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            if (liveSetupActivity.isDestroyed())
            {
                return null;
            }
        }

        return liveSetupActivity;
    }

    /**
     * Formats both byte counts in decimal units, as MBs when strictly above 1000000 and as KBs
     * when strictly above 1000, and passes them as the two format arguments of the string
     * resource. For example, 1500 gives "1.50 KBs", 2500000 gives "2.50 MBs", and exactly 1000
     * stays "1000 bytes".
     */
    public static String getFormattedLabel(Resources resources, int resourceId, long current, long max)
    {
        // metric (1 kb = 1000 bytes)
        String currentBytesString = (current > 1000000) ? divideAndRound(current, 1000000.0) + " MBs" : ((current > 1000) ? divideAndRound(current, 1000) + " KBs" : current + " bytes");
        String maxBytesString = (max > 1000000) ? divideAndRound(max, 1000000.0) + " MBs" : ((max > 1000) ? divideAndRound(max, 1000) + " KBs" : max + " bytes");

        return resources.getString(resourceId, currentBytesString, maxBytesString);
    }

    private static String divideAndRound(double a, double b)
    {
        // The "#.00" pattern always prints exactly two decimals, and values reaching here are
        // above 1, so the integer part is never blank.
        return new DecimalFormat("#.00").format(a / b);
    }
}
