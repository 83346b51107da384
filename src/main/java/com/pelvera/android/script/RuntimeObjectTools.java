/*
 * Static helpers for the script runtime: invoking a reflected method on behalf of JavaScript
 * callers, and opening the Bluetooth serial-port preferences.
 */
package com.pelvera.android.script;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvera.android.utils.WrapReflection;

import java.lang.reflect.Method;

import org.mozilla.javascript.WrappedException;

public class RuntimeObjectTools {

    public static <T> T invokeJsMethod(Object obj, Method method, Object[] args) {
        try {
            // An empty argument array is replaced by null before invoking, while non-empty arrays
            // pass unchanged.
            if ((args != null) && (args.length <= 0))
                args = null;
            return WrapReflection.UnsafeInvoke(obj, method, args);
        } catch (Throwable e) {
            throw new WrappedException(e);
        }
    }

    public static SharedPreferences getBluetoothPreferences(Context context) {
        // Going through the application context means every caller reaches the same
        // "BluetoothSerialPort" preferences file.
        return context.getApplicationContext().getSharedPreferences("BluetoothSerialPort", Context.MODE_PRIVATE);
    }

}
