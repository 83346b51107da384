/*
 * Lets scripts listen for and send broadcast intents by action name, either inside the app through
 * LocalBroadcastManager or system-wide through the application context. register, unregister and
 * send are reachable only from JavaScript, and each returns this so calls can be chained; Invoke
 * refuses every VBScript call. Receivers are kept in a map keyed by action, so an instance holds
 * at most one receiver per action, and registering an action again replaces the old receiver. Each
 * receiver remembers whether it was registered locally, so unregistering goes back through the
 * same channel.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.receivers.AppBroadcastReceiver;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

@ScriptAllowed
public class AppBroadcastManager extends BaseFunction implements IRuntimeObject
{
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(AppBroadcastManager.class, ScriptAllowed.class);

    private Context context;
    private IScriptRuntime scriptRuntime;
    private final LocalBroadcastManager localBroadcastManager;
    /**
     * Maps each action name to the receiver this instance currently has registered for it; the
     * entry is removed whenever that receiver is unregistered.
     */
    private final HashMap<String, AppBroadcastReceiver> mapRegisteredReceivers;

    public AppBroadcastManager(Context context, IScriptRuntime scriptRuntime)
	{
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;

        // Local broadcasts stay within this app's process, and both sending and registering go
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
        mapRegisteredReceivers = new HashMap<>();

        addJavascriptFunctions();
	}

    private void addJavascriptFunctions()
    {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        // Binds each annotated method as a JavaScript property of the same name, whose function
        // forwards the raw arguments to this instance.
        for (final Method method : lstScriptAllowedMethods)
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(AppBroadcastManager.this, method, args);
                }
            });
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // Calling the object as a function yields a new manager with its own empty receiver map,
        // so receivers registered on this one are not shared with it.
        return new AppBroadcastManager(context, scriptRuntime);
    }

    @Override
    public String getName()
    {
        return AppBroadcastManager.class.getSimpleName();
    }

    /**
	 * Obtiene información de contexto del Runtime, variables y demas
	 */
    @Override
    public IRuntimeScope getScope()
    {
        return scriptRuntime.getCurrentScope();
    }

	@Override
    public Object Invoke(String methodName, int invocationFlags, Object[] arguments) throws IllegalAccessException
	{
		// VBScript has no access; the object works only through its JavaScript properties.
		throw new UnsupportedOperationException("Not available on VBScript");
	}

    @ScriptAllowed
    public AppBroadcastManager register(Object... arguments)
    {
        Utils.CheckNullParameters("Register", arguments);
        Utils.CheckIncorrectParamCount("Register", arguments, 1);

        if (!(arguments[0] instanceof NativeObject))
            throw new IllegalArgumentException("Register" + "(): Argument must be a builder object");

        NativeObject oParams = (NativeObject)arguments[0];

        // The builder supplies action, onReceive and local, and local defaults to true when
        // absent; for example {action: "x", onReceive: f} registers an in-app receiver.
        final String sAction = RhinoUtils.SafeGetString(oParams, "action", null);
        final Function fCallback = RhinoUtils.SafeGetFunction(oParams, "onReceive", null);
        final boolean bLocalBroadcast = RhinoUtils.SafeGetBoolean(oParams, "local", true);

        if (TextUtils.isEmpty(sAction))
            throw new IllegalArgumentException("Register" + "(): Error, empty action parameter");

        if (fCallback == null)
            throw new IllegalArgumentException("Register" + "(): Error, empty callback parameter");

        // Drops any receiver this instance already has for the action, so registering the same
        // action twice leaves only the newer callback.
        unregisterInternal(sAction);

        final IntentFilter intentFilter = new IntentFilter(sAction);
        // The receiver keeps the local flag so that unregisterInternal later picks the matching
        // manager.
        final AppBroadcastReceiver appBroadcastReceiver = new AppBroadcastReceiver(fCallback, bLocalBroadcast);

        if (bLocalBroadcast)
            localBroadcastManager.registerReceiver(appBroadcastReceiver, intentFilter);
        else
            context.registerReceiver(appBroadcastReceiver, intentFilter);

        mapRegisteredReceivers.put(sAction, appBroadcastReceiver);

        return this;
    }

    @ScriptAllowed
    public AppBroadcastManager unregister(Object... arguments)
    {
        Utils.CheckNullParameters("Unregister", arguments);
        Utils.CheckIncorrectParamCount("Unregister", arguments, 1);

        // Takes the action name itself, not a builder object.
        final String sAction = StringUtils.SafeToString(arguments[0], null);

        if (TextUtils.isEmpty(sAction))
            throw new IllegalArgumentException("Unregister" + "(): Error, empty action parameter");

        // Actions with no registered receiver are ignored without error.
        unregisterInternal(sAction);

        return this;
    }

    @ScriptAllowed
    public AppBroadcastManager send(Object... arguments) throws JSONException
    {
        Utils.CheckNullParameters("Send", arguments);
        Utils.CheckIncorrectParamCount("Send", arguments, 1);

        if (!(arguments[0] instanceof NativeObject))
            throw new IllegalArgumentException("Send" + "(): Argument must be a builder object");

        NativeObject oParams = (NativeObject)arguments[0];

        final String sAction = RhinoUtils.SafeGetString(oParams, "action", null);
        // data is optional, and toIntent turns its fields into the intent's contents. The action
        // is set afterwards, so it replaces any action the conversion produced.
        final NativeObject oData = RhinoUtils.SafeGetNativeObject(oParams, "data", null);
        final boolean bLocalBroadcast = RhinoUtils.SafeGetBoolean(oParams, "local", true);

        if (TextUtils.isEmpty(sAction))
            throw new IllegalArgumentException("Send" + "(): Error, empty action parameter");

        final Intent intent = RhinoUtils.toIntent(oData);
        intent.setAction(sAction);

        // local defaults to true here too, so receivers registered with local false get the
        // broadcast only when the sender also passes local false.
        if (bLocalBroadcast)
            localBroadcastManager.sendBroadcast(intent);
        else
            context.sendBroadcast(intent);

        return this;
    }

    private void unregisterInternal(String sAction)
    {
        if (TextUtils.isEmpty(sAction))
            return;

        // Removing from the map first means an action with no entry ends the call here, with
        // nothing to unregister.
        final AppBroadcastReceiver appBroadcastReceiver = mapRegisteredReceivers.remove(sAction);

        if (appBroadcastReceiver == null)
            return;

        if (appBroadcastReceiver.isLocal())
            localBroadcastManager.unregisterReceiver(appBroadcastReceiver);
        else
            context.unregisterReceiver(appBroadcastReceiver);
    }

    @Override
    public Object GetPropertyManager(String propertyName, Object[] arguments)
            throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name)
    {
        // No type information: the object is not described to VBScript.
        return null;
    }
}
