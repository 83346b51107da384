package xone.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Type tests and conversions for the values that formulas and data objects handle: numbers,
 * dates (Calendar or Date), booleans and text.
 */
public class ObjUtils {

    /**
     * Text forms read as dates, tried in this order: the database form and the replica form.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy"
    };

    public static boolean IsNumeric(Object value) {
        return value instanceof Number;
    }

    public static boolean IsLong(Object value) {
        return NumberUtils.IsInteger(value);
    }

    public static boolean IsDate(Object value) {
        return value instanceof Calendar || value instanceof Date;
    }

    /**
     * A new Calendar for a Calendar (a copy, so callers may change it), a Date, a number of
     * milliseconds or text in one of DATE_FORMATS; null for anything else.
     */
    public static Calendar SafeToDate(Object value) {
        if (value instanceof Calendar)
            return (Calendar) ((Calendar) value).clone();
        Calendar calendar = Calendar.getInstance();
        if (value instanceof Date) {
            calendar.setTime((Date) value);
            return calendar;
        }
        if (value instanceof Number) {
            calendar.setTimeInMillis(((Number) value).longValue());
            return calendar;
        }
        if (value instanceof CharSequence) {
            String sValue = value.toString().trim();
            for (String sFormat : DATE_FORMATS) {
                SimpleDateFormat format = new SimpleDateFormat(sFormat, Locale.US);
                format.setLenient(false);
                try {
                    calendar.setTime(format.parse(sValue));
                    return calendar;
                } catch (ParseException e) {
                    // next format
                }
            }
        }
        return null;
    }

    /**
     * Equality across types: two nulls are equal; numbers by value (1 equals 1.0); dates by
     * instant; a Boolean against another value by its boolean meaning; anything else by text.
     */
    public static boolean EqualObj(Object value1, Object value2) {
        if (value1 == null || value2 == null)
            return value1 == value2;
        if (value1 instanceof Number && value2 instanceof Number) {
            if (IsLong(value1) && IsLong(value2))
                return ((Number) value1).longValue() == ((Number) value2).longValue();
            return ((Number) value1).doubleValue() == ((Number) value2).doubleValue();
        }
        if (IsDate(value1) && IsDate(value2))
            return SafeToDate(value1).getTimeInMillis() == SafeToDate(value2).getTimeInMillis();
        if (value1 instanceof Boolean || value2 instanceof Boolean)
            return NumberUtils.SafeToBool(value1) == NumberUtils.SafeToBool(value2);
        return value1.toString().equals(value2.toString());
    }

    /**
     * Converts the value to the given type (String, Long, Integer, Double, Float, Boolean,
     * Calendar, Date); null when it cannot be converted.
     */
    @SuppressWarnings("unchecked")
    public static <T> T ChangeType(Object value, Class<T> cls) {
        if (value == null)
            return null;
        if (cls.isInstance(value))
            return (T) value;
        Object result = null;
        if (cls == String.class)
            result = value.toString();
        else if (cls == Long.class)
            result = NumberUtils.SafeToLong(value);
        else if (cls == Integer.class)
            result = NumberUtils.SafeToInt(value);
        else if (cls == Double.class)
            result = NumberUtils.SafeToDouble(value);
        else if (cls == Float.class)
            result = NumberUtils.SafeToFloat(value);
        else if (cls == Boolean.class)
            result = NumberUtils.SafeToBool(value);
        else if (Calendar.class.isAssignableFrom(cls))
            result = SafeToDate(value);
        else if (cls == Date.class) {
            Calendar calendar = SafeToDate(value);
            result = calendar == null ? null : calendar.getTime();
        }
        return (T) result;
    }

    /**
     * One letter per kind of value: 'f' date (fecha), 'n' number, 'b' boolean, 'c' text
     * (cadena), ' ' null or anything else.
     */
    public static char GetTypeTag(Object value) {
        if (IsDate(value))
            return 'f';
        if (value instanceof Number)
            return 'n';
        if (value instanceof Boolean)
            return 'b';
        if (value instanceof CharSequence)
            return 'c';
        return ' ';
    }
}
