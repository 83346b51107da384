/*
 * Starts a SendBugReportTask with an error message and a stack trace, either when a dialog button
 * is clicked or through static overloads that accept an Activity, a root View, or a weak reference
 * to it. All paths converge on the WeakReference overload's arguments. Only the application
 * context and a weak view reference are stored, so a pending listener does not pin the activity or
 * its views in memory.
 */
package com.pelvera.android.bugreporter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.lang.ref.WeakReference;

public class SendBugReportListener
        implements DialogInterface.OnClickListener {
    private final Context appContext;
    private final WeakReference<View> rootViewReference;
    private final CharSequence sErrorMessage;
    private final CharSequence sStackTrace;

    /**
     * Uses the activity's android.R.id.content view as the root and passes a null error message.
     */
    public SendBugReportListener(Activity activity, CharSequence sStackTrace) {
        this(activity, activity.findViewById(android.R.id.content), null, sStackTrace);
    }

    public SendBugReportListener(Activity activity, CharSequence sErrorMessage, CharSequence sStackTrace) {
        this(activity, activity.findViewById(android.R.id.content), sErrorMessage, sStackTrace);
    }

    public SendBugReportListener(Context context, View rootView, CharSequence sErrorMessage, CharSequence sStackTrace) {
        // The application context is stored instead of the activity, so the listener outlives a
        // destroyed activity without holding it.
        appContext = context.getApplicationContext();
        // The view may be collected before the click happens, so the task can receive a reference
        // that has already been cleared.
        rootViewReference = new WeakReference<>(rootView);

        this.sErrorMessage = sErrorMessage;
        this.sStackTrace = sStackTrace;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so any button that this listener is attached to starts a
        // report.
        doSendBugReportAsync(appContext, rootViewReference, sErrorMessage, sStackTrace);
    }

    public static void doSendBugReportAsync(Context context, Activity activity, CharSequence sErrorMessage, CharSequence sStackTrace) {
        // A null activity yields a WeakReference holding null rather than no reference at all.
        final View rootView = activity != null ? activity.findViewById(android.R.id.content) : null;
        final WeakReference<View> rootViewReference = new WeakReference<>(rootView);

        // execute asynchronously
        final SendBugReportTask sendBugReportTask =
                new SendBugReportTask(context, rootViewReference, sErrorMessage, sStackTrace);

        sendBugReportTask.execute();
    }

    public static void doSendBugReportAsync(Context context, View rootView, CharSequence sErrorMessage, CharSequence sStackTrace) {
        final WeakReference<View> rootViewReference = new WeakReference<>(rootView);

        // execute asynchronously
        final SendBugReportTask sendBugReportTask =
                new SendBugReportTask(context, rootViewReference, sErrorMessage, sStackTrace);

        sendBugReportTask.execute();
    }

    public static void doSendBugReportAsync(Context context, WeakReference<View> rootViewReference,
                                            CharSequence sErrorMessage, CharSequence sStackTrace) {
        // execute asynchronously
        final SendBugReportTask sendBugReportTask =
                new SendBugReportTask(context, rootViewReference, sErrorMessage, sStackTrace);

        sendBugReportTask.execute();
    }
}
