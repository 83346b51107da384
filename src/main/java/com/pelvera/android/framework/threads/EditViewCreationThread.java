/*
 * Runs the edit view's creation step on a named background thread. The view is held only through a
 * weak reference. If the view is already gone when the thread starts, nothing is done. Errors are
 * handled by kind. An interruption is logged and ends the thread quietly. A LayoutException shows
 * an error dialog, built on the UI thread, whose click and dismiss listeners act on the view. Any
 * other exception is passed to the view's handleError, and that call runs on this background
 * thread.
 */
package com.pelvera.android.framework.threads;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.listeners.OnLayoutErrorClickListener;
import com.pelvera.android.framework.listeners.OnLayoutErrorDismissListener;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;

public class EditViewCreationThread extends Thread {
    private static final String TAG = EditViewCreationThread.class.getSimpleName();
    private final Bundle savedInstanceState;
    /**
     * The weak reference means a queued or running thread does not keep the activity reachable.
     */
    private final WeakReference<EditViewHyper> editViewHyperWeakReference;

    /**
     * The saved state may be null. It is passed unchanged to beginEditViewCreation.
     */
    public EditViewCreationThread(
            @NonNull EditViewHyper editViewHyper,
            @Nullable Bundle savedInstanceState) {
        super("EditViewCreationThread");
        editViewHyperWeakReference = new WeakReference<>(editViewHyper);
        this.savedInstanceState = savedInstanceState;
    }

    private EditViewHyper getEditViewHyper() {
        return editViewHyperWeakReference.get();
    }

    @Override
    public void run() {
        // The reference is read once into a local variable, so the view stays strongly reachable
        // for the rest of run, including the UI-thread callback below.
        final EditViewHyper editViewHyper = getEditViewHyper();
        if (editViewHyper == null)
            return;
        try {
            editViewHyper.beginEditViewCreation(savedInstanceState);
        } catch (InterruptedException e) {
            // An interruption is treated as an expected stop, so it is only logged and no error is
            // shown.
            Utils.DebugLog("XoneAndroidFramework", "EditViewCreationThread was interrupted before finishing. Is the activity being destroyed?");
            return;
        } catch (final LayoutException layoutException) {
            // Layout errors get a dialog whose click and dismiss listeners act on the activity. A
            // dialog is made and shown on the UI thread only.
            editViewHyper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = XoneBaseActivity.getErrorDialogBuilder(
                            editViewHyper,
                            layoutException,
                            layoutException.getMessage(),
                            new OnLayoutErrorClickListener(editViewHyper)
                    ).create();
                    alertDialog.setOnDismissListener(new OnLayoutErrorDismissListener(editViewHyper));
                    alertDialog.show();
                    // The message view may not be found, so the typeface is applied only when it
                    // exists.
                    TextView alertMsgTextView = (TextView) alertDialog.findViewById(android.R.id.message);
                    if (alertMsgTextView != null)
                        alertMsgTextView.setTypeface(editViewHyper.getDefaultTypeface());
                }
            });
        } catch (Exception e) {
            editViewHyper.handleError(e);
        }
    }

}
