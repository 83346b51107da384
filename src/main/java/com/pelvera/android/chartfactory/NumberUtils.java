/*
 * Lenient number conversions. Null gives the default, a Number is converted directly, and anything
 * else is parsed from its toString text. Empty or unparseable text prints a stack trace and
 * returns the default.
 */
package com.pelvera.android.chartfactory;

import android.text.TextUtils;

public class NumberUtils {

    /**
     * The float default is widened to double on return.
     */
    public static double SafeToDouble(Object number, float defaultValue) {

        if (number == null) {
            return defaultValue;
        }

        if (number instanceof Number) {
            return ((Number) number).doubleValue();
        }

        try {
            String sValue = number.toString();

            if (TextUtils.isEmpty(sValue)) {
                return defaultValue;
            }


            // Double.parseDouble ignores surrounding whitespace, so " 2.5 " gives 2.5.
            return Double.parseDouble(sValue);
        } catch(Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static int SafeToInt(Object number, int defaultValue) {

        if (number == null) {
            return defaultValue;
        }

        if (number instanceof Number) {
            // intValue truncates, so a Double 3.9 gives 3.
            return ((Number) number).intValue();
        }

        try {
            String sValue = number.toString();

            if (TextUtils.isEmpty(sValue)) {
                return defaultValue;
            }


            // Integer.parseInt accepts no decimal point or spaces, so "3.5" or " 4" falls back to
            // the default.
            return Integer.parseInt(sValue);
        } catch(Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static double SafeToDouble(Object number) {
        // Missing or bad input gives 0.
        return SafeToDouble(number, 0f);
    }

    public static float SafeToFloat(Object number, float defaultValue) {

        if (number == null) {
            return defaultValue;
        }

        if (number instanceof Number) {
            return ((Number) number).floatValue();
        }

        try {
            String sValue = number.toString();

            if (TextUtils.isEmpty(sValue)) {
                return defaultValue;
            }


            return Float.parseFloat(sValue);
        }
        catch(Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

}
