package org.mozilla.javascript.jdk18;

import java.lang.reflect.Method;

import org.mozilla.javascript.jdk15.VMBridgePreNougat;

public class VMBridgeAndroid extends VMBridgePreNougat {
    @Override
    public boolean isDefaultMethod(Method method) {
        // Method.isDefault is Java 8 reflection and is true only for interface default methods.
        return method.isDefault();
    }
}
