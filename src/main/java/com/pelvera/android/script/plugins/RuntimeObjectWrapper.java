/*
 * Exposes a plugin object to scripts in two ways: as a Rhino function object with one property per
 * allowed method, and as an IRuntimeObject whose Invoke finds those same methods by name, ignoring
 * case. The constructor fetches the method list for the ScriptAllowed annotation once. It then
 * builds a lower-cased type-info table from that list and registers the JavaScript functions, so
 * all three lookups see the same set of methods. Calling the wrapper itself as a function returns
 * another wrapper around the same instance.
 */
package com.pelvera.android.script.plugins;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

public class RuntimeObjectWrapper extends BaseFunction implements IRuntimeObject {
    private final Context context;
    private final IXoneApp appData;
    private final Class<?> clazz;
    private final Object object;
    /**
     * The only methods scripts can reach. When two names differ only in case, list order decides
     * which one Invoke calls, because it returns on the first match.
     */
    private final ArrayList<Method> lstScriptAllowedMethods;
    /**
     * Keys are lower-cased with Locale.US. A later method whose name equals an earlier one
     * ignoring case replaces the earlier entry.
     */
    private final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;

    @Override
    public Object call(org.mozilla.javascript.Context cx,
                       Scriptable scope,
                       Scriptable thisObj,
                       Object[] args) {
        // Arguments are ignored. The new wrapper shares the same plugin object, so its state
        // carries over and no new plugin instance is built.
        return new RuntimeObjectWrapper(context, appData, object);
    }

    public RuntimeObjectWrapper(final Context context,
                                final IXoneApp appData,
                                final Object object) {

        if (object == null)
            throw new NullPointerException("Error while wrapping plugin object, object is null");

        // Only the application context is kept. A null context fails here with a
        // NullPointerException.
        this.context = context.getApplicationContext();
        this.appData = appData;
        this.clazz = object.getClass();
        this.object = object;
        // The method list must be assigned before the two calls below, because both of them read
        // it.
        this.lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(clazz, ScriptAllowed.class);
        this.lstTypeInfoList = createTypeInfoData();
        addJavascriptFunctions();
    }

    private Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

        for (final Method method : lstScriptAllowedMethods) {
            if (method == null)
                continue;
            final XoneVBSTypeInfoHolder info = new XoneVBSTypeInfoHolder(method.getName(), RuntimeTypeInfoType.RTTI_FUNCTION);
            lstTypeInfoList.put(info.getName().toLowerCase(Locale.US), info);
        }

        return lstTypeInfoList;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods) {
            // The function is stored under the exact method name, so JavaScript lookups are
            // case-sensitive, unlike Invoke and GetTypeInfo. The function captures this Method,
            // ignores thisObj and always targets the wrapped object.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx,
                                   Scriptable scope,
                                   Scriptable thisObj,
                                   Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(RuntimeObjectWrapper.this.object, method, args);
                }
            });
        }
    }

    @Override
    public String getName() {
        return clazz.getSimpleName();
    }

    @Override
    public Object GetPropertyManager(String sFunctionName, Object[] arguments) throws XoneScriptException {
        return null;
    }

    @Override
    public Object Invoke(String sFunctionName, int lCallType, Object[] arguments) throws Exception {
        if (TextUtils.isEmpty(sFunctionName))
            throw new IllegalArgumentException("Empty function name argument");

        // Any nonzero call type is rejected before the name is looked up.
        if (lCallType != 0)
            throw new UnsupportedOperationException("Only method invocations is supported on this object");

        // Example: Invoke("DoScan", 0, args) matches a method named doScan or DOSCAN, and the
        // first match in list order is invoked.
        String sLowerName = sFunctionName.toLowerCase(Locale.US);

        for (Method method : lstScriptAllowedMethods) {
            if (method == null)
                continue;

            // The whole argument array is passed as a single parameter
            if (method.getName().toLowerCase(Locale.US).compareTo(sLowerName) == 0)
                return method.invoke(object, new Object[]{arguments});
        }

        // Reached when no allowed method matches, including when the list is empty.
        throw new UnsupportedOperationException("Method " + sFunctionName + " not implemented on " + clazz.getName());
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {
        // A null name throws a NullPointerException. An unknown name yields null.
        String sKey = sName.toLowerCase(Locale.US);
        return lstTypeInfoList.containsKey(sKey) ? lstTypeInfoList.get(sKey) : null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
