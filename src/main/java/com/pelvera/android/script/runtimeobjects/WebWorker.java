/*
 * Lets script create background jobs. Calling this function from script returns a new WebWorker
 * that holds a JavaScript callback and the name of an executor. start() then submits the callback
 * to that executor and returns a wrapped Future. Executors live in a static map keyed by name and
 * are shared by every worker, and each name keeps the pool size it was created with.
 * Script-visible methods are found through the ScriptAllowed annotation and attached to each
 * instance as functions that call them by reflection. While a callback runs, the global "self" is
 * swapped for the worker's object and restored afterwards.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class WebWorker extends BaseFunction implements IRuntimeObject {
    private static final String DEFAULT_EXECUTOR_NAME = "default";
    private static final String TAG = "WebWorker";

    /**
     * Computed once when the class loads; each constructor call walks this list to expose the
     * methods to script.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(WebWorker.class, ScriptAllowed.class);

    private static final ConcurrentHashMap<String, ExecutorService> mapExecutors = new ConcurrentHashMap<String, ExecutorService>();

    private Function jsCallback;
    /**
     * Starts as the default name, so start() works without setExecutor(). In that case the
     * executor is created on demand as a single thread.
     */
    private String sExecutor = DEFAULT_EXECUTOR_NAME;
    private IXoneObject selfObject;

    public WebWorker() {
        addJavascriptFunctions();
    }

    // region IRuntimeObject
    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args)
            throws XoneScriptException {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Object Invoke(String name, int action, Object[] args)
            throws Exception {
        // Script can reach this object only through its JavaScript function interface.
        throw new UnsupportedOperationException("This object is not available on VBScript");
    }
    // endregion

    // region Static members
    private static <T> T invokeJsMethod(Object self, Method method, Object[] args) {
        try {
            // An empty array becomes null, so a non-varargs method such as start() is invoked with
            // no arguments instead of an empty array.
            if ((args != null) && (args.length <= 0)) args = null;
            return unsafeInvoke(self, method, args);
        } catch (Throwable exc) {
            // Every failure is wrapped so that Rhino raises it as a script error.
            throw new WrappedException(exc);
        }
    }

    private static <T> T unsafeInvoke(Object self, Method method, Object... args) throws Throwable {
        try {
            if (method.isVarArgs()) {
                // The whole argument array becomes the single varargs parameter. For example, a
                // script call setExecutor("io", 4) becomes method.invoke(self, {{"io", 4}}), and
                // the method receives an args array of length 2.
                args = new Object[]{args};
                return (T) method.invoke(self, args);
            } else if (args == null) {
                return (T) method.invoke(self);
            } else {
                return (T) method.invoke(self, args);
            }
        } catch (IllegalAccessException exc) {
            throw new RuntimeException(exc);
        } catch (InvocationTargetException exc) {
            // Unwrap the thrown exception
            Throwable thr = exc.getCause();
            // Rethrowing the cause lets the script see the method's own exception rather than the
            // reflection wrapper.
            if (thr != null) throw thr;
            throw exc;
        }
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) return;
        for (final Method method : lstScriptAllowedMethods) {
            // Each property is a function bound to this instance through WebWorker.this, so the
            // script's thisObj is ignored.
            ScriptableObject.putProperty(this, method.getName(), //
                    new BaseFunction() {
                        // region Function
                        @Override
                        public Object call(Context cx, Scriptable scope,
                                           Scriptable thisObj, Object[] args) {
                            return invokeJsMethod(
                                    WebWorker.this, method, args);
                        }
                        // endregion
                    });
        }
    }
    // endregion

    // region Function
    // region Callable
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the function builds a fresh worker instead of changing this one, so the object
        // seen by script acts as a factory. With no arguments, the worker has no callback, and
        // start() rejects it until setCallback() is called.
        WebWorker runnable = new WebWorker();
        if ((args != null) && (args.length > 0)) {
            if (args[0] == null) throw new IllegalArgumentException(TAG + "(): Empty argument");
            else {
                Function myCallback = null;
                String sExecutor = DEFAULT_EXECUTOR_NAME;
                if (args[0] instanceof Function) {
                    myCallback = (Function) args[0];
                } else if (args[0] instanceof NativeObject) {
                    NativeObject oArg = (NativeObject) args[0];
                    // If the "callback" key is missing, the default null reaches setCallback(),
                    // which rejects it.
                    myCallback = RhinoUtils.SafeGetFunction(oArg, "callback", null);
                    sExecutor = RhinoUtils.SafeGetString(oArg, "executor", DEFAULT_EXECUTOR_NAME);
                } else
                    throw new IllegalArgumentException(TAG + "(): Invalid argument of type " + args[0].getClass().getSimpleName());

                runnable.setCallback(myCallback);
                // With one argument, this creates a single-thread executor for the name if none
                // exists. It throws if an executor already registered under that name reports a
                // pool size other than 1.
                runnable.setExecutor(sExecutor);
            }
        }
        return runnable;
    }
    // endregion
    // endregion

    // region Methods
    @ScriptAllowed
    public WebWorker setCallback(Object... args) {
        final String sMethodName = "SetCallback";
        Utils.CheckNullParameters(sMethodName, args);
        Utils.CheckIncorrectParamCount(sMethodName, args, 1);

        // A value that is not a Function fails here with a ClassCastException.
        jsCallback = (Function) args[0];
        if (jsCallback == null) throw new IllegalArgumentException(sMethodName + "(): Empty callback argument");

        return this;
    }

    @ScriptAllowed
    public WebWorker setExecutor(Object... args) {
        final String sMethodName = "SetExecutor";
        Utils.CheckNullParameters(sMethodName, args);
        Utils.CheckIncorrectParamRange(sMethodName, args, 1, 2);
        // The name is stored before it is validated, so a failed call leaves it empty. start()
        // checks for that state.
        sExecutor = StringUtils.SafeToString(args[0], null);
        if (TextUtils.isEmpty(sExecutor))
            throw new IllegalArgumentException(sMethodName + "(): Empty executor argument");

        int nPoolSize = 1;
        if (args.length > 1) {
            // A value that cannot be converted falls back to the pool size of 1 given here.
            nPoolSize = NumberUtils.SafeToInt(args[1], nPoolSize);
        }

        ExecutorService service = mapExecutors.get(sExecutor);
        if (service == null) {
            ExecutorService executor = nPoolSize == 1 ?
                    Executors.newSingleThreadExecutor() :
                    Executors.newFixedThreadPool(nPoolSize);
            // If another thread registered the same name first, the executor built here is shut
            // down and that thread's executor is used. The size check is skipped in that case.
            if (mapExecutors.putIfAbsent(sExecutor, executor) != null)
                executor.shutdown();
        } else {
            // For example, if setExecutor("io", 4) first created a fixed pool with core size 4, a
            // later setExecutor("io") compares 4 with 1 and throws.
            if (getPoolSize(service) != nPoolSize)
                throw new IllegalStateException(sMethodName + "(): Cannot change thread pool size after instantiation");
        }
        return this;
    }

    @ScriptAllowed
    public WebWorker setSelfObject(Object... args) {
        final String sMethodName = "SetSelfObject";
        Utils.CheckNullParameters(sMethodName, args);
        Utils.CheckIncorrectParamCount(sMethodName, args, 1);
        Object arg = args[0];
        if (!(arg instanceof IXoneObject))
            throw new IllegalArgumentException(sMethodName + "(): Argument must be a DataObject instance");
        selfObject = (IXoneObject) arg;
        return this;
    }

    @ScriptAllowed
    public FutureScriptWrapper<?> start() {
        final String sMethodName = "Start";

        if (jsCallback == null)
            throw new IllegalStateException(sMethodName + "(): You must call setCallback() first");
        // This is reached when an earlier setExecutor() call stored an empty name and then threw.
        if (TextUtils.isEmpty(sExecutor))
            throw new IllegalStateException(sMethodName + "(): You must call setExecutor() first");

        ExecutorService executor = mapExecutors.get(sExecutor);
        if (executor == null) { //Default
            // This applies the same create-then-putIfAbsent race handling as setExecutor(), always
            // with a single thread.
            ExecutorService created = Executors.newSingleThreadExecutor();
            executor = mapExecutors.putIfAbsent(sExecutor, created);
            if (executor == null) executor = created;
            else created.shutdown();
        }

        // The global self is read here, on the calling thread, so the callback runs with the self
        // that was current when start() was called. The value can still be null.
        if (selfObject == null)
            selfObject = getSelfObject();

        Future<?> future = executor.submit(new CallableWrapper(jsCallback, selfObject));

        return new FutureScriptWrapper<>(future);
    }
    // endregion

    // region Private members
    private static int getPoolSize(ExecutorService executor) {
        // Fixed pools report their core size. Any executor that is not a ThreadPoolExecutor counts
        // as 1.
        return (executor instanceof ThreadPoolExecutor) ?
                ((ThreadPoolExecutor) executor).getCorePoolSize() : 1;
    }

    private IXoneObject getSelfObject() {
        ScriptableObject scope = XOneJavascript.getGlobalScope();
        Object oSelf = scope.get("self");
        // A self that is missing or is not an IXoneObject yields null.
        return (oSelf instanceof IXoneObject) ? (IXoneObject) oSelf : null;
    }
    // endregion

    // region CallableWrapper
    private static class CallableWrapper<T> implements Callable<T> {
        private final Function jsCallback;
        private final IXoneObject selfObject;

        public CallableWrapper(final Function jsCallback, IXoneObject selfObject) {
            this.jsCallback = jsCallback;
            this.selfObject = selfObject;
        }

        @Override
        public T call() {
            // The callback is run with no arguments, and its result becomes the Future's value.
            return invokeCallback(jsCallback);
        }

        private T invokeCallback(final Function callback, Object... args) {
            ScriptableObject globalScope = XOneJavascript.getGlobalScope();
            // Without a global scope there is no self to swap, so the callback runs as is.
            if (globalScope == null)
                return XOneJavascript.run(callback, args);
            // Save self object and set ours instead
            Object oSelfSave = ScriptableObject.getProperty(globalScope, "self");
            // The global scope is shared, so other code reading "self" during the run sees this
            // object. The finally block restores the previous value even if the callback throws.
            ScriptableObject.putProperty(globalScope, "self", selfObject);
            try {
                return XOneJavascript.run(callback, args);
            } finally {
                ScriptableObject.putProperty(globalScope, "self", oSelfSave);
            }
        }
    }
    // endregion
}
