/*
 * Writes maps and a few single values to an Android Parcel and reads them back. Each map is
 * written as an int count followed by that many key/value pairs. A reader therefore works only
 * when it is paired with the writer of the same shape and called at the same parcel position;
 * readers add into the map passed in and return it. The Unsafe readers throw instead of returning
 * null.
 */
package com.pelvera.android.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParcelableUtils {

    public static <V extends Parcelable> void
        writeParcelableMap(Parcel out, int flags, Map<String, V> map) {
        // The map's own monitor is held while its size and entries are written, so the count
        // matches the entries as long as other writers also lock the map.
        synchronized (map) {
            int size = map.size();
            out.writeInt(size);
            for (Map.Entry<String, V> e : map.entrySet()) {
                out.writeString(e.getKey());
                out.writeParcelable(e.getValue(), flags);
            }
        }
    }

    public static <V extends Parcelable> Map<String, V>
                    readParcelableMap(Parcel in, Map<String, V> map, Class<V> clazz) {
        final int N = in.readInt();
        for (int i=0; i<N; i++) {
            // The class loader of clazz rebuilds each value, and cast throws ClassCastException if
            // the parcel holds a different type.
            map.put(in.readString(), clazz.cast(in.readParcelable(clazz.getClassLoader())));
        }
        return map;
    }

    public static void writeObjectMap(Parcel out, Map<String, Object> map) {
        int size = map.size();
        out.writeInt(size);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            out.writeString(key);
            out.writeValue(value);
        }
    }

    /**
     * clazz is used only for its class loader, which readValue needs to rebuild Parcelable or
     * Serializable values.
     */
    public static Map<String, Object> readObjectMap(Parcel in, Map<String, Object> map,
                                                    Class<?> clazz) {
        final int N = in.readInt();
        for (int i=0; i<N; i++) {
            map.put(in.readString(), in.readValue(clazz.getClassLoader()));
        }
        return map;
    }

    public static void writeStringMap(Parcel out, Map<String, String> map) {
        int size = map.size();
        out.writeInt(size);
        for (Map.Entry<String, String> e : map.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            out.writeString(key);
            out.writeString(value);
        }
    }

    public static Map<String, String> readStringMap(Parcel in, Map<String, String> map) {
        final int N = in.readInt();
        for (int i=0; i<N; i++) {
            map.put(in.readString(), in.readString());
        }
        return map;
    }

    /**
     * A null map is written as a count of zero. Each value's class name goes ahead of the value so
     * the reader can pick that class's loader, which requires every value to be non-null.
     */
    public static void writeValuesConcurrentMap(Parcel out, AbstractMap<String, Object> map) {
        if (map == null) map = new ConcurrentHashMap<String, Object>();
        int size = map.size();
        out.writeInt(size);
        for (Map.Entry<String,Object> entry : map.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue().getClass().getName());
            out.writeValue(entry.getValue());
        }
    }

    /**
     * On any failure, including a class name that cannot be resolved, the stack trace is printed
     * and the map is emptied and returned instead of throwing, so a failed read comes back as an
     * empty map.
     */
    public static Map<String,Object> readValuesConcurrentMap(Parcel in,
                                                             AbstractMap<String,Object> map) {
        try {
            if (map == null) map = new ConcurrentHashMap<String, Object>();
            final int N = in.readInt();
            for (int i=0; i<N; i++) {
                String key = in.readString();
                String objectClass = in.readString();
                Object value = null;
                value = in.readValue(Class.forName(objectClass).getClassLoader());
                map.put(key, value);
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            if (map != null) {
                map.clear();
            }
            return map;
        }
    }

    /**
     * Writes p into a pooled Parcel and reports its data size, which includes the class name that
     * writeParcelable puts ahead of p's own data; null counts as zero. The parcel is recycled even
     * if writing throws.
     */
    public static int getSize(Parcelable p) {
        if (p == null) return 0;

        Parcel out = Parcel.obtain();
        try {
            out.writeParcelable(p, 0);
            return out.dataSize();
        } finally {
            out.recycle();
        }
    }

    /**
     * Throws IllegalArgumentException for a null parcel and NullPointerException when the parcel
     * holds a null string, so callers never receive null.
     */
    public static String readStringUnsafe(Parcel in) {
        if (in == null) throw new IllegalArgumentException("Null parcel object");

        String str = in.readString();
        if (str == null) throw new NullPointerException("Value is null");

        return str;
    }

    public static Bundle readBundleUnsafe(Parcel in) {
        return readBundleUnsafe(in, ParcelableUtils.class);
    }

    /**
     * clazz supplies the class loader for the Bundle's contents; the one-argument form uses this
     * class's loader.
     */
    public static Bundle readBundleUnsafe(Parcel in, Class<?> clazz) {
        if (in == null) throw new IllegalArgumentException("Null parcel object");

        Bundle bnd = in.readBundle(clazz.getClassLoader());
        if (bnd == null) throw new NullPointerException("Value is null");

        return bnd;
    }

    public static ArrayList<String> createStringArrayListUnsafe(Parcel in) {
        if (in == null) throw new IllegalArgumentException("Null parcel object");

        ArrayList<String> list = in.createStringArrayList();
        if (list == null) throw new NullPointerException("Value is null");

        return list;
    }
}
