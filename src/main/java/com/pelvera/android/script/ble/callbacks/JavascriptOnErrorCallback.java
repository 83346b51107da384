/*
 * Adapts a script function to the BLE library's failure callback, running the function with the
 * request's error code as its only argument. Exceptions thrown by the script are sent to the app's
 * last edit view when it implements IErrorHandler, or printed otherwise.
 */
package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.blelibrary.core.callback.FailCallback;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.Function;

public class JavascriptOnErrorCallback implements FailCallback {

    private final Function jsCallback;
    private final IXoneAndroidApp app;

    public JavascriptOnErrorCallback(IXoneAndroidApp app, Function callback) {
        this.app = app;
        jsCallback = callback;
    }

    /**
     * Invoked when the request failed.
     *
     * @param device    bluetooth device used for this request
     * @param errorCode error code
     */
    @Override
    public void onRequestFailed(@NonNull BluetoothDevice device, int errorCode) {
        try {
            // A failure with code N calls the script function as f(N).
            XOneJavascript.run(jsCallback, errorCode);
        } catch (Exception e) {
            handleError(e);
        }
    }

    private void handleError(@Nullable Throwable exception) {
        if (exception == null)
            return;

        // Looked up when the failure happens, not at construction; a null view is not an
        // IErrorHandler, so the stack trace is printed instead.
        FragmentActivity view = app.getLastEditView();
        if (view instanceof IErrorHandler)
            ((IErrorHandler) view).handleError(exception);
        else
            exception.printStackTrace();
    }
}
