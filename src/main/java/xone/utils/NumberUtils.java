package xone.utils;

import android.text.TextUtils;

public class NumberUtils {

    /**
     * Same rules as com.pelvera.android.chartfactory.NumberUtils.SafeToInt: a Number is
     * truncated, text is parsed with Integer.parseInt, null/empty/unparsable gives the default.
     */
    public static int SafeToInt(Object number, int defaultValue) {
        return com.pelvera.android.chartfactory.NumberUtils.SafeToInt(number, defaultValue);
    }

    public static int SafeToInt(Object number) {
        return SafeToInt(number, 0);
    }

    /**
     * Numbers convert directly; anything else is parsed from toString(). Null, empty or
     * unparsable text gives the default (as com.pelvera.android.chartfactory.NumberUtils).
     */
    public static double SafeToDouble(Object number, double defaultValue) {
        if (number == null)
            return defaultValue;
        if (number instanceof Number)
            return ((Number) number).doubleValue();
        try {
            String sValue = number.toString();
            if (TextUtils.isEmpty(sValue))
                return defaultValue;
            return Double.parseDouble(sValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double SafeToDouble(Object number) {
        // A missing or unreadable value counts as 0.
        return SafeToDouble(number, 0);
    }

    /**
     * Same rules as SafeToInt: a Number is truncated, text is parsed with Long.parseLong,
     * null/empty/unparsable text gives the default.
     */
    public static long SafeToLong(Object number, long defaultValue) {
        if (number == null)
            return defaultValue;
        if (number instanceof Number)
            return ((Number) number).longValue();
        String sValue = number.toString();
        if (TextUtils.isEmpty(sValue))
            return defaultValue;
        try {
            return Long.parseLong(sValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long SafeToLong(Object number) {
        return SafeToLong(number, 0L);
    }

    /**
     * The value of SafeToLong boxed as a Long.
     */
    public static Object SafeToLongObj(Object number) {
        return Long.valueOf(SafeToLong(number));
    }

    /**
     * Same rules as com.pelvera.android.chartfactory.NumberUtils.SafeToFloat.
     */
    public static float SafeToFloat(Object number, float defaultValue) {
        return com.pelvera.android.chartfactory.NumberUtils.SafeToFloat(number, defaultValue);
    }

    public static float SafeToFloat(Object number) {
        return SafeToFloat(number, 0f);
    }

    /**
     * A Boolean as is; a Number is true when not 0; text "true"/"false" (any case, trimmed) or a
     * number that is true when not 0. Null, empty or other text gives the default.
     */
    public static boolean SafeToBool(Object value, boolean defaultValue) {
        if (value == null)
            return defaultValue;
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        String sValue = value.toString().trim();
        if (sValue.length() == 0)
            return defaultValue;
        if (sValue.equalsIgnoreCase("true"))
            return true;
        if (sValue.equalsIgnoreCase("false"))
            return false;
        try {
            return Double.parseDouble(sValue) != 0;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean SafeToBool(Object value) {
        return SafeToBool(value, false);
    }

    /**
     * True only for integral Number types (Long, Integer, Short, Byte); text is not a number
     * here, so "1" and "2" are joined by the formula "+" and "&" rather than summed.
     */
    public static boolean IsInteger(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
    }
}
