/*
 * Exposes Android's AccountManager to scripts: listing accounts and authenticators, reading user
 * data, adding accounts, requesting auth tokens and letting the user pick an account. Two entry
 * styles share the same internals: JavaScript calls reach the @ScriptAllowed methods through
 * properties built in the constructor, while VBScript-style calls go through Invoke, which
 * dispatches by lower-cased name and wraps arrays as XoneVBSVariable. Asynchronous results never
 * run script directly. AccountManager or activity-result callbacks hand them to
 * AccountManagerCallable or SimpleCallbackCallable, which are submitted to the shared
 * account-manager executor. UI-bound operations depend on the application's last edit view being
 * present.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.callbacks.AccountManagerCallable;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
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
import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class ScriptAccountManager extends BaseFunction implements IRuntimeObject {

    /**
     * Request code used both to launch the account chooser in chooseAccount and as the value the
     * registered result callback reports from getRequestCode, so the two stay matched.
     */
    public static final int ACCOUNT_PICK_REQUEST_CODE_CALLBACK = 38701;

    /**
     * Built once per class load, before lstTypeInfoList further down, and shared by every
     * instance; each entry becomes a JavaScript property in addJavascriptFunctions.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptAccountManager.class,
            ScriptAllowed.class);

    private final Context context;
    private final IScriptRuntime scriptRuntime;
    private final AccountManager accountManager;

    /**
     * Calling the object as a JavaScript function yields a fresh manager bound to the same
     * application context and script runtime; the arguments are ignored.
     */
    public ScriptAccountManager call(org.mozilla.javascript.Context cx, Scriptable scope,
            Scriptable thisObj, Object[] args) {
        return new ScriptAccountManager(this.context, this.scriptRuntime);
    }

    /**
     * Only the application context is kept, so the instance holds no activity reference; getApp
     * later casts that same context to IXoneAndroidApp. The JavaScript properties are installed
     * last, after the account service has been looked up.
     */
    public ScriptAccountManager(Context context, IScriptRuntime scriptRuntime) {
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        this.accountManager = (AccountManager)this.context.getSystemService(Context.ACCOUNT_SERVICE);
        addJavascriptFunctions();
    }

    /**
     * Each annotated method is exposed under its Java method name. The wrapper forwards the raw
     * JavaScript arguments to RuntimeObjectTools.invokeJsMethod with this outer instance as the
     * target, so getAccounts in script runs getAccounts() here.
     */
    private void addJavascriptFunctions() {
        if(lstScriptAllowedMethods.size() <= 0)
            return;

        for(final Method method: lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                        Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptAccountManager.this, method, args);
                }
            });
        }
    }

    @Override
    public String getName() {
        return ScriptAccountManager.class.getSimpleName();
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    /**
     * Yields null when the manager was built without a script runtime, instead of failing.
     */
    public IRuntimeScope getScope() {
        if (this.scriptRuntime == null)
            return null;
        return this.scriptRuntime.getCurrentScope();
    }

    /**
     * Keys in lstTypeInfoList are stored lower-cased, so lookups ignore case: "GETACCOUNTS" and
     * "GetAccounts" find the same entry. Unknown names give null.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name)
    {
        String strName = name.toLowerCase();

        if (lstTypeInfoList.containsKey(strName))
            return lstTypeInfoList.get(strName);

        return null;
    }

    @Override
    public Object GetPropertyManager(String functionName, Object[] params) throws XoneScriptException {
        return null;
    }

    /**
     * Describes the six functions reachable through Invoke for the VBScript side, keyed by
     * lower-cased name; chooseAccount has no entry here and no Invoke branch.
     */
    private static Hashtable <String , IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable <String , IRuntimeTypeInfo> lstData = new Hashtable <String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder getAccountsFnc = new XoneVBSTypeInfoHolder("GetAccounts", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(getAccountsFnc.getName().toLowerCase(), getAccountsFnc);

        XoneVBSTypeInfoHolder getAccountsByTypeFnc = new XoneVBSTypeInfoHolder("GetAccountsByType", RuntimeTypeInfoType.RTTI_FUNCTION);
        getAccountsByTypeFnc.AddParam("type", 1, false);
        lstData.put(getAccountsByTypeFnc.getName().toLowerCase(), getAccountsByTypeFnc);

        XoneVBSTypeInfoHolder addAccountFnc = new XoneVBSTypeInfoHolder("addAccount", RuntimeTypeInfoType.RTTI_FUNCTION);
        addAccountFnc.AddParam("params", 8, false);
        lstData.put(addAccountFnc.getName().toLowerCase(), addAccountFnc);

        XoneVBSTypeInfoHolder getUserDataFnc = new XoneVBSTypeInfoHolder("GetUserData", RuntimeTypeInfoType.RTTI_FUNCTION);
        getUserDataFnc.AddParam("account", 8, false);
        getUserDataFnc.AddParam("type", 1, false);
        lstData.put(getUserDataFnc.getName().toLowerCase(), getUserDataFnc);

        XoneVBSTypeInfoHolder getAuthTokenFnc = new XoneVBSTypeInfoHolder("GetAuthToken", RuntimeTypeInfoType.RTTI_FUNCTION);
        getAuthTokenFnc.AddParam("params", 8, false);
        lstData.put(getAuthTokenFnc.getName().toLowerCase(), getAuthTokenFnc);

        XoneVBSTypeInfoHolder getAuthenticatorTypesFnc = new XoneVBSTypeInfoHolder("GetAuthenticatorTypes", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(getAuthenticatorTypesFnc.getName().toLowerCase(), getAuthenticatorTypesFnc);

        return lstData;
    }

    /**
     * Declared after createTypeInfoData but still initialized during class loading, so the table
     * is ready before any instance can call GetTypeInfo.
     */
    private static final Hashtable <String , IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    /**
     * Names are lower-cased with Locale.US, so matching does not depend on the device locale. The
     * list results come back as XoneVBSVariable arrays, and any other name raises
     * IllegalArgumentException that names the function.
     */
    @Override
    public Object Invoke(String functionName, int actionCode, Object[] params)
            throws AuthenticatorException, OperationCanceledException, IOException, JSONException {
        String iFunctionName = functionName.toLowerCase(Locale.US);

        if(iFunctionName.equals("getaccounts"))
            return getAccountsVbs();
        else if (iFunctionName.equals("getaccountsbytype"))
            return getAccountsByTypeVbs(params);
        else if(iFunctionName.equals("addaccount"))
            return addAccount(params);
        else if(iFunctionName.equals("getuserdata"))
            return getUserData(params);
        else if (iFunctionName.equals("getauthtoken"))
            return getAuthToken(params);
        else if (iFunctionName.equals("getauthenticatortypes"))
            return getAuthenticatorTypesVbs();
        else
            throw new IllegalArgumentException(getName() + ": Function/method/property " + functionName + " not implemented.");
    }

    /**
     * Wraps every account visible to the app as a ScriptAccount in a JavaScript array; when
     * AccountManager returns null, the array is empty.
     */
    @ScriptAllowed
    public NativeArray getAccounts() {
        ScriptAccount [] arr = doInternalGetAccounts();
        return new NativeArray(arr);
    }

    @ScriptAllowed
    public NativeArray getAccountsByType(Object... FunctionParams) {
        ScriptAccount [] arr = doInternalGetAccountsByType(FunctionParams);
        return new NativeArray(arr);
    }

    /**
     * Expects one object holding a non-empty "type" and both "onAccountChosen" and "onFailure"
     * functions. It returns at once, and the outcome arrives later on the account-manager
     * executor.
     */
    @ScriptAllowed
    public void chooseAccount(Object... FunctionParams) {
        final String lFunctionName = "ChooseAccount";

        Utils.CheckNullParameters(lFunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(lFunctionName, FunctionParams, 1);

        NativeObject params = (NativeObject)FunctionParams[0];

        String accountType = RhinoUtils.SafeGetString(params, "type", null);
        final Function jsOnAccountChosen = RhinoUtils.SafeGetFunction(params, "onAccountChosen", null);
        final Function jsOnFailure = RhinoUtils.SafeGetFunction(params, "onFailure", null);

        // Checks run in this order, so a missing type is reported before missing callbacks, and
        // all of them before the API-level check.
        if (TextUtils.isEmpty(accountType)) {
            throw new IllegalArgumentException(lFunctionName + "(): Empty account type argument");
        }

        if (jsOnAccountChosen == null) {
            throw new IllegalArgumentException(lFunctionName + "(): Empty onAccountChosen callback");
        }

        if (jsOnFailure == null) {
            throw new IllegalArgumentException(lFunctionName + "(): Empty onFailure callback");
        }

        // ICE_CREAM_SANDWICH is API level 14, the first level where newChooseAccountIntent is
        // available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new UnsupportedOperationException(lFunctionName + "(): Not implemented on API levels below 14 (Ice Cream Sandwich)");
        }

        String[] accountTypes = new String[] { accountType };
        // The chooser is limited to the single requested type. The other arguments are left null
        // or false, so no account is preselected and no extra options are sent.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);

        IXoneActivity lastEditView = (IXoneActivity) getApp().getLastEditView();

        if(lastEditView == null) {
            throw new IllegalStateException(lFunctionName + "(): No edit view is visible");
        }

        if(!(lastEditView instanceof IStartActivityForResult)) {
            throw new IllegalStateException(lFunctionName + "(): Object of type "
                    + lastEditView.getClass().getSimpleName()
                    + " is not an instance of " + IStartActivityForResult.class.getSimpleName());
        }

        ((IStartActivityForResult)lastEditView)
            .addStartActivityForResultCallback(new IStartActivityForResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // The chooser only reports a name and a type, so the account is found again by
                // type and matched on name. If several accounts share the name, the last match
                // wins; if none matches, onAccountChosen receives null.
                if(resultCode == Activity.RESULT_OK) {
                    String accountName = IntentUtils.SafeGetString(data, AccountManager.KEY_ACCOUNT_NAME, "");
                    String accountType = IntentUtils.SafeGetString(data, AccountManager.KEY_ACCOUNT_TYPE, "");

                    Account accountsArray[] = accountManager.getAccountsByType(accountType);
                    ScriptAccount scriptAccount = null;

                    for(Account account: accountsArray) {
                        if(TextUtils.equals(accountName, account.name)) {
                            scriptAccount = new ScriptAccount(account, scriptRuntime);
                        }
                    }

                    invokeCallback(jsOnAccountChosen, scriptAccount);
                } else {
                    // Any result other than RESULT_OK, including the user backing out, calls
                    // onFailure with no arguments.
                    invokeCallback(jsOnFailure);
                }
            }

            @Override
            public int getRequestCode() {
                return ACCOUNT_PICK_REQUEST_CODE_CALLBACK;
            }
        });

        ((FragmentActivity) lastEditView).startActivityForResult(intent, ACCOUNT_PICK_REQUEST_CODE_CALLBACK);
    }

    /**
     * Accepts one object with accountType (required) and optional authTokenType, requiredFeatures
     * and options. In blocking mode the callbacks are optional and the authenticator's result
     * Bundle is returned wrapped. Otherwise onSuccess, onCancelled and onFailure are all required
     * and the method returns null.
     */
    @ScriptAllowed
    public ScriptBundleWrapper addAccount(Object... FunctionParams)
            throws AuthenticatorException, OperationCanceledException,
            IOException, JSONException {
        final String lFunctionName = "AddAccount";

        Utils.CheckNullParameters(lFunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(lFunctionName, FunctionParams, 1);

        NativeObject params = (NativeObject)FunctionParams[0];

        boolean blockUntilResult = RhinoUtils.SafeGetBoolean(params, "blockUntilResult", false);
        String accountType = RhinoUtils.SafeGetString(params, "accountType", null);
        String authTokenType = RhinoUtils.SafeGetString(params, "authTokenType", null);
        String requiredFeatures[] = RhinoUtils.SafeGetStringArray(params, "requiredFeatures", null);
        Bundle options = toBundle(params, "options", null);
        final Function jsOnSuccess = RhinoUtils.SafeGetFunction(params, "onSuccess");
        final Function jsOnCancelled = RhinoUtils.SafeGetFunction(params, "onCancelled");
        final Function jsOnFailure = RhinoUtils.SafeGetFunction(params, "onFailure");

        if (TextUtils.isEmpty(accountType)) {
            throw new IllegalArgumentException(lFunctionName + "(): Empty account type parameter");
        }

        // Callbacks are only mandatory when the caller does not wait; a blocking caller gets the
        // Bundle directly, though any callbacks it passes are still scheduled.
        if(!blockUntilResult) {
            if (jsOnSuccess == null) {
                throw new IllegalArgumentException(lFunctionName + "(): Empty onSuccess callback");
            }

            if (jsOnCancelled == null) {
                throw new IllegalArgumentException(lFunctionName + "(): Empty onCancelled callback");
            }

            if (jsOnFailure == null) {
                throw new IllegalArgumentException(lFunctionName + "(): Empty onFailure callback");
            }
        }

        // accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler
        FragmentActivity lastEditView = getApp().getLastEditView();

        // With a null handler, AccountManager runs this callback on the main thread;
        // invokeCallbacks moves the script work onto the account-manager executor instead.
        final AccountManagerFuture<Bundle> accountFuture =
                accountManager
                    .addAccount(accountType, authTokenType, requiredFeatures,
                                options, lastEditView,
                                new AccountManagerCallback<Bundle>() {

                                    @Override
                                    public void run(AccountManagerFuture<Bundle> future) {
                                        invokeCallbacks(future, jsOnSuccess, jsOnCancelled, jsOnFailure, "addAccount", FunctionParams);
                                    }
                                },
                                null);

        if (blockUntilResult == false) {
            return null;
        }

        // getResult blocks the calling thread until the authenticator finishes and rethrows its
        // failures as the declared checked exceptions. A null result becomes an empty Bundle, so
        // the wrapper always holds one.
        Bundle result = accountFuture.getResult();

        if (result == null) {
            result = new Bundle();
        }

        return new ScriptBundleWrapper(result);
    }

    /**
     * Expects exactly two arguments: a ScriptAccount and a key, which is converted to a string. It
     * returns AccountManager's stored value for that key, which is null when none is set.
     */
    @ScriptAllowed
    public String getUserData(Object... FunctionParams) {
        final String lFunctionName = "GetUserData";

        Utils.CheckNullParameters(lFunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(lFunctionName, FunctionParams, 2);

        ScriptAccount scriptAccount = (ScriptAccount)FunctionParams[0];
        String key = StringUtils.SafeToString(FunctionParams[1]);

        Account wrappedAccount = scriptAccount.getWrappedAccount();

        return accountManager.getUserData(wrappedAccount, key);
    }

    /**
     * Accepts one object with a required ScriptAccount "account" and a non-empty "authTokenType".
     * "foreground" (default false) picks the activity-backed request, and "notifyAuthFailure"
     * (default true) applies only to the background request. Blocking and callback rules match
     * addAccount.
     */
    @ScriptAllowed
    public Object getAuthToken(Object... FunctionParams) throws AuthenticatorException,
            OperationCanceledException, IOException, JSONException {
        final String lFunctionName = "GetAuthToken";

        // The whole method is refused below API level 14, before its arguments are examined.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new UnsupportedOperationException();
        }

        Utils.CheckNullParameters(lFunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(lFunctionName, FunctionParams, 1);

        NativeObject params = (NativeObject)FunctionParams[0];

        boolean blockUntilResult = RhinoUtils.SafeGetBoolean(params, "blockUntilResult", false);
        ScriptAccount scriptAccount = (ScriptAccount)RhinoUtils.SafeGetObject(params, "account", null);
        String authTokenType = RhinoUtils.SafeGetString(params, "authTokenType", null);
        boolean foreground = RhinoUtils.SafeGetBoolean(params, "foreground", false);
        boolean notifyAuthFailure = RhinoUtils.SafeGetBoolean(params, "notifyAuthFailure", true);
        Bundle options = toBundle(params, "options", null);
        final Function jsOnSuccess = RhinoUtils.SafeGetFunction(params, "onSuccess", null);
        final Function jsOnCancelled = RhinoUtils.SafeGetFunction(params, "onCancelled");
        final Function jsOnFailure = RhinoUtils.SafeGetFunction(params, "onFailure", null);

        if (scriptAccount == null) {
            throw new IllegalArgumentException(lFunctionName + "(): Empty account parameter");
        }

        if (TextUtils.isEmpty(authTokenType)) {
            throw new IllegalArgumentException(lFunctionName + "(): Empty auth token type parameter");
        }

        if(!blockUntilResult) {
            if (jsOnSuccess == null) {
                throw new IllegalArgumentException(lFunctionName + "(): Empty onSuccess callback");
            }

            if (jsOnCancelled == null) {
                throw new IllegalArgumentException(lFunctionName + "(): Empty onCancelled callback");
            }

            if (jsOnFailure == null) {
                throw new IllegalArgumentException(lFunctionName + "(): Empty onFailure callback");
            }
        }

        // A ScriptAccount that wraps no Account is rejected here, so AccountManager is never
        // called with a null account.
        Account wrappedAccount = scriptAccount.getWrappedAccount();

        if (wrappedAccount == null) {
            throw new IllegalArgumentException(lFunctionName + "(): Wrapped account must not be empty");
        }

        AccountManagerFuture<Bundle> future = getAuthTokenInternal(wrappedAccount, authTokenType,
                options, notifyAuthFailure, foreground,
                jsOnSuccess, jsOnCancelled, jsOnFailure, FunctionParams);

        // In callback mode the future is dropped and results flow only through invokeCallbacks. In
        // blocking mode getResult waits and may rethrow the authenticator's failure.
        if (blockUntilResult == false) {
            return null;
        }

        Bundle result = future.getResult();

        if (result == null) {
            result = new Bundle();
        }

        return new ScriptBundleWrapper(result);
    }

    /**
     * Returns one ScriptAuthenticatorDescription for each authenticator registered on the device.
     */
    @ScriptAllowed
    public NativeArray getAuthenticatorTypes() {
        ScriptAuthenticatorDescription[] arr = doInternalGetAuthenticatorTypes();
        return new NativeArray(arr);
    }

    /**
     * VBScript variant of getAccounts: the same ScriptAccount objects stored in a one-dimensional
     * XoneVBSVariable named "GetAccounts.result".
     */
    private XoneVBSVariable getAccountsVbs() {
        ScriptAccount[] arr = doInternalGetAccounts();
        return toXOneVBScriptArray("GetAccounts", arr);
    }

    /**
     * Forwards the Invoke parameters unchanged, so the same argument checks apply as for the
     * JavaScript call.
     */
    private XoneVBSVariable getAccountsByTypeVbs(Object... FunctionParams) {
        ScriptAccount[] arr = doInternalGetAccountsByType(FunctionParams);
        return toXOneVBScriptArray("GetAccountsByType", arr);
    }

    private XoneVBSVariable getAuthenticatorTypesVbs() {
        Object[] arr = doInternalGetAuthenticatorTypes();
        return toXOneVBScriptArray("GetAuthenticatorTypes", arr);
    }

    /**
     * Shared by the JavaScript and VBScript paths. A null array from AccountManager becomes an
     * empty one, so callers never see null.
     */
    private ScriptAccount[] doInternalGetAccounts() {
        Account arr[] = accountManager.getAccounts();

        if (arr == null) {
            return new ScriptAccount[0];
        }

        ScriptAccount[] accounts = new ScriptAccount[arr.length];

        for (int i = 0; i < arr.length; i++) {
            accounts[i] = new ScriptAccount(arr[i], scriptRuntime);
        }
        return accounts;
    }

    /**
     * Requires exactly one argument whose string form is not empty, then wraps each matching
     * account. For example, "com.google" with two such accounts yields a two-element array.
     */
    private ScriptAccount[] doInternalGetAccountsByType(Object... FunctionParams) {
        final String lFunctionName = "GetAccountsByType";

        Utils.CheckNullParameters(lFunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(lFunctionName, FunctionParams, 1);

        String accountType = StringUtils.SafeToString(FunctionParams[0]);

        if (TextUtils.isEmpty(accountType)) {
            throw new IllegalArgumentException(lFunctionName + "(): Empty account type parameter");
        }

        Account arr[] = accountManager.getAccountsByType(accountType);

        if (arr == null) {
            return new ScriptAccount[0];
        }

        ScriptAccount[] accounts = new ScriptAccount[arr.length];

        for (int i = 0; i < arr.length; i++) {
            accounts[i] = new ScriptAccount(arr[i], scriptRuntime);
        }

        return accounts;
    }

    /**
     * Wraps each authenticator description with the script runtime. A null result maps to an empty
     * array, as for accounts.
     */
    private ScriptAuthenticatorDescription[] doInternalGetAuthenticatorTypes() {
        AuthenticatorDescription arr[] = accountManager.getAuthenticatorTypes();

        if (arr == null) {
            return new ScriptAuthenticatorDescription[0];
        }

        ScriptAuthenticatorDescription[] myArr = new ScriptAuthenticatorDescription[arr.length];

        for (int i = 0; i < arr.length; i++) {
            myArr[i] = new ScriptAuthenticatorDescription(arr[i], scriptRuntime);
        }

        return myArr;
    }

    /**
     * The foreground branch passes the last edit view, so the authenticator may show its own
     * prompt and the call fails fast when no activity exists. The background branch uses the
     * notifyAuthFailure overload instead. Both route completion through invokeCallbacks under the
     * name "getAuthToken", together with the original script arguments.
     */
    private AccountManagerFuture<Bundle> getAuthTokenInternal(Account account, String authTokenType,
            Bundle options, boolean notifyAuthFailure,
            boolean foreground,
            final Function jsOnSuccess, final Function jsOnCancelled, final Function jsOnFailure,
            final Object[] FunctionParams) {
        if(foreground) {
            FragmentActivity activity = this.getApp().getLastEditView();

            if (activity == null) {
                throw new IllegalArgumentException("Foreground getAuthToken() method was requested but cannot find last activity");
            }

            return accountManager.getAuthToken(account, authTokenType, options, activity,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            invokeCallbacks(future, jsOnSuccess, jsOnCancelled, jsOnFailure, "getAuthToken", FunctionParams);
                        }
                    },
                    null);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                throw new UnsupportedOperationException("Not available on API levels below 14 (Ice Cream Sandwich)");
            }

            return accountManager.getAuthToken(account, authTokenType, options, notifyAuthFailure,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            invokeCallbacks(future, jsOnSuccess, jsOnCancelled, jsOnFailure, "getAuthToken", FunctionParams);
                        }
                    },
                    null);
        }
    }

    /**
     * A missing property and a value that serializes to empty JSON both yield an empty Bundle
     * rather than null. Otherwise the object is round-tripped through JSON text and handed to
     * BundleUtils for conversion.
     */
    private static Bundle toBundle(NativeObject jsObject, String jsPropertyName,
            NativeObject defaultValue) throws JSONException {
        NativeObject optionsObj = RhinoUtils.SafeGetNativeObject(jsObject, jsPropertyName, defaultValue);

        if (optionsObj == null) {
            return new Bundle();
        }

        String optionsJson = RhinoUtils.toJson(optionsObj);

        if (TextUtils.isEmpty(optionsJson)) {
            return new Bundle();
        }

        JSONObject json = new JSONObject(optionsJson);
        Bundle bundle = BundleUtils.toBundle(json);

        return bundle;
    }

    /**
     * Depends on the application object implementing IXoneAndroidApp; a different application
     * class makes this cast throw.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp)this.context.getApplicationContext();
    }

    /**
     * A null input array yields null. Otherwise the variable has one dimension of length
     * arr.length; for three items it is created with {3}, and the same index array is then reused
     * as {0}, {1} and {2} to address each element.
     */
    private static XoneVBSVariable toXOneVBScriptArray(String variableName, Object[] arr) {
        XoneVBSVariable result;

        if (arr == null) {
            return null;
        }

        int[] indices = new int[] { arr.length };

        result = new XoneVBSVariable(variableName + ".result", indices, null);

        for (int i = 0; i < arr.length; i++) {
            // A failure assigning one element is printed and that slot is left unassigned, while
            // the remaining elements are still filled.
            try {
                indices[0] = i;
                result.GetEvaluator(indices).AssignValue(arr[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Packs the future, all three callbacks, the operation name and the original script arguments
     * into an AccountManagerCallable. That callable decides which callback fires and runs it on
     * the account-manager executor.
     */
    private void invokeCallbacks(AccountManagerFuture<Bundle> future, final Function jsOnSuccess,
            final Function jsOnCancelled, final Function jsOnFailure, String methodName,
            final Object[] FunctionParams) {
        AccountManagerCallable callable = new AccountManagerCallable(this.context, this, future,
                jsOnSuccess, jsOnCancelled, jsOnFailure, methodName, FunctionParams);
        XOneExecutor.getAccountManagerExecutor().submit(callable);
    }

    /**
     * Used by chooseAccount for its plain callbacks, which have no future to inspect. It shares
     * the account-manager executor with invokeCallbacks.
     */
    private void invokeCallback(Function jsCallback, Object... FunctionParams) {
        SimpleCallbackCallable callable = new SimpleCallbackCallable(this.context, jsCallback, FunctionParams);
        XOneExecutor.getAccountManagerExecutor().submit(callable);
    }

    /**
     * Runs one script function with fixed arguments when submitted to an executor. Any exception
     * is sent to the visible activity's error handler rather than out of call(), and call() always
     * returns null.
     */
    public static class SimpleCallbackCallable implements Callable<Void> {
        private final Context context;
        private final Function jsCallback;
        private final Object[] parameters;

        public SimpleCallbackCallable(Context context, Function jsCallback, Object[] parameters) {
            // Holding the application context is what lets getLastEditView test it against
            // IXoneAndroidApp.
            this.context = context.getApplicationContext();
            this.jsCallback = jsCallback;
            this.parameters = parameters;
        }

        @Override
        public Void call() {
            try {
                XOneJavascript.run(this.jsCallback, this.parameters);
            } catch (Exception ex) {
                handleError(ex);
            }
            return null;
        }

        /**
         * Returns null when the application is not an IXoneAndroidApp or when its last edit view
         * does not implement IXoneActivity.
         */
        private IXoneActivity getLastEditView() {
            Context context = this.context;

            if (context instanceof IXoneAndroidApp) {
                IXoneAndroidApp app = (IXoneAndroidApp)context;
                FragmentActivity activity = app.getLastEditView();

                if (activity instanceof IXoneActivity) {
                    return (IXoneActivity)activity;
                }
            }
            return null;
        }

        /**
         * Without a suitable activity the error is only printed to the stack trace, and the script
         * gets no notice of it.
         */
        private void handleError(Exception ex) {
            IXoneActivity activity = getLastEditView();

            if (activity != null) {
                activity.handleError(ex);
            } else {
                ex.printStackTrace();
            }
        }

    }
}
