/*
 * Lets scripts build view animations through one chainable object: SetTarget binds it to a view,
 * given directly or as a control name in the last edit view, and every setter returns the same
 * object. Position, alpha, rotation, scale, duration, callbacks and Cancel post changes to the
 * target's ViewPropertyAnimator on the UI thread. Width, height, background color and circular
 * reveal instead build an Animator, keep it in the animator field and start it at once. Scripts
 * reach the methods by case-insensitive name through Invoke, or through JavaScript functions
 * registered per @ScriptAllowed method. Repeat and interpolation settings, and for some animations
 * the duration, are fields read when those Animators are built, so set them first.
 */
package com.pelvera.android.script.runtimeobjects;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Extends Rhino's BaseFunction so a script can call the object itself to get a fresh instance.
 * Implements IRuntimeObject so the scripting runtime can dispatch by name through Invoke and query
 * GetTypeInfo.
 */
@ScriptAllowed
@SuppressWarnings("unused")
public class Animation extends BaseFunction implements IRuntimeObject {
    /**
     * Built once when the class loads and shared by all instances; keys are method names
     * lower-cased with Locale.US, matching the lookup in GetTypeInfo.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Collected once by reflection; addJavascriptFunctions turns each entry into a JavaScript
     * property on every new instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(Animation.class, ScriptAllowed.class);

    /**
     * Holds the application context rather than the context passed in. getApp casts it to
     * IXoneAndroidApp, so the application object must implement that interface.
     */
    private final Context context;
    private final IXoneApp appData;

    /**
     * Set only by setTarget. The do* methods read this field when they run on the UI thread, so a
     * later SetTarget also redirects any of their runnables still queued.
     */
    private View view;
    /**
     * Holds only the most recently built Animator from width, height, background color or circular
     * reveal. Each build replaces the reference, so setDuration and doStop reach only the latest
     * one.
     */
    private Animator animator;

    /**
     * Taken from view.animate() in setTarget; the property setters copy it into a local before
     * posting.
     */
    private ViewPropertyAnimator viewPropertyAnimator;

    /**
     * Passed in milliseconds to the Android animators. doCircularReveal and doSetBackgroundColor
     * apply it only when positive, so the default of 0 leaves those animators their own default
     * duration.
     */
    private long nDuration;
    /**
     * Passed to the width, height and background animators; 0 plays once, and a value n plays n+1
     * times.
     */
    private int nRepeatCount;
    /**
     * Passed unchanged to setRepeatMode of the width, height and background animators.
     */
    private int nRepeatMode;

    /**
     * Interpolator class name checked by setInterpolation and resolved by getInterpolator each
     * time an Animator is built; null or empty means linear.
     */
    private String sInterpolation;

    /**
     * Runs when a script calls the object as a function. The arguments and thisObj are ignored,
     * and the new instance shares only this one's context and app.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new Animation(context, appData);
    }

    /**
     * Registering the JavaScript functions here means every instance, including those made by
     * call, exposes the same script methods.
     */
    public Animation(Context context, IXoneApp appData) {
        this.context = context.getApplicationContext();
        this.appData = appData;
        addJavascriptFunctions();
    }

    /**
     * Describes each script method by name and parameters for GetTypeInfo. Every entry is stored
     * under its lower-cased name, so lookups need not match the case used in scripts.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder holder;

        holder = new XoneVBSTypeInfoHolder("SetTarget", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("target", 8, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetX", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("xpos", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetY", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("ypos", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetZ", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("zpos", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetAlpha", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("alpha", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetRotation", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("rotation", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetRelativeRotation", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("rotation", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetRelativeX", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("relativeX", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetRelativeY", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("relativeY", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetRelativeZ", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("relativeZ", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetScaleX", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("scaleX", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetScaleY", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("scaleY", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetRelativeScaleX", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("relativeScaleX", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetRelativeScaleY", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("relativeScaleY", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("GetDuration", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetDuration", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("duration", 3, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("Cancel", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetStartCallback", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("callback", 8, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetEndCallback", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("callback", 8, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetWidth", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("width", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetHeight", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("height", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetBackgroundColor", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("bgcolor", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetInterpolation", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("interpolation", 5, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetCircularReveal", RuntimeTypeInfoType.RTTI_FUNCTION);
        holder.AddParam("dx", 5, false);
        holder.AddParam("dy", 5, false);
        holder.AddParam("reveal", 6, false);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("Start", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("Stop", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetRepeatCount", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        holder = new XoneVBSTypeInfoHolder("SetRepeatMode", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(holder.getName().toLowerCase(Locale.US), holder);

        return lstTypeInfoList;
    }

    /**
     * Each ScriptAllowed method becomes a JavaScript property named exactly like the Java method,
     * for example setX, which forwards its arguments through RuntimeObjectTools.invokeJsMethod.
     * Returns early when reflection found none.
     */
    private void addJavascriptFunctions() {
        if(lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (final Method method : lstScriptAllowedMethods) {
            Object fun = new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                                   Scriptable thisObj, Object[] args) {
                    // Binds the call to this instance through Animation.this, whatever thisObj the
                    // script passes.
                    return RuntimeObjectTools.invokeJsMethod(Animation.this, method, args);
                }
            };

            ScriptableObject.putProperty(this, method.getName(), fun);
        }
    }

    /**
     * Compares names after lower-casing with Locale.US, so "SetX", "setx" and "SETX" all reach
     * setX regardless of the device locale. Any other name throws UnsupportedOperationException
     * prefixed with getName().
     */
    @Override
    public Object Invoke(String sName, int nReserved, Object[] aFunctionParams) throws Exception {
        String sNameLC = sName.toLowerCase(Locale.US);

        if (sNameLC.equals("settarget")) {
            return setTarget(aFunctionParams);

        } else if (sNameLC.equals("setx")) {
            return setX(aFunctionParams);

        } else if (sNameLC.equals("sety")) {
            return setY(aFunctionParams);

        } else if (sNameLC.equals("setz")) {
            return setZ(aFunctionParams);

        } else if (sNameLC.equals("setalpha")) {
            return setAlpha(aFunctionParams);

        } else if (sNameLC.equals("setrotation")) {
            return setRotation(aFunctionParams);

        } else if (sNameLC.equals("setrelativerotation")) {
            return setRelativeRotation(aFunctionParams);

        } else if (sNameLC.equals("setrelativex")) {
            return setRelativeX(aFunctionParams);

        } else if (sNameLC.equals("setrelativey")) {
            return setRelativeY(aFunctionParams);

        } else if (sNameLC.equals("setrelativez")) {
            return setRelativeZ(aFunctionParams);

        } else if (sNameLC.equals("setscalex")) {
            return setScaleX(aFunctionParams);

        } else if (sNameLC.equals("setscaley")) {
            return setScaleY(aFunctionParams);

        } else if (sNameLC.equals("setrelativescalex")) {
            return setRelativeScaleX(aFunctionParams);

        } else if (sNameLC.equals("setrelativescaley")) {
            return setRelativeScaleY(aFunctionParams);

        } else if (sNameLC.equals("getduration")) {
            // The long result is boxed to Long for the caller.
            return getDuration();

        } else if (sNameLC.equals("setduration")) {
            return setDuration(aFunctionParams);

        } else if (sNameLC.equals("cancel")) {
            return cancel();

        } else if (sNameLC.equals("setstartcallback")) {
            return setStartCallback(aFunctionParams);

        } else if (sNameLC.equals("setendcallback")) {
            return setEndCallback(aFunctionParams);

        } else if (sNameLC.equals("setwidth")) {
            return setWidth(aFunctionParams);

        } else if (sNameLC.equals("setheight")) {
            return setHeight(aFunctionParams);

        } else if (sNameLC.equals("setbackgroundcolor") || sNameLC.equals("setbgcolor")) {
            return setBackgroundColor(aFunctionParams);

        } else if (sNameLC.equals("setinterpolation")) {
            return setInterpolation(aFunctionParams);

        } else if (sNameLC.equals("setcircularreveal")) {
            return setCircularReveal(aFunctionParams);

        } else if (sNameLC.equals("start")) {
            return start(aFunctionParams);

        } else if (sNameLC.equals("stop")) {
            return stop(aFunctionParams);

        } else if (sNameLC.equals("setrepeatcount")) {
            return setRepeatCount(aFunctionParams);

        } else if (sNameLC.equals("setrepeatmode")) {
            return setRepeatMode(aFunctionParams);

        } else {
            throw new UnsupportedOperationException(getName() + ": Function/method/property " + sName + " not implemented.");
        }
    }

    /**
     * Lower-cases the requested name the same way as the table keys and returns null for any name
     * not registered. A null name throws NullPointerException from toLowerCase.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sInfoToFind) {
        sInfoToFind = sInfoToFind.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sInfoToFind)) {
            return lstTypeInfoList.get(sInfoToFind);
        }

        return null;
    }

    /**
     * Binds the animation to a view and takes that view's ViewPropertyAnimator. Every other script
     * method except SetInterpolation, SetRepeatCount, SetRepeatMode, Stop and Start refuses to run
     * until this succeeds.
     */
    @ScriptAllowed
    public Animation setTarget(Object... arguments) throws Exception {
        Utils.CheckNullParameters("SetTarget", arguments);
        Utils.CheckIncorrectParamCount("SetTarget", arguments, 1);

        // Uses the default minimum API level, 12.
        doApiLevelCheck("SetTarget");

        Object target = arguments[0];

        if (target instanceof View) {
            view = (View) target;

        } else if (target instanceof CharSequence) {
            // Any CharSequence is treated as a control name, for example "txtName", and resolved
            // against the last edit view.
            String sTarget = target.toString();

            if (TextUtils.isEmpty(sTarget)) {
                throw new IllegalArgumentException("SetTarget" + "(): Empty property name attribute");
            }

            // A null here covers several cases: a missing, destroyed or non-IRuntimeObject last
            // edit view, as well as a null result from GetControl. All of them are reported below
            // as a control not found.
            view = findControlInLastEditView(sTarget);

            if (view == null) {
                throw new IllegalArgumentException("SetTarget(): Cannot find control " + sTarget + " in the last visible window");
            }

        } else if (target == null) {
            throw new IllegalArgumentException("SetTarget" + "(): Empty control parameter");

        } else {
            throw new IllegalArgumentException("SetTarget" + "(): Parameter must be an instance of a control or a string containing the name of a property in the current collection");
        }

        // Replaces the property animator used by later setters; runnables already posted keep the
        // one they captured.
        viewPropertyAnimator = view.animate();
        return this;
    }

    /**
     * Moves the view to an absolute x coordinate. The argument is converted to pixels on the
     * calling thread, so conversion errors reach the script synchronously, and only the animator
     * call is posted.
     */
    @ScriptAllowed
    public Animation setX(Object... arguments) {
        Utils.CheckNullParameters("SetX", arguments);
        Utils.CheckIncorrectParamCount("SetX", arguments, 1);

        doApiLevelCheck("SetX");
        doTargetViewSetCheck("SetX");

        // getScaledWidth turns the argument into an int before formatting it as text. Units such
        // as "dp" or "%" therefore never reach getDimensionFromString from here; only its
        // plain-number branch runs.
        final int nX = getScaledWidth(arguments[0]);
        // Captured into a local so the posted runnable animates the view targeted at call time,
        // even if SetTarget runs again before the UI thread gets to it.
        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.x(nX);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setY(Object... arguments) {
        Utils.CheckNullParameters("SetY", arguments);
        Utils.CheckIncorrectParamCount("SetY", arguments, 1);

        doApiLevelCheck("SetY");
        doTargetViewSetCheck("SetY");

        final int nY = getScaledHeight(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.y(nY);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setZ(Object... arguments) {
        Utils.CheckNullParameters("SetZ", arguments);
        Utils.CheckIncorrectParamCount("SetZ", arguments, 1);

        doApiLevelCheck("SetZ", 21);
        doTargetViewSetCheck("SetZ");

        final float nScaleZ = NumberUtils.SafeToFloat(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.z(nScaleZ);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setAlpha(Object... arguments) {
        Utils.CheckNullParameters("SetAlpha", arguments);
        Utils.CheckIncorrectParamCount("SetAlpha", arguments, 1);

        doApiLevelCheck("SetAlpha");
        doTargetViewSetCheck("SetAlpha");

        final float nAlpha = NumberUtils.SafeToFloat(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.alpha(nAlpha);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setRotation(Object... arguments) {
        Utils.CheckNullParameters("SetRotation", arguments);
        Utils.CheckIncorrectParamCount("SetRotation", arguments, 1);

        doApiLevelCheck("SetRotation");
        doTargetViewSetCheck("SetRotation");

        final float nRotation = NumberUtils.SafeToFloat(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.rotation(nRotation);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setRelativeRotation(Object... arguments) {
        Utils.CheckNullParameters("SetRelativeRotation", arguments);
        Utils.CheckIncorrectParamCount("SetRelativeRotation", arguments, 1);

        doApiLevelCheck("SetRelativeRotation");
        doTargetViewSetCheck("SetRelativeRotation");

        final float nRelativeRotation = NumberUtils.SafeToFloat(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.rotationBy(nRelativeRotation);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setRelativeX(Object... arguments) {
        Utils.CheckNullParameters("SetRelativeX", arguments);
        Utils.CheckIncorrectParamCount("SetRelativeX", arguments, 1);

        doApiLevelCheck("SetRelativeX");
        doTargetViewSetCheck("SetRelativeX");

        final int nRelativeX = getScaledWidth(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.xBy(nRelativeX);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setRelativeY(Object... arguments) {
        Utils.CheckNullParameters("SetRelativeY", arguments);
        Utils.CheckIncorrectParamCount("SetRelativeY", arguments, 1);

        doApiLevelCheck("SetRelativeY");
        doTargetViewSetCheck("SetRelativeY");

        final int nRelativeY = getScaledHeight(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.yBy(nRelativeY);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setRelativeZ(Object... arguments) {
        Utils.CheckNullParameters("SetRelativeZ", arguments);
        Utils.CheckIncorrectParamCount("SetRelativeZ", arguments, 1);

        doApiLevelCheck("SetRelativeZ", 21);
        doTargetViewSetCheck("SetRelativeZ");

        final float nRelativeZ = NumberUtils.SafeToFloat(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.zBy(nRelativeZ);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setScaleX(Object... arguments) {
        Utils.CheckNullParameters("SetScaleX", arguments);
        Utils.CheckIncorrectParamCount("SetScaleX", arguments, 1);

        doApiLevelCheck("SetScaleX");
        doTargetViewSetCheck("SetScaleX");

        final float nScaleX = NumberUtils.SafeToFloat(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.scaleX(nScaleX);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setScaleY(Object... arguments) {
        Utils.CheckNullParameters("SetScaleY", arguments);
        Utils.CheckIncorrectParamCount("SetScaleY", arguments, 1);

        doApiLevelCheck("SetScaleY");
        doTargetViewSetCheck("SetScaleY");

        final float nScaleY = NumberUtils.SafeToFloat(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.scaleY(nScaleY);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setRelativeScaleX(Object... arguments) {
        Utils.CheckNullParameters("SetRelativeScaleX", arguments);
        Utils.CheckIncorrectParamCount("SetRelativeScaleX", arguments, 1);

        doApiLevelCheck("SetRelativeScaleX");
        doTargetViewSetCheck("SetRelativeScaleX");

        final float nRelativeScaleX = NumberUtils.SafeToFloat(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.scaleXBy(nRelativeScaleX);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setRelativeScaleY(Object... arguments) {
        Utils.CheckNullParameters("SetRelativeScaleY", arguments);
        Utils.CheckIncorrectParamCount("SetRelativeScaleY", arguments, 1);

        doApiLevelCheck("SetRelativeScaleY");
        doTargetViewSetCheck("SetRelativeScaleY");

        final float nRelativeScaleY = NumberUtils.SafeToFloat(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.scaleYBy(nRelativeScaleY);
            }
        });

        return this;
    }

    @ScriptAllowed
    public long getDuration() {
        doApiLevelCheck("GetDuration", android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        doTargetViewSetCheck("GetDuration");

        return viewPropertyAnimator.getDuration();
    }

    @ScriptAllowed
    public Animation setDuration(Object... arguments) {
        Utils.CheckNullParameters("SetDuration", arguments);
        Utils.CheckIncorrectParamCount("SetDuration", arguments, 1);

        doApiLevelCheck("SetDuration");
        doTargetViewSetCheck("SetDuration");

        nDuration = NumberUtils.SafeToLong(arguments[0]);

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable runs, not when it was posted, so two quick
                // SetDuration calls both apply the latest value.
                targetAnimator.setDuration(nDuration);

                // Nothing more to do when no width, height, background or reveal animation has
                // been built yet.
                if(animator == null) {
                    return;
                }

                // An animation already under way keeps its duration. isStarted exists only from
                // API 14 on, so older devices check isRunning instead.
                if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if(!animator.isStarted()) {
                        animator.setDuration(nDuration);
                    }

                } else if(!animator.isRunning()) {
                    animator.setDuration(nDuration);
                }
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation cancel() {
        doApiLevelCheck("Cancel", android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        doTargetViewSetCheck("Cancel");

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.cancel();
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setStartCallback(Object... arguments) {
        Utils.CheckNullParameters("SetStartCallback", arguments);
        Utils.CheckIncorrectParamCount("SetStartCallback", arguments, 1);

        doApiLevelCheck("SetStartCallback", 16);
        doTargetViewSetCheck("SetStartCallback");

        // A non-Function argument fails this cast with ClassCastException before anything is
        // posted.
        final Function jsCallback = (Function) arguments[0];

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An Exception from the script goes to the last edit view's
                            // handleError, or is printed when no edit view is known, so it stays
                            // inside this runnable.
                            XOneJavascript.run(jsCallback);

                        } catch (Exception e) {
                            IXoneActivity lastEditView = (IXoneActivity) getApp().getLastEditView();
                            if (lastEditView != null) {
                                lastEditView.handleError(e);

                            } else {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setEndCallback(Object... arguments) {
        Utils.CheckNullParameters("SetEndCallback", arguments);
        Utils.CheckIncorrectParamCount("SetEndCallback", arguments, 1);

        doApiLevelCheck("SetEndCallback", 16);
        doTargetViewSetCheck("SetEndCallback");

        final Function jsCallback = (Function) arguments[0];

        final ViewPropertyAnimator targetAnimator = viewPropertyAnimator;
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                targetAnimator.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            XOneJavascript.run(jsCallback);

                        } catch (Exception e) {
                            IXoneActivity lastEditView = (IXoneActivity) getApp().getLastEditView();
                            if (lastEditView != null) {
                                lastEditView.handleError(e);

                            } else {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setWidth(Object... arguments) {
        Utils.CheckNullParameters("SetWidth", arguments);
        Utils.CheckIncorrectParamCount("SetWidth", arguments, 1);

        String sWidth = StringUtils.SafeToString(arguments[0], null);

        // Emptiness is checked before the API level and target checks, so an empty value reports
        // this error even when no target is set.
        if (TextUtils.isEmpty(sWidth)) {
            throw new IllegalArgumentException("SetWidth" + "(): Empty width value");
        }

        doApiLevelCheck("SetWidth");
        doTargetViewSetCheck("SetWidth");

        // Example: "50%" with a maximum screen width of 1080 gives 540. A negative maximum screen
        // width makes a percentage return WRAP_CONTENT, -2.
        final float nWidth = getWidth(sWidth);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSetWidth(nWidth);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setHeight(Object... arguments) {
        Utils.CheckNullParameters("SetHeight", arguments);
        Utils.CheckIncorrectParamCount("SetHeight", arguments, 1);

        String sHeight = StringUtils.SafeToString(arguments[0], null);

        if (TextUtils.isEmpty(sHeight)) {
            throw new IllegalArgumentException("SetHeight" + "(): Empty height value");
        }

        doApiLevelCheck("SetHeight");
        doTargetViewSetCheck("SetHeight");

        final float nHeight = getHeight(sHeight);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSetHeight(nHeight);
            }
        });

        return this;
    }

    @ScriptAllowed
    @Deprecated
    public Animation setBgcolor(Object... arguments) {
        return setBackgroundColor(arguments);
    }

    @ScriptAllowed
    public Animation setBackgroundColor(Object... arguments) {
        Utils.CheckNullParameters("setBackgroundColor", arguments);
        Utils.CheckIncorrectParamCount("setBackgroundColor", arguments, 2);

        doApiLevelCheck("setBackgroundColor");
        doTargetViewSetCheck("setBackgroundColor");

        final String sColorFrom = StringUtils.SafeToString(arguments[0], null);
        final String sColorTo = StringUtils.SafeToString(arguments[1], null);

        if (TextUtils.isEmpty(sColorFrom)) {
            throw new IllegalArgumentException("setBackgroundColor" + "(): Empty source color");

        } else if (TextUtils.isEmpty(sColorTo)) {
            throw new IllegalArgumentException("setBackgroundColor" + "(): Empty target color");
        }

        // Parsing before posting means a bad color throws to the script instead of on the UI
        // thread.
        final int nFromColor = Color.parseColor(sColorFrom);
        final int nToColor = Color.parseColor(sColorTo);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSetBackgroundColor(nFromColor, nToColor);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setInterpolation(Object... arguments) {
        Utils.CheckNullParameters("SetInterpolation", arguments);
        Utils.CheckIncorrectParamCount("SetInterpolation", arguments, 1);

        // Assigned before validation, so after a rejected name the field keeps that name, which
        // getInterpolator maps to LinearInterpolator.
        sInterpolation = StringUtils.SafeToString(arguments[0], null);

        doInterpolatorCheck(sInterpolation);
        return this;
    }

    @ScriptAllowed
    public Animation setCircularReveal(Object... arguments) {
        Utils.CheckNullParameters("SetCircularReveal", arguments);
        Utils.CheckIncorrectParamCount("SetCircularReveal", arguments, 3);

        doApiLevelCheck("SetCircularReveal", android.os.Build.VERSION_CODES.LOLLIPOP);
        doTargetViewSetCheck("SetCircularReveal");

        final int nX = getScaledWidth(arguments[0]);
        final int nY = getScaledHeight(arguments[1]);
        final boolean bReveal = StringUtils.UnsafeParseBoolValue(arguments[2]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                doCircularReveal(nX, nY, bReveal);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation start(Object... arguments) {
        return this;
    }

    @ScriptAllowed
    public Animation stop(Object... arguments) {
        Utils.CheckIncorrectParamCount("Stop", arguments, 1);

        final boolean bCompleteAnimationBeforeCancel = StringUtils.ParseBoolValue(StringUtils.SafeToString(arguments[0]), true);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                doStop(bCompleteAnimationBeforeCancel);
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation setRepeatCount(Object... arguments) {
        Utils.CheckIncorrectParamCount("SetRepeatCount", arguments, 1);
        nRepeatCount = NumberUtils.SafeToInt(arguments[0], 1);

        return this;
    }

    @ScriptAllowed
    public Animation setRepeatMode(Object... arguments) {
        Utils.CheckIncorrectParamCount("SetRepeatMode", arguments, 1);
        nRepeatMode = NumberUtils.SafeToInt(arguments[0], ValueAnimator.RESTART);

        return this;
    }

    /**
     * Runs on the UI thread. Example radius: a 200x100 view with center (50, 20) gives
     * hypot(max(50, 150), max(20, 80)) = hypot(150, 80) = 170.
     */
    private void doCircularReveal(int nX, int nY, final boolean bReveal) {
        int nWidth = view.getWidth();
        int nHeight = view.getHeight();

        // Radius reaching the farthest corner of the view from the reveal center
        float nHypotenuse = (float) Math.hypot(Math.max(nX, nWidth - nX), Math.max(nY, nHeight - nY));

        // Reveal grows the circle from 0 to the full radius; hide shrinks it from the full radius
        // to 0.
        if(bReveal) {
            animator = ViewAnimationUtils.createCircularReveal(view, nX, nY, 0, nHypotenuse);
        } else {
            animator = ViewAnimationUtils.createCircularReveal(view, nX, nY, nHypotenuse, 0);
        }

        // A duration of 0 or less leaves the Animator's own default.
        if(nDuration > 0) {
            animator.setDuration(nDuration);
        }

        animator.setInterpolator(getInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Making the view visible at start lets a hidden view be revealed.
                if(bReveal) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hiding ends with GONE, so the view also stops taking layout space once the
                // circle has closed.
                if(!bReveal) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        animator.start();
    }

    /**
     * Cancels property animations on the target first, on API 14 and later. Then it ends or
     * cancels only the most recently built Animator: end() applies its final value, while cancel()
     * leaves the current one.
     */
    private void doStop(boolean bCompleteAnimationBeforeCancel) {
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(viewPropertyAnimator != null) {
                viewPropertyAnimator.cancel();
            }
        }

        if(animator != null) {
            if (bCompleteAnimationBeforeCancel) {
                animator.end();
            } else {
                animator.cancel();
            }
        }
    }

    /**
     * Animates the layout width from the view's current width to the target, for example from 300
     * to 540 pixels, writing each frame through UpdateWidthListener. A null view at run time
     * returns without animating.
     */
    private void doSetWidth(final float nWidth) {
        if(view == null) {
            return;
        }

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(view.getWidth(), nWidth);
        animator = valueAnimator;

        if(animator != null) {
            // Repeat settings and interpolator are read from the fields now, so SetRepeatCount,
            // SetRepeatMode and SetInterpolation affect only animations built after them.
            valueAnimator.addUpdateListener(new UpdateWidthListener(view));
            valueAnimator.setRepeatCount(nRepeatCount);
            valueAnimator.setRepeatMode(nRepeatMode);
            valueAnimator.setInterpolator(getInterpolator());
            valueAnimator.start();
        }
    }

    /**
     * Height counterpart of doSetWidth, starting from view.getHeight().
     */
    private void doSetHeight(final float nHeight) {
        if(view == null) {
            return;
        }

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(view.getHeight(), nHeight);
        animator = valueAnimator;

        if(animator != null) {
            valueAnimator.addUpdateListener(new UpdateHeightListener(view));
            valueAnimator.setRepeatCount(nRepeatCount);
            valueAnimator.setRepeatMode(nRepeatMode);
            valueAnimator.setInterpolator(getInterpolator());
            valueAnimator.start();
        }
    }

    /**
     * Writes each animated value into the view's layout height. It holds the view weakly and skips
     * frames once the view is collected or its activity reports destroyed, so a running animator
     * neither keeps a closed screen alive nor touches it.
     */
    private static class UpdateHeightListener implements ValueAnimator.AnimatorUpdateListener {
        private final WeakReference<View> weakReferenceView;

        private UpdateHeightListener(View view) {
            this.weakReferenceView = new WeakReference<View>(view);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            View view = getView();

            if(view == null) {
                return;
            }

            // ofFloat produces Float values, so this unboxing cast holds; Math.round then maps
            // 123.5 to 124.
            float targetValue = (Float) animation.getAnimatedValue();

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = Math.round(targetValue);
            // Assigning the field alone does not relayout; setLayoutParams asks the view to lay
            // out again.
            view.setLayoutParams(layoutParams);
        }

        /**
         * Returns null for a collected view or for a view whose context is a destroyed
         * IXoneActivity; other kinds of context are not checked.
         */
        private View getView() {
            View view = weakReferenceView.get();

            if (view == null) {
                return null;
            }

            Context context = view.getContext();

            if (context instanceof IXoneActivity && ((IXoneActivity) context).isDestroyedCompat()) {
                return null;
            }

            return view;
        }
    }

    /**
     * Width counterpart of UpdateHeightListener, with the same weak reference and
     * destroyed-activity checks.
     */
    private static class UpdateWidthListener implements ValueAnimator.AnimatorUpdateListener {
        private final WeakReference<View> weakReferenceView;

        private UpdateWidthListener(View view) {
            this.weakReferenceView = new WeakReference<View>(view);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            View view = getView();

            if(view == null) {
                return;
            }

            float targetValue = (Float) animation.getAnimatedValue();

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Same rounding and relayout as the height listener, applied to the width.
            layoutParams.width = Math.round(targetValue);
            view.setLayoutParams(layoutParams);
        }

        private View getView() {
            View view = weakReferenceView.get();

            if (view == null) {
                return null;
            }

            Context context = view.getContext();

            if (context instanceof IXoneActivity && ((IXoneActivity) context).isDestroyedCompat()) {
                return null;
            }

            return view;
        }
    }

    /**
     * Uses ObjectAnimator on the "backgroundColor" property, so each frame calls the view's
     * background color setter by reflection. The animator starts on the calling thread, which is
     * the UI thread when reached through setBackgroundColor.
     */
    public void doSetBackgroundColor(final int nFromColor, final int nToColor) {
        if(view == null) {
            return;
        }

        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(view, "backgroundColor", nFromColor, nToColor);
        animator = objectAnimator;

        if(animator == null) {
            return;
        }

        if(nDuration > 0) {
            objectAnimator.setDuration(nDuration);
        }

        // ArgbEvaluator blends alpha, red, green and blue separately. Plain int interpolation of
        // the packed values, for example between 0xFF0000FF and 0xFFFF0000, would pass through
        // unrelated colors.
        objectAnimator.setEvaluator(new ArgbEvaluator());
        objectAnimator.setRepeatCount(nRepeatCount);
        objectAnimator.setRepeatMode(nRepeatMode);
        objectAnimator.setInterpolator(getInterpolator());
        objectAnimator.start();
    }

    /**
     * Creates a new interpolator on each call; null, empty or unknown names give
     * LinearInterpolator. The case list must match doInterpolatorCheck, or a name passes the check
     * yet falls back to linear.
     */
    private TimeInterpolator getInterpolator() {
        if(TextUtils.isEmpty(sInterpolation)) {
            return new LinearInterpolator();
        }

        switch (sInterpolation) {
            case "AccelerateDecelerateInterpolator":
                return new AccelerateDecelerateInterpolator();
            case "AccelerateInterpolator":
                return new AccelerateInterpolator();
            case "AnticipateInterpolator":
                return new AnticipateInterpolator();
            case "AnticipateOvershootInterpolator":
                return new AnticipateOvershootInterpolator();
            case "BounceInterpolator":
                return new BounceInterpolator();
            case "CycleInterpolator":
                // The argument makes the animation cycle twice over its duration.
                return new CycleInterpolator(2);
            case "DecelerateInterpolator":
                return new DecelerateInterpolator();
            case "FastOutLinearInInterpolator":
                return new FastOutLinearInInterpolator();
            case "FastOutSlowInInterpolator":
                return new FastOutSlowInInterpolator();
            case "LinearInterpolator":
                return new LinearInterpolator();
            case "LinearOutSlowInInterpolator":
                return new LinearOutSlowInInterpolator();
            case "OvershootInterpolator":
                return new OvershootInterpolator();
            default:
                return new LinearInterpolator();
        }
    }

    /**
     * Rejects null, empty and unknown names with IllegalArgumentException; the accepted names are
     * the exact labels handled by getInterpolator.
     */
    private static void doInterpolatorCheck(String sInterpolatorName) {
        if(TextUtils.isEmpty(sInterpolatorName)) {
            throw new IllegalArgumentException("Invalid interpolator argument");
        }

        switch (sInterpolatorName) {
            case "AccelerateDecelerateInterpolator":
            case "AccelerateInterpolator":
            case "AnticipateInterpolator":
            case "AnticipateOvershootInterpolator":
            case "BounceInterpolator":
            case "CycleInterpolator":
            case "DecelerateInterpolator":
            case "FastOutLinearInInterpolator":
            case "FastOutSlowInInterpolator":
            case "LinearInterpolator":
            case "LinearOutSlowInInterpolator":
            case "OvershootInterpolator":
                break;
            default:
                throw new IllegalArgumentException("Invalid interpolator value " + sInterpolatorName);
        }
    }

    /**
     * View and animator work goes through here because Android views must be changed on the main
     * thread; a null runnable is ignored.
     */
    private void postOnUiThread(Runnable moRunnable) {
        if (moRunnable == null) {
            return;
        }

        Utils.runOnUiThread(moRunnable);
    }

    /**
     * Defaults to API 12, the level at which View.animate and ViewPropertyAnimator became
     * available.
     */
    private void doApiLevelCheck(String name) {
        doApiLevelCheck(name, 12);
    }

    /**
     * Throws UnsupportedOperationException when the device is below the level, for example SDK 19
     * checked against 21.
     */
    private void doApiLevelCheck(String name, int nApiLevelDesired) {
        if (Build.VERSION.SDK_INT < nApiLevelDesired) {
            throw new UnsupportedOperationException(name + "(): This animation is only available on API level equal or greater than " + nApiLevelDesired);
        }
    }

    /**
     * Both fields are set together by a successful setTarget, so this check fails until SetTarget
     * has worked on this instance.
     */
    private void doTargetViewSetCheck(String name) {
        if (view == null || viewPropertyAnimator == null) {
            throw new IllegalStateException(name + "(): " + "Target view not set");
        }
    }

    /**
     * Looks up the control through the last edit view's own Invoke("GetControl"). Returns null
     * when the name is empty, or when that view is missing (instanceof is false for null), not an
     * IRuntimeObject, or destroyed.
     */
    private View findControlInLastEditView(String sControlName) throws Exception {
        if (TextUtils.isEmpty(sControlName)) {
            return null;
        }

        IXoneActivity oEditView = (IXoneActivity) getApp().getLastEditView();

        if (!(oEditView instanceof IRuntimeObject)) {
            return null;
        }

        if (oEditView.isDestroyedCompat()) {
            return null;
        }

        // The result is cast to View, so GetControl must return a View or null.
        return (View) ((IRuntimeObject) oEditView).Invoke("GetControl", 0, new Object[]{sControlName});
    }

    /**
     * Converts a script number to pixels against the app's base width. The last edit view's
     * maximum screen width is passed as both current width and current height, so
     * getDimensionFromString uses it for every branch.
     */
    private int getScaledWidth(Object arg) {
        IXoneAndroidApp app = getApp();
        IXoneActivity lastEditView = (IXoneActivity) app.getLastEditView();

        return getDimensionFromString(String.valueOf(NumberUtils.SafeToInt(arg)), app.getBaseWidth(), lastEditView.getMaxScreenWidth(), lastEditView.getMaxScreenWidth());
    }

    /**
     * Height counterpart of getScaledWidth, using the base height and the maximum screen height.
     */
    private int getScaledHeight(Object arg) {
        IXoneAndroidApp app = getApp();
        IXoneActivity lastEditView = (IXoneActivity) app.getLastEditView();

        return getDimensionFromString(String.valueOf(NumberUtils.SafeToInt(arg)), app.getBaseHeight(), lastEditView.getMaxScreenHeight(), lastEditView.getMaxScreenHeight());
    }

    /**
     * Like getScaledWidth, but keeps the caller's text so unit suffixes reach
     * getDimensionFromString.
     */
    private int getWidth(String arg) {
        IXoneAndroidApp app = getApp();
        IXoneActivity lastEditView = (IXoneActivity) app.getLastEditView();

        return getDimensionFromString(arg, app.getBaseWidth(), lastEditView.getMaxScreenWidth(), lastEditView.getMaxScreenWidth());
    }

    private int getHeight(String arg) {
        IXoneAndroidApp app = getApp();
        IXoneActivity lastEditView = (IXoneActivity) app.getLastEditView();

        return getDimensionFromString(arg, app.getBaseHeight(), lastEditView.getMaxScreenHeight(), lastEditView.getMaxScreenHeight());
    }

    /**
     * "dp" and "p" values go through Utils.getRelativeDimension with the base size, and "dp" then
     * also goes through Utils.toPixels. "%" takes a share of the current size. Empty input gives
     * 0, and a malformed number throws NumberFormatException from Integer.valueOf.
     */
    private int getDimensionFromString(String sSize, int nBaseSize, int nCurrentWidth, int nCurrentHeight) {
        if (TextUtils.isEmpty(sSize)) {
            return 0;
        }

        sSize = sSize.trim();

        int nIndex;

        // "dp" must be tested before "p": "20dp" also contains "p" and would leave "20d" to
        // Integer.valueOf, which throws.
        nIndex = sSize.indexOf("dp");

        if (nIndex >= 0) {
            return (int) Utils.toPixels(getResources(), Utils.getRelativeDimension(Integer.valueOf(sSize.substring(0, nIndex)), nBaseSize, nCurrentHeight));

        } else if ((nIndex = sSize.indexOf("p")) >= 0) {
            return Utils.getRelativeDimension(Integer.valueOf(sSize.substring(0, nIndex)), nBaseSize, nCurrentHeight);

        } else if ((nIndex = sSize.indexOf("%")) >= 0) {
            // A negative current height yields WRAP_CONTENT. Otherwise the current width is used,
            // or the height when the width is negative; for example, "25%" of 1080 gives 270.
            if (nCurrentHeight < 0) {
                return ViewGroup.LayoutParams.WRAP_CONTENT;

            } else {
                if (nCurrentWidth < 0) {
                    return (int) ((Integer) nCurrentHeight * (Integer.valueOf(sSize.substring(0, nIndex)) / 100f));
                }

                return (int) ((Integer) nCurrentWidth * (Integer.valueOf(sSize.substring(0, nIndex)) / 100f));
            }
        }

        // Reached for plain numbers such as "150", including every value coming from
        // getScaledWidth or getScaledHeight.
        int nNum = Integer.valueOf(sSize);

        // With no positive base size, the number is also converted through Utils.toPixels, as for
        // dp.
        if (nBaseSize > 0) {
            return Utils.getRelativeDimension(nNum, nBaseSize, nCurrentHeight);

        } else {
            return (int) Utils.toPixels(getResources(), Utils.getRelativeDimension(nNum, nBaseSize, nCurrentHeight));
        }
    }

    private Context getContext() {
        return context;
    }

    private Resources getResources() {
        return getContext().getResources();
    }

    /**
     * The stored application context doubles as the app object; a context not implementing
     * IXoneAndroidApp throws ClassCastException here.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) getContext();
    }

    /**
     * No properties are exposed through a property manager.
     */
    @Override
    public Object GetPropertyManager(String s, Object[] objects) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Used as the prefix in Invoke's error for unsupported names.
     */
    @Override
    public String getName() {
        return "Animation";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
