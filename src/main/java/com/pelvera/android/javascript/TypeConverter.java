/*
 * Converts values between Java and the Rhino script engine in both directions. The generic
 * toJavascript and toJava methods dispatch on the runtime type of their argument to the typed
 * overloads, and return any value they do not recognise unchanged. Dates become script Date
 * objects built in a new standard scope of the current Rhino Context, so those overloads need a
 * Context entered on the calling thread. The typed-array helpers turn script arrays into Java
 * primitive and Bundle arrays for ScriptBundleWrapper.put.
 */
package com.pelvera.android.javascript;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeTypedArrayView;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

public class TypeConverter {
    /**
     * Dispatch runs on the runtime type, so a byte[] passed here goes through
     * toJavascriptFromPrimitiveArray and becomes a NativeArray of boxed bytes. The NativeInt8Array
     * overload is chosen only when the argument's declared type is byte[].
     */
    public static <T> T  toJavascript(Object o) {
        if (o == null) return null;
        if (o instanceof Calendar) {
            return toJavascript((Calendar)o);
        } else if (o instanceof Date) {
           return toJavascript((Date)o);
        } else if (o instanceof List<?>) {
            return toJavascript((List)o);
        } else if (o.getClass().isArray()) {
            Class<?> compType = o.getClass().getComponentType();
            if (compType != null && compType.isPrimitive()) {
                return (T)toJavascriptFromPrimitiveArray(o);
            } else {
                return (T)(new NativeArray((Object[])o));
            }
        } else if (o instanceof JSONObject) {
            return (T)toJavascript((JSONObject)o);
        }
        return (T)o;
    }

    public static NativeInt8Array toJavascript(byte[] bytes) {
        if (bytes == null) return null;
        
        // The typed array is created at full length and then filled by index, so each signed byte
        // value from -128 to 127 is kept as is.
        NativeInt8Array nativeBuffer = new NativeInt8Array(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            ScriptableObject.putProperty(nativeBuffer, i, bytes[i]);
        }
        return nativeBuffer;
    }

    public static <T extends Scriptable> T toJavascript(Date date) {
        if (date == null) return null;

        // Context.getCurrentContext returns null on a thread with no entered Context, so this must
        // run inside one. A new standard scope is created on every call to reach the Date
        // constructor.
        ScriptableObject scope = Context.getCurrentContext().initStandardObjects();
        // The script Date is built from epoch milliseconds, so a getTime() of 1500 gives the
        // equivalent of new Date(1500).
        return (T) Context.getCurrentContext().newObject(scope, "Date", new Object[]{date.getTime()});
    }

    /**
     * Uses the same construction as the Date overload but starts from a raw millisecond count,
     * with no null case.
     */
    public static Scriptable toJavascriptDate(long date) {
        Context context = Context.getCurrentContext();
        ScriptableObject scope = context.initStandardObjects();
        return context.newObject(scope, "Date", new Object[]{date});
    }

    public static <T extends Scriptable> T toJavascript(Calendar calendar) {
        if (calendar == null) return null;

        ScriptableObject scope = Context.getCurrentContext().initStandardObjects();
        // Only the instant is carried over through getTimeInMillis; the Calendar's time zone is
        // not passed to the script Date.
        return (T) Context.getCurrentContext().newObject(scope, "Date", new Object[]{calendar.getTimeInMillis()});
    }

    public static <T extends Scriptable> T toJavascript(List<?> list) {
        if (list == null) return null;
        // The list is copied into a new Object array, so later changes to the list are not seen by
        // the NativeArray.
        Object[] objectArray = list.toArray(new Object[]{});
        return (T)new NativeArray(objectArray);
    }

    public static NativeObject toJavascript(JSONObject obj) {
        NativeObject nativeObject = new NativeObject();
        // Each value is converted depth-first: nested JSONObject and JSONArray values become
        // NativeObject and NativeArray, while strings, numbers and JSONObject.NULL are put
        // unchanged.
        Iterator<String> itKeys = obj.keys();
        while(itKeys.hasNext()) {
            try {
                String key = itKeys.next();
                Object temp = obj.get(key);
                if (temp instanceof JSONObject) {
                    temp = toJavascript((JSONObject)temp);
                } else if (temp instanceof JSONArray) {
                    temp = toJavascript((JSONArray)temp);
                }
                ScriptableObject.putProperty(nativeObject, key, temp);
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }
        return nativeObject;
    }

    public static NativeArray toJavascript(JSONArray array) {
        int length = array.length();
        // The index is always within range, so opt returns the stored element. Nested objects and
        // arrays are converted the same way as in the JSONObject overload.
        NativeArray nativeArray = new NativeArray(length);
        for (int i = 0; i < length; i++) {
            Object temp = array.opt(i);
            if (temp instanceof JSONObject) {
                temp = toJavascript((JSONObject) temp);
            } else if (temp instanceof JSONArray) {
                temp = toJavascript((JSONArray)temp);
            }
            ScriptableObject.putProperty(nativeArray, i, temp);
        }
        return nativeArray;
    }

    /**
     * All eight primitive component types have a branch, so the exception is reached only for a
     * value that is not a primitive array. Each element is boxed: int[]{1, 2} becomes a
     * NativeArray holding Integer 1 and Integer 2, and char[] gives Character elements.
     */
    private static NativeArray toJavascriptFromPrimitiveArray(Object primitive) {
        if (primitive instanceof byte[]) {
            byte[] arr = (byte[]) primitive;
            Object[] objects = new Object[arr.length];
            for (int i = 0; i < arr.length; i++) {
                objects[i] = arr[i];
            }
            return new NativeArray(objects);
        } else if (primitive instanceof int[]) {
            int[] arr = (int[]) primitive;
            Object[] objects = new Object[arr.length];
            for (int i = 0; i < arr.length; i++) {
                objects[i] = arr[i];
            }
            return new NativeArray(objects);
        } else if (primitive instanceof boolean[]) {
            boolean[] arr = (boolean[]) primitive;
            Object[] objects = new Object[arr.length];
            for (int i = 0; i < arr.length; i++) {
                objects[i] = arr[i];
            }
            return new NativeArray(objects);
        } else if (primitive instanceof long[]) {
            long[] arr = (long[]) primitive;
            Object[] objects = new Object[arr.length];
            for (int i = 0; i < arr.length; i++) {
                objects[i] = arr[i];
            }
            return new NativeArray(objects);
        } else if (primitive instanceof double[]) {
            double[] arr = (double[]) primitive;
            Object[] objects = new Object[arr.length];
            for (int i = 0; i < arr.length; i++) {
                objects[i] = arr[i];
            }
            return new NativeArray(objects);
        } else if (primitive instanceof float[]) {
            float[] arr = (float[]) primitive;
            Object[] objects = new Object[arr.length];
            for (int i = 0; i < arr.length; i++) {
                objects[i] = arr[i];
            }
			return new NativeArray(objects);
		} else if (primitive instanceof short[]) {
            short[] arr = (short[]) primitive;
            Object[] objects = new Object[arr.length];
            for (int i = 0; i < arr.length; i++) {
                objects[i] = arr[i];
            }
            return new NativeArray(objects);
        } else if (primitive instanceof char[]) {
            char[] arr = (char[]) primitive;
            Object[] objects = new Object[arr.length];
            for (int i = 0; i < arr.length; i++) {
                objects[i] = arr[i];
            }
            return new NativeArray(objects);
        } else {
            throw new IllegalArgumentException("Unsupported primitive type " + primitive.getClass().getName());
        }
    }

    public static NativeArray toJavascript(float[] floatArray) {
        return toJavascriptFromPrimitiveArray(floatArray);
    }

    public static <T> T toJava(Object o) {
        // The checks run in order. Wrapped Java objects are unwrapped, script objects whose class
        // name is Date become java.util.Date, NativeArray becomes Object[], and ConsString is
        // flattened to String. A NativeArray reports the class name Array, so the Date test does
        // not catch it.
        if (o instanceof NativeJavaObject) {
            return (T)toJava((NativeJavaObject)o);
        } else if (o instanceof Scriptable && "Date".equals(((Scriptable) o).getClassName())) {
            return (T)toJava((Scriptable)o);
        } else if (o instanceof NativeArray) {
            return (T)toJava((NativeArray) o);
        } else if (o instanceof ConsString) {
            return (T)toJava((ConsString)o);
        }
        return (T)o;
    }

    public static <T> T toJava(NativeJavaObject o) {
        return (T) o.unwrap();
    }

    public static Date toJava(Scriptable o) {
        return (Date) Context.jsToJava(o, Date.class);
    }

    public static Calendar toJavaCalendar(Scriptable o) {
        return (Calendar) Context.jsToJava(o, Calendar.class);
    }

    public static <T> T[] toJava(NativeArray array) {
        return (T[]) toJava(array, Object[].class);
    }

    public static <T> T[] toJava(NativeArray array, Class<T[]> cls) {
        // The element type comes from cls, for example String[].class, which
        // ScriptBundleWrapper.put uses for arrays whose first non-null element is text.
        return (T[]) Context.jsToJava(array, cls);
    }

    public static int[] toJavaIntArray(NativeArray array) {
        // The script array is first turned into Object[], and then each element is narrowed.
        // Numbers go through intValue, which truncates 3.9 to 3, and anything else is parsed from
        // its text, so "7" gives 7 and "abc" throws NumberFormatException.
        Object[] tempArray = (Object[]) Context.jsToJava(array, Object[].class);
        int[] result = new int[tempArray.length];
        for (int i = 0; i < tempArray.length; i++) {
            if (tempArray[i] instanceof Number) {
                result[i] = ((Number)tempArray[i]).intValue();
            } else {
                result[i] = Integer.parseInt(tempArray[i].toString());
            }
        }
        return result;
    }

    public static float[] toJavaFloatArray(NativeArray array) {
        // Uses the same two-step scheme as toJavaIntArray, with floatValue for Numbers and
        // Float.parseFloat for other elements, so a double such as 0.1 loses precision when
        // narrowed.
        Object[] tempArray = (Object[]) Context.jsToJava(array, Object[].class);
        float[] result = new float[tempArray.length];
        for (int i = 0; i < tempArray.length; i++) {
            if (tempArray[i] instanceof Number) {
                result[i] = ((Number)tempArray[i]).floatValue();
            } else {
                result[i] = Float.parseFloat(tempArray[i].toString());
            }
        }
        return result;
    }

    public static double[] toJavaDoubleArray(NativeArray array) {
        // Numbers keep their full double value, and other elements go through Double.parseDouble,
        // so "2.5" gives 2.5.
        Object[] tempArray = (Object[]) Context.jsToJava(array, Object[].class);
        double[] result = new double[tempArray.length];
        for (int i = 0; i < tempArray.length; i++) {
            if (tempArray[i] instanceof Number) {
                result[i] = ((Number)tempArray[i]).doubleValue();
            } else {
                result[i] = Double.parseDouble(tempArray[i].toString());
            }
        }
        return result;
    }

    public static boolean[] toJavaBooleanArray(NativeArray array) {
        Object[] tempArray = (Object[]) Context.jsToJava(array, Object[].class);
        boolean[] result = new boolean[tempArray.length];
        for (int i = 0; i < tempArray.length; i++) {
            // Non-Boolean elements go through Boolean.parseBoolean, which gives true only for the
            // text true in any letter case, so "yes" and 1 both become false.
            if (tempArray[i] instanceof Boolean) {
                result[i] = (Boolean) tempArray[i];
            } else {
                result[i] = Boolean.parseBoolean(tempArray[i].toString());
            }
        }
        return result;
    }

    public static Bundle[] toJavaBundleArray(NativeArray array) {
        Object[] tempArray = (Object[]) Context.jsToJava(array, Object[].class);
        Bundle[] result = new Bundle[tempArray.length];
        for (int i = 0; i < tempArray.length; i++) {
            // A wrapper contributes its underlying Bundle, and an element of any other type leaves
            // a null slot at that index.
            if (tempArray[i] instanceof Bundle) {
                result[i] = (Bundle)tempArray[i];
            } else if (tempArray[i] instanceof ScriptBundleWrapper) {
                result[i] = ((ScriptBundleWrapper)tempArray[i]).getBundle();
            }
        }
        return result;
    }
    
    public static String toJava(ConsString o) {
        // A ConsString is a lazily concatenated script string, and converting it to String.class
        // yields the flat Java string.
        return (String) Context.jsToJava(o, String.class);
    }

    /**
     * Each element is cast to Number, and byteValue keeps only the low 8 bits, so 200 becomes
     * -56.
     */
    public static byte[] toJava(NativeTypedArrayView<?> nativeArray) {
        if (nativeArray == null) return null;

        int size = nativeArray.size();
        byte[] buffer = new byte[size];
        for(int i = 0; i < size; i++) {
            buffer[i] = ((Number) nativeArray.get(Integer.valueOf(i))).byteValue();
        }
        return buffer;
    }

    public static Vector<Object> toJavaVector(NativeArray nativeArray) {
        // The Vector is presized to the array length and filled through NativeArray's List view in
        // index order.
        Vector<Object> result = new Vector<>(nativeArray.size());
        result.addAll(nativeArray);

        return result;
    }

    public static ArrayList<?> toJavaArrayList(NativeArray nativeArray) {
        // Works like toJavaVector but fills an ArrayList, which putArrayList in
        // ScriptBundleWrapper consumes. Elements keep whatever Java form the List view returns.
        ArrayList<Object> result = new ArrayList<>(nativeArray.size());
        result.addAll(nativeArray);

        return result;
    }
}
