/*
 * Exposes the Android sensor service to Rhino JavaScript as a callable object whose script-visible
 * functions are the @ScriptAllowed methods, each installed as a property that forwards to
 * RuntimeObjectTools.invokeJsMethod. A script calls listen with an object naming a sensor type and
 * its callbacks; the listener is registered on a lazily started handler thread, and each sensor or
 * accuracy event is wrapped and passed to the stored JavaScript function with the global "self"
 * temporarily swapped for the one captured at registration. stopListening with no object
 * unregisters everything and stops that thread, while passing an object unregisters only that
 * sensor type. toSensorType and toSensorName translate between script type names and Sensor
 * constants. The VBScript-side IRuntimeObject members all throw.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.threading.HandlerThreadCompat;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

@ScriptAllowed
public class ScriptSensorManager extends BaseFunction implements IRuntimeObject, SensorEventListener, ThreadFactory {
    private static final String TAG = "SensorManager";
    /**
     * Built once by reflection when the class loads and shared by every instance;
     * addJavascriptFunctions turns each entry into a script property.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptSensorManager.class, ScriptAllowed.class);
    private final Context context;
    private final IXoneApp appData; // Usado internamente, no exponer al script!!!
    private final SensorManager sensorManager;
    /**
     * The "self" seen by the script at the last listen call; invokeCallback installs it as the
     * global "self" while a callback runs.
     */
    private IXoneObject selfObject;
    /**
     * Set by listen and shared by every sensor this instance listens to; when null, events are
     * dropped in invokeCallback.
     */
    private Function jsOnSensorChanged;
    private Function jsOnSensorAccuracyChanged;
    /**
     * Created on demand by startThread and cleared by stopThread, so it is non-null only while
     * listening is active.
     */
    private HandlerThreadCompat handlerThread;

    public ScriptSensorManager(final Context context, final IXoneApp appData) {
        // getApp later casts this application context to IXoneAndroidApp, so the application class
        // must implement that interface.
        this.context = context.getApplicationContext();
        this.appData = appData;
        this.sensorManager = (SensorManager) Utils.getService(this.context, Context.SENSOR_SERVICE);

        // Construction fails outright rather than leaving an instance whose sensor calls would all
        // hit a null manager.
        if (sensorManager == null) {
            throw new IllegalStateException("SensorManager(): Cannot obtain sensor service instance");
        }

        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
        // Calling the object from script builds a fresh, independent instance that shares context
        // and appData; the call arguments are ignored.
        return new ScriptSensorManager(context, appData);
    }

    private void addJavascriptFunctions() {

        // With no annotated methods there is nothing to expose, and the object keeps only its
        // inherited function behaviour.
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (final Method method : lstScriptAllowedMethods) {
            // Each property is named after the Java method, e.g. "listen" or "getSensorList", and
            // the closure captures that method so the script's raw argument array reaches it
            // through invokeJsMethod.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptSensorManager.this, method, args);
                }
            });
        }
    }

    /**
     * Matches the exact lowercase name, so "gyroscope" gives Sensor.TYPE_GYROSCOPE, while
     * "Gyroscope" misses every case and falls to TYPE_ALL; null or empty throws, and names whose
     * constant needs a newer API level throw UnsupportedOperationException on older devices.
     */
    public static int toSensorType(final String sensorType) {
        if (TextUtils.isEmpty(sensorType)) {
            throw new IllegalArgumentException("Empty sensor type argument");
        }

        switch (sensorType) {
            case "accelerometer":
                return Sensor.TYPE_ACCELEROMETER;
            case "ambient_temperature":
                // Each version-gated case follows this shape: return the constant when the running
                // SDK is at least the level that introduced it, otherwise throw.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    return Sensor.TYPE_AMBIENT_TEMPERATURE;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "game_rotation_vector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    return Sensor.TYPE_GAME_ROTATION_VECTOR;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "geomagnetic_rotation_vector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "gravity":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    return Sensor.TYPE_GRAVITY;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "gyroscope":
                return Sensor.TYPE_GYROSCOPE;
            case "light":
                return Sensor.TYPE_LIGHT;
            case "linear_acceleration":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    return Sensor.TYPE_LINEAR_ACCELERATION;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "magnetic_field":
                return Sensor.TYPE_MAGNETIC_FIELD;
            case "orientation":
                return Sensor.TYPE_ORIENTATION;
            case "pressure":
                return Sensor.TYPE_PRESSURE;
            case "proximity":
                return Sensor.TYPE_PROXIMITY;
            case "relative_humidity":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    return Sensor.TYPE_RELATIVE_HUMIDITY;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "rotation_vector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    return Sensor.TYPE_ROTATION_VECTOR;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "heart_rate":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    return Sensor.TYPE_HEART_RATE;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "gyroscope_uncalibrated":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    return Sensor.TYPE_GYROSCOPE_UNCALIBRATED;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "step_detector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return Sensor.TYPE_STEP_DETECTOR;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "step_counter":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return Sensor.TYPE_STEP_COUNTER;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "temperature":
                return Sensor.TYPE_TEMPERATURE;
            case "magnetic_field_uncalibrated":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    return Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "significant_motion":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    return Sensor.TYPE_SIGNIFICANT_MOTION;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "pose_6dof":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return Sensor.TYPE_POSE_6DOF;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "stationary_detect":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return Sensor.TYPE_STATIONARY_DETECT;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "motion_detect":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return Sensor.TYPE_MOTION_DETECT;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "heart_beat":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return Sensor.TYPE_HEART_BEAT;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "low_latency_offbody_detect":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            case "accelerometer_uncalibrated":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return Sensor.TYPE_ACCELEROMETER_UNCALIBRATED;
                } else {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
            // Both "all" and any unrecognised name map to TYPE_ALL, so a misspelt type does not
            // raise an error here.
            case "all":
            default:
                return Sensor.TYPE_ALL;
        }
    }

    /**
     * Delegates to the int overload via the event's sensor, so event and its sensor must be
     * non-null.
     */
    public static String toSensorName(final SensorEvent event) {
        return toSensorName(event.sensor.getType());
    }

    /**
     * Same delegation for a Sensor; a null sensor throws NullPointerException.
     */
    public static String toSensorName(final Sensor sensor) {
        return toSensorName(sensor.getType());
    }

    private IXoneObject getSelfObject() {
        // Whatever the global scope holds as "self"; anything that is not an IXoneObject,
        // including an absent value, yields null.
        final Object self = XOneJavascript.getGlobalScope().get("self");
        if (self instanceof IXoneObject) {
            return (IXoneObject) self;
        } else {
            return null;
        }
    }

    /**
     * Runs a stored script callback; a null callback is a no-op, which is how listeners without
     * onSensorChanged or onSensorAccuracyChanged are handled.
     */
    private void invokeCallback(final Function jsCallback, final Object... args) {
        if (jsCallback == null) {
            return;
        }

        try {
            final ScriptableObject scope = XOneJavascript.getGlobalScope();

            // Without a global scope there is no "self" to swap, so the callback runs with the
            // arguments alone.
            if (scope == null) {
                XOneJavascript.run(jsCallback, args);
                return;
            }

            // Obtenemos el self actual
            final Object prevSelf = ScriptableObject.getProperty(scope, "self");
            // Sobreescribimos el self con el que registró este listener
            ScriptableObject.putProperty(scope, "self", selfObject);

            // The finally block puts the previous "self" back even when the callback throws, and
            // the exception then reaches the outer catch.
            try {
                XOneJavascript.run(jsCallback, args);
            } finally {
                // Restauramos el self
                ScriptableObject.putProperty(scope, "self", prevSelf);
            }
        } catch (final Exception e) {
            // Errors are reported, not rethrown, so a failing callback never propagates into the
            // sensor delivery thread.
            handleError(e);
        }
    }

    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) context.getApplicationContext();
    }

    private IXoneActivity getActivity() {
        // A missing or destroyed activity returns null, which makes handleError fall back to
        // printing the stack trace.
        final IXoneActivity activity = (IXoneActivity) getApp().getLastEditView();
        return activity == null || activity.isDestroyedCompat() ? null : activity;
    }

    /**
     * Routes an error to the current activity's handler when one is alive; a null throwable is
     * ignored.
     */
    private void handleError(final Throwable t) {
        if (t == null) {
            return;
        }

        final IXoneActivity activity = getActivity();

        if (activity != null) {
            activity.handleError(t);
        } else {
            t.printStackTrace();
        }
    }

    /**
     * Idempotent: repeated listen calls reuse one thread, and the returned Handler makes sensor
     * callbacks run on it rather than on the main thread.
     */
    private Handler startThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThreadCompat(TAG);
            handlerThread.start();
        }

        return handlerThread.getThreadHandler();
    }

    private void stopThread() {
        if (handlerThread == null) {
            return;
        }

        // Clearing the field afterwards lets a later listen start a new thread instead of reusing
        // one that has quit.
        handlerThread.quitSafelyIfPossible();
        handlerThread = null;
    }

    @Override
    public String getDefaultMethod() {
        // These IRuntimeObject members all throw, so the object is usable only through the
        // JavaScript properties.
        throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript");
    }

    @Override
    public IRuntimeScope getScope() {
        throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(final String name) {
        throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript");
    }

    @Override
    public Object GetPropertyManager(final String name, final Object[] pars) {
        throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript");
    }

    @Override
    public Object Invoke(final String name, final int flags, final Object[] args) {
        throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript");
    }

    @ScriptAllowed
    public NativeArray getSensorList(final Object... args) {
        // Accepts zero or one argument; with none the type defaults to "all" and every sensor is
        // listed.
        Utils.CheckIncorrectParamRange("GetSensorList", args, 0, 1);

        final String sensorType = Utils.SafeGetParameter(args, 0, "all");
        final int sensorTypeInt = toSensorType(sensorType);
        final List<Sensor> sensorsList = sensorManager.getSensorList(sensorTypeInt);
        final List<ScriptSensor> scriptSensors;

        // A null list from the manager becomes an empty array, so the script always receives an
        // array.
        if (sensorsList == null) {
            scriptSensors = new ArrayList<>();
        } else {
            scriptSensors = new ArrayList<>(sensorsList.size());
            for (final Sensor sensor : sensorsList) {
                scriptSensors.add(new ScriptSensor(sensor));
            }
        }

        // Each Sensor is wrapped in ScriptSensor before the list is converted to a JavaScript
        // array.
        return (NativeArray) TypeConverter.toJavascript(scriptSensors);
    }

    @ScriptAllowed
    public ScriptSensor getSensor(final Object... args) {
        Utils.CheckIncorrectParamRange("GetSensor", args, 0, 1);

        // Unlike getSensorList this defaults to an empty string, so although zero arguments pass
        // the range check they still end in the exception below.
        final String sensorType = Utils.SafeGetParameter(args, 0, "");
        if (TextUtils.isEmpty(sensorType)) {
            throw new IllegalArgumentException("GetSensor(): Empty sensor type argument");
        }

        final int sensorTypeInt = toSensorType(sensorType);
        // Returns the device's default sensor for that type; the result is wrapped without a null
        // check.
        final Sensor sensor = sensorManager.getDefaultSensor(sensorTypeInt);

        return new ScriptSensor(sensor);
    }

    @ScriptAllowed
    public int getDisplayOrientation() {

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0;
        }

        final Display display = wm.getDefaultDisplay();
        if (display == null) {
            return 0;
        }

        final int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    @ScriptAllowed
    public synchronized void listen(final Object... args) {
        Utils.CheckNullParameters("Listen", args);
        Utils.CheckIncorrectParamCount("Listen", args, 1);

        // Expects an object such as { type: "accelerometer", onSensorChanged: f,
        // onSensorAccuracyChanged: g }; any other argument type is rejected below.
        if (args[0] instanceof NativeObject) {
            final NativeObject nativeObj = (NativeObject) args[0];
            // Replaces the callbacks for every sensor already registered on this instance, since
            // events from all sensors share these two fields.
            jsOnSensorChanged = RhinoUtils.SafeGetFunction(nativeObj, "onSensorChanged", null);
            jsOnSensorAccuracyChanged = RhinoUtils.SafeGetFunction(nativeObj, "onSensorAccuracyChanged", null);

            // A missing type gives null, which toSensorType rejects; this happens after the
            // callbacks above were already replaced, but before anything is registered.
            final String sensorType = RhinoUtils.SafeGetString(nativeObj, "type", null);
            final int sensorTypeInt = toSensorType(sensorType);
            final Sensor sensor = sensorManager.getDefaultSensor(sensorTypeInt);
            // Captured now so later callbacks, which run on the sensor thread, see the "self" of
            // the script that called listen.
            this.selfObject = getSelfObject();
            // Uses the normal delay rate, and the handler from startThread decides which thread
            // receives the events.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, startThread());
        } else if (args[0] == null) {
            throw new IllegalArgumentException("Listen(): Empty argument");
        } else {
            throw new IllegalArgumentException("Listen(): Invalid argument of type " + args[0].getClass().getSimpleName());
        }
    }

    @ScriptAllowed
    public synchronized void stopListening(final Object... args) {

        // With no argument, or one that is not an object, every sensor is unregistered from this
        // listener.
        if (args == null || args.length <= 0 || !(args[0] instanceof NativeObject)) {
            sensorManager.unregisterListener(this);
            // Only stopped here, since other sensors may still use the shared thread otherwise.
            stopThread();
        } else {
            // Unregisters only the named type's default sensor; the callbacks and the handler
            // thread stay in place for the others.
            final NativeObject nativeObj = (NativeObject) args[0];
            final String sensorType = RhinoUtils.SafeGetString(nativeObj, "type", null);
            final int sensorTypeInt = toSensorType(sensorType);
            final Sensor sensor = sensorManager.getDefaultSensor(sensorTypeInt);
            sensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public Thread newThread(final Runnable r) {
        final Thread result = new Thread(r);
        result.setName(TAG);
        return result;
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Runs on the handler thread; the raw event is wrapped in ScriptSensorEvent before the
        // script sees it.
        invokeCallback(jsOnSensorChanged, new ScriptSensorEvent(event));
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // The script receives a wrapped sensor plus the accuracy as a plain int.
        invokeCallback(jsOnSensorAccuracyChanged, new ScriptSensor(sensor), accuracy);
    }

    /**
     * Reverse of toSensorType for the listed constants, e.g. Sensor.TYPE_LIGHT gives "light"; any
     * unlisted int, including TYPE_ALL, gives "all".
     */
    public static String toSensorName(final int sensorType) {
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                return "accelerometer";
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                return "ambient_temperature";
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                return "game_rotation_vector";
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                return "geomagnetic_rotation_vector";
            case Sensor.TYPE_GRAVITY:
                return "gravity";
            case Sensor.TYPE_GYROSCOPE:
                return "gyroscope";
            case Sensor.TYPE_LIGHT:
                return "light";
            case Sensor.TYPE_LINEAR_ACCELERATION:
                return "linear_acceleration";
            case Sensor.TYPE_MAGNETIC_FIELD:
                return "magnetic_field";
            case Sensor.TYPE_ORIENTATION:
                return "orientation";
            case Sensor.TYPE_PRESSURE:
                return "pressure";
            case Sensor.TYPE_PROXIMITY:
                return "proximity";
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                return "relative_humidity";
            case Sensor.TYPE_ROTATION_VECTOR:
                return "rotation_vector";
            case Sensor.TYPE_HEART_RATE:
                return "heart_rate";
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                return "gyroscope_uncalibrated";
            case Sensor.TYPE_STEP_DETECTOR:
                return "step_detector";
            case Sensor.TYPE_STEP_COUNTER:
                return "step_counter";
            case Sensor.TYPE_TEMPERATURE:
                return "temperature";
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                return "magnetic_field_uncalibrated";
            case Sensor.TYPE_SIGNIFICANT_MOTION:
                return "significant_motion";
            case Sensor.TYPE_POSE_6DOF:
                return "pose_6dof";
            case Sensor.TYPE_STATIONARY_DETECT:
                return "stationary_detect";
            case Sensor.TYPE_MOTION_DETECT:
                return "motion_detect";
            case Sensor.TYPE_HEART_BEAT:
                return "heart_beat";
            case Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT:
                return "low_latency_offbody_detect";
            case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
                return "accelerometer_uncalibrated";
            case Sensor.TYPE_ALL:
            default:
                return "all";
        }
    }

    @Override
    public String getName() {
        // Reports TAG, "SensorManager", as this function's name.
        return TAG;
    }
}
