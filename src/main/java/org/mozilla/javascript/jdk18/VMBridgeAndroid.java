/*
 * Reports whether a reflected method is an interface default method, using Method.isDefault.
 */
package org.mozilla.javascript.jdk18;

import java.lang.reflect.Method;

public class VMBridgeAndroid extends VMBridge_jdk18 {
    public boolean isDefaultMethod(Method method) {
        return method.isDefault();
    }
}
