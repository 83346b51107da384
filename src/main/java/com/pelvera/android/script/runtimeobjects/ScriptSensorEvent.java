/*
 * Wraps one Android SensorEvent for scripts, exposing its sensor, accuracy, values and a
 * wall-clock timestamp through JavaScript function properties installed by the constructor.
 * Timestamps are converted using a pair of static reference times set by the first getTimestamp
 * call of any instance, so every event afterwards is measured against that same anchor.
 */
package com.pelvera.android.script.runtimeobjects;

import android.hardware.SensorEvent;

import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@ScriptAllowed
public class ScriptSensorEvent extends BaseFunction {
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptSensorEvent.class, ScriptAllowed.class);
    private final SensorEvent sensorEvent;
    /**
     * Static, so one reference pair is shared by all events in the process; both stay 0 until the
     * first getTimestamp call.
     */
    private static long nSensorTimeReference;
    private static long nMyTimeReference;

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        throw new UnsupportedOperationException("Cannot instantiate objects of type sensor event");
    }

    public ScriptSensorEvent(final SensorEvent sensorEvent) {
        this.sensorEvent = sensorEvent;
        addJavascriptFunctions();
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptSensorEvent.this, method, args);
                }
            });
        }
    }

    @ScriptAllowed
    public ScriptSensor getSensor() {
        // Each call builds a new ScriptSensor wrapper around the event's sensor.
        return new ScriptSensor(this.sensorEvent.sensor);
    }

    @ScriptAllowed
    public int getAccuracy() {
        return this.sensorEvent.accuracy;
    }

    @ScriptAllowed
    public Scriptable getTimestamp() {
        // The first call anchors the event's own timestamp to the current wall-clock milliseconds;
        // later calls never change the anchor.
        if (this.nSensorTimeReference == 0 && this.nMyTimeReference == 0) {
            this.nSensorTimeReference = this.sensorEvent.timestamp;
            this.nMyTimeReference = System.currentTimeMillis();
        }

        // SensorEvent timestamps are nanoseconds, so the difference is divided by 1,000,000 and
        // rounded; e.g. anchor 5,000,000,000 ns at 1000 ms, then an event at 5,250,000,000 ns
        // gives 1000 + 250 = 1250 ms.
        return TypeConverter.toJavascriptDate(this.nMyTimeReference + Math.round((this.sensorEvent.timestamp - this.nSensorTimeReference) / 1000000.0));
    }

    @ScriptAllowed
    public NativeArray getValues() {
        // The float array is handed to TypeConverter so scripts receive a JavaScript array.
        return TypeConverter.toJavascript(this.sensorEvent.values);
    }
}
