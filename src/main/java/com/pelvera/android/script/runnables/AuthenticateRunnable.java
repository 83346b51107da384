/*
 * Shows a biometric prompt when run and passes any exception thrown by authenticate to the owning
 * activity, which is held weakly. handleError sends an XoneFailWithMessageException to
 * HandleErrors with its code and message, and any other throwable to the activity's handleError.
 * When the activity is gone or destroyed, it only prints the stack trace.
 */
package com.pelvera.android.script.runnables;

import androidx.biometric.BiometricPrompt;

import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IXoneActivity;

import java.lang.ref.WeakReference;

public class AuthenticateRunnable implements Runnable {
    private final BiometricPrompt prompt;
    private final BiometricPrompt.PromptInfo promptInfo;
    private final WeakReference<IXoneActivity> weakReferenceActivity;

    public AuthenticateRunnable(IXoneActivity iXoneActivity, BiometricPrompt prompt, BiometricPrompt.PromptInfo promptInfo) {
        this.weakReferenceActivity = new WeakReference<>(iXoneActivity);
        this.prompt = prompt;
        this.promptInfo = promptInfo;
    }

    @Override
    public void run() {
        try
        {
            // Only exceptions thrown synchronously by authenticate are caught here; authentication
            // results arrive through the prompt's own callback.
            prompt.authenticate(promptInfo);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public IXoneActivity getActivity() {
        IXoneActivity iXoneActivity = weakReferenceActivity.get();

        if (iXoneActivity == null)
            return null;

        if (iXoneActivity.isDestroyedCompat())
            return null;

        return iXoneActivity;
    }

    public void handleError(Throwable throwable) {
        final IXoneActivity iXoneActivity = getActivity();

        // With no live activity there is nowhere to report the error, so it is only printed.
        if (iXoneActivity == null) {
            throwable.printStackTrace();
            return;
        }

        if (throwable instanceof XoneFailWithMessageException) {
            XoneFailWithMessageException xoneFailWithMessageException = (XoneFailWithMessageException) throwable;
            iXoneActivity.HandleErrors(xoneFailWithMessageException.getCode(), "Error", xoneFailWithMessageException.getMessage());
        } else
            iXoneActivity.handleError(throwable);
    }
}
