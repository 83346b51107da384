/*
 * Adapts a script function to the BLE library's success callback: when a request completes, the
 * stored Rhino function runs with no arguments. Any exception it throws is handed to the app's
 * last edit view if that view implements IErrorHandler, and is otherwise printed.
 */
package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.blelibrary.core.callback.SuccessCallback;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.Function;

public class JavascriptOnConnectedCallback implements SuccessCallback {

    private final Function jsCallback;
    private final IXoneAndroidApp app;

    public JavascriptOnConnectedCallback(IXoneAndroidApp app, Function callback) {
        this.app = app;
        jsCallback = callback;
    }

    /**
     * Invoked when the request was completed with success.
     *
     * @param device bluetooth device used for this request
     */
    @Override
    public void onRequestCompleted(@NonNull BluetoothDevice device) {
        // Catching here keeps a failing script from propagating out of onRequestCompleted into the
        // library's caller.
        try {
            XOneJavascript.run(jsCallback);
        } catch (Exception e) {
            handleError(e);
        }
    }

    private void handleError(@Nullable Throwable exception) {
        if (exception == null)
            return;

        // Read at error time, so the error goes to whichever view was last edited when the request
        // finished; a null view fails the instanceof test and falls through to printStackTrace.
        FragmentActivity view = app.getLastEditView();
        if (view instanceof IErrorHandler)
            ((IErrorHandler) view).handleError(exception);
        else
            exception.printStackTrace();
    }

}
