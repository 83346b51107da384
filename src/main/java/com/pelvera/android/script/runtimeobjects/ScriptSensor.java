/*
 * Wraps an Android Sensor so scripts can read its name, type, vendor and version through
 * JavaScript function properties installed by the constructor. Scripts cannot create one by
 * calling it, so instances come only from Java code such as ScriptSensorEvent.getSensor.
 */
package com.pelvera.android.script.runtimeobjects;

import android.hardware.Sensor;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@ScriptAllowed
public class ScriptSensor extends BaseFunction {
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptSensor.class, ScriptAllowed.class);
    private final Sensor sensor;

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Throws because a sensor can only be wrapped from an existing Sensor, which scripts
        // cannot supply.
        throw new UnsupportedOperationException("Cannot instantiate objects of type sensor");
    }

    /**
     * The sensor is not null-checked; a null one fails only when a getter runs.
     */
    public ScriptSensor(final Sensor sensor) {
        this.sensor = sensor;
        addJavascriptFunctions();
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptSensor.this, method, args);
                }
            });
        }
    }

    @ScriptAllowed
    public String getName() {
        return sensor.getName();
    }

    @ScriptAllowed
    public String getType() {
        // The numeric sensor type is turned into a name by ScriptSensorManager.toSensorName, so
        // scripts see a string rather than the platform constant.
        return ScriptSensorManager.toSensorName(sensor.getType());
    }

    @ScriptAllowed
    public String getVendor() {
        return sensor.getVendor();
    }

    @ScriptAllowed
    public int getVersion() {
        return sensor.getVersion();
    }
}
