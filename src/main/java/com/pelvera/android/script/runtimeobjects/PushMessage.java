/*
 * Lets scripts send push data through Firebase. sendMessageFirebase posts a key/value message to
 * one device token through the GCM server Sender, and sendUpstreamMessage sends a message from
 * this device through FirebaseMessaging. Both methods are static and ScriptAllowed, so they are
 * bound as JavaScript properties at construction, and Invoke also routes the name
 * SendMessageFirebase to the same method. A static table, built once, describes that method's
 * parameters for GetTypeInfo lookups. Failures surface as exceptions; a successful call returns
 * true.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class PushMessage extends BaseFunction implements IRuntimeObject {
    /**
     * Keyed by the lower-cased method name, so GetTypeInfo lookups ignore letter case.
     */
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList =  createTypeInfo();
    private final static ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(PushMessage.class, ScriptAllowed.class);

    private final Context context;
    private final IXoneApp appData;

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Invoking the object from script returns a new instance with the same context and app
        // data; the arguments are ignored.
        return new PushMessage(context, appData);
    }

    public PushMessage(Context context, IXoneApp appData) {
        this.context = context;
        this.appData = appData;
        addJavascriptFunctions();
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfo() {
        Hashtable<String, IRuntimeTypeInfo> dispatchTable =  new Hashtable<>();

        // Declares five parameters in call order, matching args[0] to args[4] of
        // sendMessageFirebase; the optional sixth priority flag is not declared here.
        XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder("SendMessageFirebase", RuntimeTypeInfoType.RTTI_FUNCTION);
                typeInfo.AddParam("apikey", 1, false);
                typeInfo.AddParam("pushdeviceid", 1, false);
                typeInfo.AddParam("retries", 2, false);
                typeInfo.AddParam("keysarray", 7, false);
                typeInfo.AddParam("dataarray", 7, false);
        // Stored under the key sendmessagefirebase.
        dispatchTable.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        return dispatchTable;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;
        for (final Method method : lstScriptAllowedMethods) {
            // Each annotated static method becomes a property under its Java name, and calling it
            // runs the method with the raw script arguments.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(PushMessage.this, method, args);
                }
            });
        }
    }

    @Override
    public Object Invoke(String methodName, int idispatchId, Object[] args) throws IOException, JSONException {
        // Only SendMessageFirebase, in any letter case, is dispatched; any other name throws
        // IllegalArgumentException, and idispatchId is not read.
        if(!methodName.toLowerCase(Locale.US).equals("sendmessagefirebase"))
            throw new IllegalArgumentException("Method '" + methodName + "' not implemented");
        return sendMessageFirebase(args);
    }

    @Override
    public Object GetPropertyManager(String sPropName, Object[] sPropArgs) throws XoneScriptException {
        return null;
    }

    @Override
    public String getName() {
        return PushMessage.class.getSimpleName();
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sMethodName) {
        final String sRiRequestedMethodName = sMethodName.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(sRiRequestedMethodName))
            return lstTypeInfoList.get(sRiRequestedMethodName);
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @ScriptAllowed
    public static boolean sendMessageFirebase(Object... args) throws IOException, JSONException {
        // Rejects null arguments and accepts five or six: API key, device id, retries, key array,
        // data array, and an optional high-priority flag.
        Utils.CheckNullParameters("SendMessageFirebase", args);
        Utils.CheckIncorrectParamRange("SendMessageFirebase", args, 5, 6);

        String sApiKey = StringUtils.SafeToString(args[0]);
        String sPushDeviceID = StringUtils.SafeToString(args[1]);
        int iRetries = NumberUtils.SafeToInt(args[2]);
        Object keysArrayVariable = args[3];
        if (keysArrayVariable == null)
            throw new NullPointerException("keysArrayVariable == null");
        Object dataArrayVariable = args[4];
        if (dataArrayVariable == null)
            throw new NullPointerException("dataArrayVariable == null");

        // Accepts either a VBScript variable or a JavaScript array, converting both to a Vector;
        // any other type is rejected.
        Vector<Object> aParamKeys;
        if(keysArrayVariable instanceof XoneVBSVariable)
            aParamKeys = ((XoneVBSVariable)keysArrayVariable).GetContents();
        else if(keysArrayVariable instanceof NativeArray)
            aParamKeys = TypeConverter.toJavaVector((NativeArray)keysArrayVariable);
        else
            throw new IllegalArgumentException("SendMessageFirebase" + "(): keysParamArray is not an object of a recognized type");

        Vector<Object> aParamValues;
        if(dataArrayVariable instanceof XoneVBSVariable)
            aParamValues = ((XoneVBSVariable)dataArrayVariable).GetContents();
        else if(dataArrayVariable instanceof NativeArray)
            aParamValues = TypeConverter.toJavaVector((NativeArray)dataArrayVariable);
        else
            throw new IllegalArgumentException("SendMessageFirebase" + "(): dataParamArray is not an object of a recognized type");

        boolean isHighPriority = false;
        if(args.length > 5)
            isHighPriority = StringUtils.ParseBoolValue(args[5].toString(), false);

        Message.Builder messageBuilder = new Message.Builder();
        int nKeysParamCount = aParamKeys.size();
        // An empty key list is an error even when values are given.
        if(nKeysParamCount == 0)
            throw new ArrayIndexOutOfBoundsException("SendMessageFirebase" + "(): nKeysParamCount == 0");

        String sCurrKey;
        // Keys and values pair by index, so the value list must be at least as long as the key
        // list. For example, keys [a, "", b] with values [1, 2, 3] add a=1 and b=3, skipping the
        // empty key and its value.
        for (int nCurrKey=0; nCurrKey < nKeysParamCount; nCurrKey++) {
            sCurrKey = StringUtils.SafeToString(aParamKeys.get(nCurrKey));
            if (!TextUtils.isEmpty(sCurrKey))
                messageBuilder.addData(sCurrKey, StringUtils.SafeToString(aParamValues.get(nCurrKey)));
        }

        if(isHighPriority)
            messageBuilder.priority(Message.Priority.HIGH);
        else
            messageBuilder.priority(Message.Priority.NORMAL);

        // The API key authenticates the request, and the message goes to a single-element
        // recipient list holding the device id.
        Sender theSender = new Sender(sApiKey);
        Message theMessage = messageBuilder.build();
        ArrayList<String> sendTo = new ArrayList<>();
        sendTo.add(sPushDeviceID);

        MulticastResult multicastResult;
        // A positive count uses the Sender's retrying send; zero or a negative count sends once.
        if(iRetries > 0)
            multicastResult = theSender.send(theMessage, sendTo, iRetries);
        else
            multicastResult = theSender.sendNoRetry(theMessage, sendTo);

        if(multicastResult == null)
            throw new IOException("SendMessageFirebase" + "(): Empty result received");

        // Any result carrying an error code name turns the whole call into an IOException naming
        // that code; with one recipient there is a single result.
        for (Result theResult : multicastResult.getResults()) {
            String sErrorCodeName = theResult.getErrorCodeName();
            if(!TextUtils.isEmpty(sErrorCodeName))
                throw new IOException("SendMessageFirebase" + "(): Server returned error: " + sErrorCodeName);
        }
        return true;
    }

    @ScriptAllowed
    public static boolean sendUpstreamMessage(Object... args) {
        // Needs exactly three non-null arguments: sender id, message id, and a JavaScript object
        // whose properties become the message data.
        Utils.CheckNullParameters("SendUpstreamMessage", args);
        Utils.CheckIncorrectParamCount("SendUpstreamMessage", args, 3);

        String sSenderId = StringUtils.SafeToString(args[0], "");
        String sMessageId = StringUtils.SafeToString(args[1], "");
        // The cast requires a NativeObject; any other type fails here with ClassCastException.
        NativeObject theNativeObject = (NativeObject)args[2];

        if(TextUtils.isEmpty(sSenderId))
            throw new IllegalArgumentException("SendUpstreamMessage" + "(): Empty sender id parameter");
        if(TextUtils.isEmpty(sMessageId))
            throw new IllegalArgumentException("SendUpstreamMessage" + "(): Empty message id parameter");

        Set<Map.Entry<Object, Object>> entries = theNativeObject.entrySet();
        // The recipient address is formed by appending a fixed upstream domain to the sender id.
        RemoteMessage.Builder upstreamMessageBuilder = new RemoteMessage.Builder(sSenderId + "@gcm.googleapis.com");
        upstreamMessageBuilder.setMessageId(sMessageId);

        for (Map.Entry<Object, Object> pair : entries)
            upstreamMessageBuilder.addData(pair.getKey().toString(), pair.getValue().toString());

        // Returns true once the message is handed to FirebaseMessaging; no delivery result is read
        // here.
        FirebaseMessaging.getInstance().send(upstreamMessageBuilder.build());
        return true;
    }
}
