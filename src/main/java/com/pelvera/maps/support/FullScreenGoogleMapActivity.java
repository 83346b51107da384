/*
 * Shows preloaded addresses, coordinates and descriptions on a map in a full-screen activity, and
 * also reports errors in a themed alert dialog. onCreate reads the intent extras, passes them to
 * an XoneMapsViewEmbed and makes that view the content view; if any step throws, the activity
 * shows a toast and closes. The four handleError overloads all build their dialog through
 * getErrorDialogBuilder, which picks the message, icon, title and buttons from the exception type
 * and the build mode. The overloads share the vErrorDialog field, and when called off the main
 * thread they post their work with runOnUiThread so the dialog is built and shown on the UI
 * thread.
 */
package com.pelvera.maps.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.Utils;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.maps.R;
import com.pelvera.maps.ui.XoneMapsViewEmbed;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;

import java.util.ArrayList;

import org.mozilla.javascript.JavaScriptException;

import xone.runtime.core.XoneValidationException;
import xone.utils.IntentUtils;

public class FullScreenGoogleMapActivity extends FragmentActivity implements IErrorHandler {
    /**
     * Holds the last error dialog created by any handleError overload; the Throwable-only overload
     * reads it to skip new errors while one is still on screen.
     */
    private AlertDialog vErrorDialog;

    /**
     * Extra keys read in onCreate: the address, coordinate and description extras are string
     * lists, and the content and property names are single strings.
     */
    public static final String EXTRA_INTENT_ADDRESS = "address";
    public static final String EXTRA_INTENT_COORDS = "coords";
    public static final String EXTRA_INTENT_DESCRIPTIONS = "descriptions";
    public static final String EXTRA_INTENT_CONTENT_NAME = "contentname";
    public static final String EXTRA_INTENT_PROP_NAME = "propname";

    /**
     * GOOGLE_MAPS_API_KEY and START_ZOOM are not read by this class; MARKER_ICON and
     * GOOGLE_APIS_URL are single-string extras read in onCreate.
     */
    public static final String GOOGLE_MAPS_API_KEY = "googlemaps-apikey";
    public static final String START_ZOOM = "start-zoom";
    public static final String MARKER_ICON = "marker-icon";
    public static final String GOOGLE_APIS_URL = "googleapis-url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            final Intent currentIntent = getIntent();

            // Each list extra is given a fresh empty list as its default, and the entries are
            // passed on unchanged to the map view.
            final ArrayList<String> arrMapAddresses = IntentUtils.SafeGetStringArrayList(currentIntent,
                    EXTRA_INTENT_ADDRESS, new ArrayList<String>());
            final ArrayList<String> arrMapCoordinates = IntentUtils.SafeGetStringArrayList(currentIntent,
                    EXTRA_INTENT_COORDS, new ArrayList<String>());
            final ArrayList<String> arrMapDescriptions = IntentUtils.SafeGetStringArrayList(currentIntent,
                    EXTRA_INTENT_DESCRIPTIONS, new ArrayList<String>());

            // Property name, content name and marker icon stay null when the extra is absent.
            final String vPropName = IntentUtils.SafeGetString(currentIntent, EXTRA_INTENT_PROP_NAME, null);
            final String vContentName = IntentUtils.SafeGetString(currentIntent, EXTRA_INTENT_CONTENT_NAME, null);

            final String vMarkerIcon = IntentUtils.SafeGetString(currentIntent, MARKER_ICON, null);

            final XoneMapsViewEmbed vMapView = new XoneMapsViewEmbed(this);
            // The API base URL is set before createViewWithPreloadedData builds the map contents
            // from the extras.
            vMapView.setApiUrl(IntentUtils.SafeGetString(currentIntent, GOOGLE_APIS_URL, null));

            vMapView.createViewWithPreloadedData(vPropName, vContentName, arrMapDescriptions, arrMapCoordinates,
                    arrMapAddresses, vMarkerIcon);

            // Reached only if building the view succeeded; the view then fills the whole window.
            setContentView(vMapView);
        } catch (Exception e) {
            // Any failure while reading extras or building the map ends the activity: the trace is
            // logged, the message is shown as a toast and finish closes the screen instead of
            // leaving it empty.
            e.printStackTrace();

            Utils.showToast(this, Utils.getThrowableMessage(e));

            finish();
        }
    }

    /**
     * isDestroyed exists only from API 17; on older releases this always returns false, so there
     * the error handlers go on to show dialogs without this guard.
     */
    public boolean isDestroyedCompat() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return isDestroyed();

        return false;
    }

    @Override
    public void handleError(final Throwable pException) {
        // The trace is logged first so it is kept even when no dialog follows.
        pException.printStackTrace();

        // A destroyed activity has no window to attach a dialog to, so the error is only logged.
        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        // Only one error dialog is shown at a time: while the previous one is visible, this error
        // is logged above and otherwise dropped.
        if (vErrorDialog != null && vErrorDialog.isShowing())
            return;

        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(pException);
            vErrorDialog.show();

            // The message TextView exists only once show has installed the dialog's content, so
            // the typeface is applied after show.
            final TextView vMessageView = vErrorDialog.findViewById(android.R.id.message);
            if (vMessageView != null)
                vMessageView.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
        } else {
            // Off the main thread the work is posted; by the time the Runnable runs, the activity
            // may be destroyed or another dialog shown, so both checks are repeated inside it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
                        return;
                    }

                    if (vErrorDialog != null && vErrorDialog.isShowing())
                        return;

                    vErrorDialog = getErrorDialog(pException);
                    vErrorDialog.show();

                    final TextView vMessageView = vErrorDialog.findViewById(android.R.id.message);
                    if (vMessageView != null)
                        vMessageView.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
                }
            });
        }
    }

    @Override
    public void handleError(final CharSequence sMessage) {
        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
            return;
        }

        // Unlike the Throwable overload, this one makes no visibility check, so a new dialog is
        // shown and vErrorDialog points at it even when an earlier one is still open.
        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(sMessage);
            vErrorDialog.show();

            final TextView vMessageView = vErrorDialog.findViewById(android.R.id.message);
            if (vMessageView != null)
                vMessageView.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
                        return;
                    }

                    vErrorDialog = getErrorDialog(sMessage);
                    vErrorDialog.show();

                    final TextView vMessageView = vErrorDialog.findViewById(android.R.id.message);
                    if (vMessageView != null)
                        vMessageView.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
                }
            });
        }
    }

    @Override
    public void handleError(final Throwable pException,
                            final DialogInterface.OnClickListener pCloseDialogListener) {
        pException.printStackTrace();

        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
            return;
        }

        if (Utils.isUiThread()) {
            // The caller's listener becomes the OK button handler in place of the default dismiss;
            // getErrorDialog is bypassed here, so no owner activity is set.
            vErrorDialog = getErrorDialogBuilder(this, pException, null, pCloseDialogListener).create();
            vErrorDialog.show();

            final TextView vMessageView = vErrorDialog.findViewById(android.R.id.message);
            if (vMessageView != null)
                vMessageView.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The builder is created inside the Runnable so that all dialog work happens
                    // on the UI thread.
                    final AlertDialog.Builder vDialogBuilder = getErrorDialogBuilder(
                            FullScreenGoogleMapActivity.this, pException, null, pCloseDialogListener);

                    vErrorDialog = vDialogBuilder.create();
                    vErrorDialog.show();

                    final TextView vMessageView = vErrorDialog.findViewById(android.R.id.message);
                    if (vMessageView != null)
                        vMessageView.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
                }
            });
        }
    }

    @Override
    public void handleError(final CharSequence sMessage,
                            final DialogInterface.OnClickListener pCloseDialogListener) {
        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
            return;
        }

        if (Utils.isUiThread()) {
            // A null Throwable selects the message-only branch of getErrorDialogBuilder: error
            // icon and title, an OK button and no bug report.
            vErrorDialog = getErrorDialogBuilder(this, null, sMessage, pCloseDialogListener).create();
            vErrorDialog.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder vDialogBuilder = getErrorDialogBuilder(
                            FullScreenGoogleMapActivity.this, null, sMessage, pCloseDialogListener);

                    vErrorDialog = vDialogBuilder.create();
                    vErrorDialog.show();
                }
            });
        }
    }

    /**
     * Convenience overloads bound to this activity; the Throwable form and the message form each
     * pass null for the other argument.
     */
    private AlertDialog getErrorDialog(final Throwable e) {
        return getErrorDialog(this, e, null);
    }

    private AlertDialog getErrorDialog(final CharSequence sMessage) {
        return getErrorDialog(this, null, sMessage);
    }

    private AlertDialog getErrorDialog(final Throwable e, final CharSequence sMessage) {
        return getErrorDialog(this, e, sMessage);
    }

    public AlertDialog getErrorDialog(final Activity activity,
                                      final Throwable e,
                                      final CharSequence pMessage) {
        // No close listener is given, so the OK button only dismisses the dialog.
        final AlertDialog vAlertDialog = getErrorDialogBuilder(activity, e, pMessage, null).create();

        // Records the activity as owner, which getOwnerActivity then returns.
        vAlertDialog.setOwnerActivity(activity);

        return vAlertDialog;
    }

    /**
     * Chooses text and buttons by exception class, in this order: script, plugin,
     * fail-with-message, validation and permission errors; then XoneGenericException; then any
     * other Throwable; and last, null. Example: in a non-debuggable build, a NullPointerException
     * with pMessage "x" shows the generic_error text, and the bug report listener receives that
     * generic text plus the real stack trace.
     */
    public AlertDialog.Builder getErrorDialogBuilder(final Activity pActivity,
                                                     final Throwable e,
                                                     final CharSequence pMessage,
                                                     final DialogInterface.OnClickListener pCloseDialogListener) {
        final AlertDialog.Builder alertDialogBuilder = UiUtils.getNewThemedAlertDialogBuilder(pActivity);

        CharSequence sMessage;
        final String sStackTrace;
        final boolean showBugReportButton;

        // A null e matches none of these instanceof tests and falls through to the final branch.
        if (e instanceof JavaScriptException || e instanceof PluginNotInstalledException || e instanceof XoneFailWithMessageException
                || e instanceof XoneValidationException || e instanceof PermissionsException) {
            // Don't show error options
            showBugReportButton = false;
            // The caller's message wins when it is non-empty; otherwise the exception's own
            // message is used, and an empty result is replaced by generic_error further down.
            sMessage = !TextUtils.isEmpty(pMessage) ? pMessage : e.getMessage();
            sStackTrace = null;

            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setTitle(R.string.error);

            // A permission error dialog can only be closed through its button, not by tapping
            // outside it.
            if (e instanceof PermissionsException) {
                // Prevent the closing of the dialog when the user clicks outside the dialog
                alertDialogBuilder.setCancelable(false);
            }
        } else if (e instanceof XoneGenericException) {
            final XoneGenericException xoneException = (XoneGenericException) e;

            // Codes known to ErrorsJobs get a plain dialog: no icon or title is set and no stack
            // trace is kept.
            if (ErrorsJobs.isKnownErrorCode(xoneException.getCode())) {
                // Known error codes show only their message, without icon, title or bug report
                showBugReportButton = false;
                sMessage = TextUtils.isEmpty(pMessage) ? e.getMessage() : pMessage;

                // getThrowableMessage is the second fallback, used when both the caller's message
                // and the exception's message are empty.
                if (TextUtils.isEmpty(sMessage))
                    sMessage = Utils.getThrowableMessage(e);

                sStackTrace = null;
            } else {
                showBugReportButton = true;
                // Release builds hide the real text behind generic_error; only debuggable builds
                // show the caller's message or the exception's message.
                if (!Utils.isDebuggable(getApplicationContext()))
                    sMessage = getApplicationContext().getText(R.string.generic_error);
                else if (TextUtils.isEmpty(pMessage))
                    sMessage = Utils.getThrowableMessage(e);
                else
                    sMessage = pMessage;
                // The stack trace is captured in both build modes so the bug report button can
                // send it.
                sStackTrace = Utils.getThrowableStackTrace(e);

                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setTitle(R.string.error);
            }
        } else if (e != null) {
            showBugReportButton = true;

            // Hide real error if non debuggable app
            if (!Utils.isDebuggable(getApplicationContext())) {
                sMessage = getApplicationContext().getText(R.string.generic_error);
            } else {
                if (TextUtils.isEmpty(pMessage))
                    sMessage = Utils.getThrowableMessage(e);
                else
                    sMessage = pMessage;
            }
            sStackTrace = Utils.getThrowableStackTrace(e);

            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setTitle(R.string.error);
        } else {
            // Show only the message and the close button
            showBugReportButton = false;
            // Message-only case, reached when e is null; an empty pMessage becomes generic_error
            // below.
            sMessage = pMessage;
            sStackTrace = null;

            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setTitle(R.string.error);
        }

        // Final guard for every branch, so the dialog never shows an empty message.
        if (TextUtils.isEmpty(sMessage))
            sMessage = getApplicationContext().getText(R.string.generic_error);

        alertDialogBuilder.setMessage(sMessage);

        DialogInterface.OnClickListener alertClickListener;
        // Without a caller listener, OK simply dismisses the dialog.
        if (pCloseDialogListener == null) {
            alertClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        } else {
            alertClickListener = pCloseDialogListener;
        }

        alertDialogBuilder.setPositiveButton(R.string.maps_ok, alertClickListener);

        // The bug report carries the message as finally shown, which in release builds is the
        // generic text, together with the stack trace captured above.
        if (showBugReportButton) {
            alertDialogBuilder.setNeutralButton(R.string.send_bug_report,
                    new SendBugReportListener(pActivity, sMessage, sStackTrace));
        }

        return alertDialogBuilder;
    }
}
