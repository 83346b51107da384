/*
 * Exposes an Android Bundle to scripts, both as a Rhino function object and through the
 * IRuntimeObject property interface. Rhino property writes go through put, which picks a typed
 * Bundle setter from the runtime type of the value. Reads go through get, which prefers Bundle
 * keys over ordinary members. Invoke reaches the same storage by name without regard to case,
 * while GetTypeInfo answers from a table of lowercased key names built once in the constructor.
 * TypeConverter turns script arrays into the Java arrays the Bundle setters need.
 */
package com.pelvera.android.javascript;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.JsonUtils;
import xone.utils.StringUtils;

public class ScriptBundleWrapper extends BaseFunction implements IRuntimeObject {
    private static final String NAME = ScriptBundleWrapper.class.getSimpleName();
    private final Bundle bundle;
    /**
     * Maps lowercased key name to property type info. It is filled only by initFromConstructor, so
     * GetTypeInfo returns null for keys added later by put or Invoke.
     */
    private final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<>();

    public ScriptBundleWrapper(Bundle bundle) {
        // A null Bundle is replaced by an empty one, so the field always refers to a Bundle.
        if (bundle == null) {
            this.bundle = new Bundle();
        } else {
            this.bundle = bundle;
        }
        initFromConstructor();
    }

    public ScriptBundleWrapper(ScriptBundleWrapper wrapper) {
        if (wrapper == null || wrapper.getBundle() == null) {
            this.bundle = new Bundle();
        } else {
            // The source wrapper's Bundle object itself is used, not a copy, so writes through
            // either wrapper show up in both.
            this.bundle = wrapper.getBundle();
        }
        initFromConstructor();
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Script-side construction wraps a Bundle or wrapper argument, sharing its Bundle. No
        // argument, or an argument of any other type, yields a wrapper over a new empty Bundle.
        if (args != null && args.length > 0) {
            if (args[0] instanceof Bundle) {
                return new ScriptBundleWrapper((Bundle) args[0]);
            } else if (args[0] instanceof ScriptBundleWrapper) {
                return new ScriptBundleWrapper((ScriptBundleWrapper) args[0]);
            }
        }
        return new ScriptBundleWrapper((Bundle) null);
    }

    @Override
    public String getClassName() {
        return NAME;
    }

    @Override
    public Object getDefaultValue(Class hint) {
        return this.toString();
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // String is tested before CharSequence so plain strings land in putString, and only other
        // CharSequence implementations reach putCharSequence.
        if (value instanceof String) {
            bundle.putString(name, (String) value);
        } else if (value instanceof CharSequence) {
            bundle.putCharSequence(name, (CharSequence) value);
        } else if (value instanceof Double) {
            bundle.putDouble(name, (Double) value);
        } else if (value instanceof Float) {
            bundle.putFloat(name, (Float) value);
        } else if (value instanceof Integer) {
            bundle.putInt(name, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(name, (Long) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(name, (Boolean) value);
        } else if (value instanceof Bundle) {
            bundle.putBundle(name, (Bundle) value);
        } else if (value instanceof ScriptBundleWrapper) {
            // A wrapper is stored as its underlying Bundle, so reading the key back returns a
            // Bundle, not the wrapper.
            bundle.putBundle(name, ((ScriptBundleWrapper) value).getBundle());
        } else if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            // The first non-null element decides the Java array type for the whole array. For
            // example, [null, 2.5, 1] finds 2.5, a Double, and is stored through
            // toJavaDoubleArray.
            if (array.size() > 0) {
                Object firstNonNull = null;
                for (int i = 0; i < array.size(); i++) {
                    firstNonNull = array.get(i);
                    if (firstNonNull != null) {
                        break;
                    }
                }
                if (firstNonNull instanceof CharSequence) {
                    bundle.putStringArray(name, TypeConverter.toJava(array, String[].class));
                } else if (firstNonNull instanceof Double) {
                    bundle.putDoubleArray(name, TypeConverter.toJavaDoubleArray(array));
                } else if (firstNonNull instanceof Float) {
                    bundle.putFloatArray(name, TypeConverter.toJavaFloatArray(array));
                } else if (firstNonNull instanceof Integer) {
                    bundle.putIntArray(name, TypeConverter.toJavaIntArray(array));
                } else if (firstNonNull instanceof Boolean) {
                    bundle.putBooleanArray(name, TypeConverter.toJavaBooleanArray(array));
                } else if (firstNonNull instanceof Bundle || firstNonNull instanceof ScriptBundleWrapper) {
                    bundle.putParcelableArray(name, TypeConverter.toJavaBundleArray(array));
                }
            } else {
                // An empty script array has no element to inspect, so it is stored as an empty
                // String array.
                bundle.putStringArray(name, new String[0]);
            }
        } else {
            if (bundle != null) {
                bundle.putSerializable(name, (Serializable) value);
            } else {
                super.put(name, start, value);
            }
        }
    }

    @Override
    public Object get(String name, Scriptable start) {
        // Bundle keys win over members, so a key named toString hides the function defined below.
        if (bundle != null && bundle.containsKey(name)) {
            return bundle.get(name);
        }
        if (!TextUtils.isEmpty(name) && name.equals("toString")) {
            // Each lookup builds a fresh function that, when called, returns the text of
            // JsonUtils.fromBundle applied to the Bundle's contents at that moment.
            return new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return JsonUtils.fromBundle(bundle).toString();
                }
            };
        }
        return super.get(name, start);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Object Invoke(String name, int invokeType, Object[] parameters) throws Exception {
        // Names are compared in lowercase under Locale.US so the match does not vary with the
        // device locale.
        String destination = name.toLowerCase(Locale.US);
        switch (invokeType) {
            // Property set
            case 1:
                Set<String> keys = bundle.keySet();
                Object value = parameters[0];
                String rightKey = null;
                // The loop does not stop at a match, so when keys differ only in case the last one
                // visited in keySet order wins. For example, setting UserId when the Bundle holds
                // userid writes to userid instead of adding a second key.
                for (String key : keys) {
                    if (key.toLowerCase(Locale.US).compareTo(destination) == 0) rightKey = key;
                }
                // With no case-insensitive match the name is used exactly as passed.
                if (TextUtils.isEmpty(rightKey)) rightKey = name;
                // Only String and Integer values are written by this branch; values of other types
                // leave the Bundle unchanged.
                if (value instanceof String) {
                    bundle.putString(rightKey, (String) parameters[0]);
                } else if (value instanceof Integer) {
                    bundle.putInt(rightKey, (Integer) parameters[0]);
                }
                break;
            // Property get
            case 2:
                if (bundle == null) return null;
                keys = bundle.keySet();
                // Returns the value of the first key in keySet order that matches without regard
                // to case, or null when none does.
                for (String k : keys) {
                    if (k.toLowerCase(Locale.US).compareTo(destination) == 0 && bundle.containsKey(k)) {
                        return bundle.get(k);
                    }
                }
                return null;
            default:
                throw new UnsupportedOperationException(name + "(): Unsupported invoke type " + invokeType);
        }
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        // Lowercasing the lookup matches the lowercased keys stored by initFromConstructor, so Foo
        // and foo give the same entry.
        name = name.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(name)) return lstTypeInfoList.get(name);
        return null;
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] parameters) throws XoneScriptException {
        // Builds a new property manager per call, bound to this object and to the member's type
        // info, which is null for names not present at construction.
        XoneVBSPropertyManager propManager = new XoneVBSPropertyManager(memberName, this, null, GetTypeInfo(memberName));
        propManager.setParameters(parameters);
        return propManager;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    private void initFromConstructor() {
        // Registers each key present at construction as a property under its lowercased name, so
        // two keys differing only in case share one entry.
        for (String name : bundle.keySet()) {
            XoneVBSTypeInfoHolder holder = new XoneVBSTypeInfoHolder(name.toLowerCase(Locale.US), RuntimeTypeInfoType.RTTI_PROPERTY);
            lstTypeInfoList.put(holder.getName(), holder);
        }
    }

    public Bundle getBundle() {
        return bundle;
    }

    @ScriptAllowed
    public ScriptBundleWrapper putArrayList(Object... params) {
        final String METHOD_NAME = "PutArrayList";
        // The argument list is checked against a count of two: a key and a value.
        Utils.CheckIncorrectParamCount(METHOD_NAME, params, 2);
        String key = StringUtils.SafeToString(params[0], null);
        Object value = params[1];
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Key cannot be null");
        }
        // Every element is turned into a string with StringUtils.SafeToString before the list is
        // stored, so [1, 2] becomes a String ArrayList. The wrapper is returned so calls can be
        // chained.
        if (value instanceof NativeArray) {
            ArrayList<String> al = new ArrayList<>();
            for (Object item : TypeConverter.toJavaArrayList((NativeArray)value)) {
                al.add(StringUtils.SafeToString(item, null));
            }
            bundle.putStringArrayList(key, al);
            return this;
        }
        // The array case is tested first. Only after it fails does a null value get its own
        // message, and any other type is reported by its class name.
        if (value == null) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Value cannot be null");
        }
        throw new IllegalArgumentException(METHOD_NAME + "(): Unknown value of type " + value.getClass().getSimpleName());
    }
}
