/*
 * Null-tolerant string comparison and a lenient boolean parser used to read configuration values.
 */
package com.pelvera.android.chartfactory;

import android.text.TextUtils;

import java.util.Locale;

public class StringUtils {
    
    public static boolean StringsAreEqual(CharSequence sString1, CharSequence sString2) {
        if (sString1 == null && sString2 == null) {
            return true;
        }
        
        if (sString1 == null) {
            return false;
        }
        
        if (sString2 == null) {
            return false;
        }
        
        // Uses the first argument's equals, so the result depends on its type; a String and a
        // StringBuilder with the same text compare as false.
        return sString1.equals(sString2);
    }

    /**
     * Accepts a Boolean, "1" or "0", or "true" or "false" in any case after trimming. For example
     * " TRUE " gives true, while "yes", null or empty text gives the default.
     */
    public static boolean ParseBoolValue(Object oValue, boolean bDefaultValue) {
        if (oValue == null) {
            return bDefaultValue;
        }

        if (oValue instanceof Boolean) {
            return (Boolean) oValue;
        }

        String sValue = oValue.toString();

        if (TextUtils.isEmpty(sValue))  {
            return bDefaultValue;
        }

        sValue = sValue.trim();

        if (sValue.equals("1")) {
            return true;
        }

        if (sValue.equals("0")) {
            return false;
        }

        // A fixed locale keeps the lowercasing independent of the device language, such as Turkish
        // dotted and dotless i.
        sValue = sValue.toLowerCase(Locale.US);

        if (sValue.equals("true")) {
            return true;
        }

        if (sValue.equals("false")) {
            return false;
        }

        return bDefaultValue;
    }
}
