/*
 * Shows a dialog when run: either an existing Dialog or one created from an AlertDialog.Builder.
 * Each constructor fills one weak reference and leaves the other null, and getDialog() checks them
 * in that order. Because both references are weak, run() does nothing once the dialog or builder
 * has been garbage-collected.
 */
package com.pelvera.android.framework.runnables;

import android.app.AlertDialog;
import android.app.Dialog;

import java.lang.ref.WeakReference;

public class ShowDialogRunnable implements Runnable {
    private final WeakReference<Dialog> weakReferenceDialog;
    private final WeakReference<AlertDialog.Builder> weakReferenceBuilder;

    public ShowDialogRunnable(AlertDialog.Builder builder) {
        this.weakReferenceDialog = null;
        this.weakReferenceBuilder = new WeakReference<>(builder);
    }

    public ShowDialogRunnable(final Dialog dialog) {
        this.weakReferenceDialog = new WeakReference<>(dialog);
        this.weakReferenceBuilder = null;
    }

    private Dialog getDialog() {
        if (weakReferenceDialog != null) {
            return weakReferenceDialog.get();
        }

        if (weakReferenceBuilder != null) {
            AlertDialog.Builder builder = weakReferenceBuilder.get();
            if (builder == null) {
                return null;
            }

            // A new dialog is created from the builder on every run, so running this twice shows
            // two dialogs.
            return builder.create();
        }

        return null;
    }

    @Override
    public void run() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        dialog.show();
    }
}
