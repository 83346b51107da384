/*
 * Exposes one reflected Java method, bound to a fixed receiver, as a Rhino JavaScript function. A
 * script call invokes that method with the script's arguments, and any failure reaches the script
 * as a WrappedException.
 */
package com.pelvera.android.javascript;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

public class BaseFunctionJavaMethodWrapper extends BaseFunction {

    private final Method method;
    private final Object receiver;

    public BaseFunctionJavaMethodWrapper(Object receiver, Method method) {
        this.receiver = receiver;
        this.method = method;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] inputs) {
        // An empty argument array is turned into null, so a script call with no arguments invokes
        // a no-argument method through the inputs == null branch.
        if ((inputs != null) && (inputs.length <= 0)) {
            inputs = null;
        }
        try {
            if (method.isVarArgs()) {
                // For a varargs method, the whole script argument array (or null) becomes the
                // single array parameter. The Object cast stops reflection from spreading it into
                // separate arguments.
                return method.invoke(receiver, (Object) inputs);
            }
            if (inputs == null) {
                return method.invoke(receiver);
            }
            return method.invoke(receiver, inputs);
        } catch(InvocationTargetException e) {
            // The method's own exception is unwrapped so the script sees the real cause, not the
            // reflection wrapper.
            Throwable t = e.getCause();
            if(t != null) {
                throw new WrappedException(t);
            } else {
                throw new WrappedException(e);
            }
        } catch(Throwable t) {
            throw new WrappedException(t);
        }
    }
}
