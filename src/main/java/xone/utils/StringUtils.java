package xone.utils;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

public class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Null gives "".
     */
    public static String SafeToString(Object oValue) {
        if (oValue == null)
            return "";
        return oValue.toString();
    }

    /**
     * Null or empty text gives the default (which may be null).
     */
    public static String SafeToString(Object oValue, String sDefault) {
        if (oValue == null)
            return sDefault;
        String sValue = oValue.toString();
        if (sValue.length() == 0)
            return sDefault;
        return sValue;
    }

    public static boolean IsEmptyString(CharSequence sValue) {
        return TextUtils.isEmpty(sValue);
    }

    /**
     * Same rules as com.pelvera.android.chartfactory.StringUtils.ParseBoolValue: a Boolean,
     * "1"/"0" and "true"/"false" in any case after trimming; anything else gives the default.
     */
    public static boolean ParseBoolValue(Object oValue, boolean bDefaultValue) {
        return com.pelvera.android.chartfactory.StringUtils.ParseBoolValue(oValue, bDefaultValue);
    }

    /**
     * Like ParseBoolValue, but a value that is not a boolean throws IllegalArgumentException.
     */
    public static boolean UnsafeParseBoolValue(Object oValue) {
        if (oValue instanceof Boolean)
            return (Boolean) oValue;
        if (oValue instanceof Number)
            return ((Number) oValue).doubleValue() != 0;
        String sValue = oValue == null ? "" : oValue.toString().trim();
        if (sValue.equals("1") || sValue.equalsIgnoreCase("true"))
            return true;
        if (sValue.equals("0") || sValue.equalsIgnoreCase("false"))
            return false;
        throw new IllegalArgumentException("Cannot convert value '" + sValue + "' to boolean");
    }

    /**
     * Same rule as com.pelvera.android.chartfactory.StringUtils.StringsAreEqual.
     */
    public static boolean StringsAreEqual(CharSequence sString1, CharSequence sString2) {
        return com.pelvera.android.chartfactory.StringUtils.StringsAreEqual(sString1, sString2);
    }

    /**
     * Empty or null text gives the default.
     */
    public static String getString(String sValue, String sDefault) {
        return TextUtils.isEmpty(sValue) ? sDefault : sValue;
    }

    public static String getSafeStringFromBundle(Bundle bundle, String sKey) {
        if (bundle == null)
            return "";
        return SafeToString(bundle.get(sKey));
    }

    /**
     * "#RRGGBB", "#AARRGGBB" or a colour name; empty or unparsable text gives the default.
     */
    public static int SafeToColor(String sColor, int nDefault) {
        if (TextUtils.isEmpty(sColor))
            return nDefault;
        try {
            return Color.parseColor(sColor.trim());
        } catch (IllegalArgumentException e) {
            return nDefault;
        }
    }

    /**
     * Removes every leading occurrence of sTrim, so ("//a/b", "/") gives "a/b".
     */
    public static String TrimFirstString(CharSequence sValue, String sTrim) {
        if (sValue == null)
            return null;
        String sResult = sValue.toString();
        if (TextUtils.isEmpty(sTrim))
            return sResult;
        while (sResult.startsWith(sTrim))
            sResult = sResult.substring(sTrim.length());
        return sResult;
    }

    /**
     * Plain text replacement of every occurrence (no regular expressions).
     */
    public static String Replace(String sValue, String sFind, String sReplace) {
        if (sValue == null || TextUtils.isEmpty(sFind))
            return sValue;
        return sValue.replace(sFind, sReplace == null ? "" : sReplace);
    }

    public static boolean StartsWithIgnoreCase(String sValue, String sPrefix) {
        if (sValue == null || sPrefix == null)
            return false;
        return sValue.regionMatches(true, 0, sPrefix, 0, sPrefix.length());
    }

    /**
     * Current local time as "dd/MM/yyyy HH:mm:ss", the timestamp form of the replica queue
     * (the same form RplService.getTs() sends to the replica server).
     */
    public static String GetCurrentDateString() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
    }

    /**
     * Each element converted with SafeToString; null gives null.
     */
    public static String[] convertObjectArray(Object[] values) {
        if (values == null)
            return null;
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = SafeToString(values[i]);
        return result;
    }

    /**
     * True when sValue equals one of the list, compared exactly unless bIgnoreCase.
     */
    public static boolean IsAnyStringEquals(String sValue, boolean bIgnoreCase, HashSet<String> lstValues) {
        if (sValue == null || lstValues == null)
            return false;
        for (String sItem : lstValues) {
            if (bIgnoreCase ? sValue.equalsIgnoreCase(sItem) : sValue.equals(sItem))
                return true;
        }
        return false;
    }

    /**
     * Upper-case hex, two digits per byte, no separators. Null gives "".
     */
    public static String getHexStringFromByteArray(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Copies the low byte of each character of sValue into bytes from nOffset on.
     */
    public static void CopyAsBytes(String sValue, byte[] bytes, int nOffset) {
        for (int i = 0; i < sValue.length() && nOffset + i < bytes.length; i++)
            bytes[nOffset + i] = (byte) sValue.charAt(i);
    }

    /**
     * Encodes a digest as "hex" (lower-case) or "base64" (the default for any other name).
     */
    public static String encodeHash(byte[] digest, String sEncode) {
        if ("hex".equalsIgnoreCase(sEncode))
            return getHexStringFromByteArray(digest).toLowerCase(Locale.US);
        return android.util.Base64.encodeToString(digest, android.util.Base64.NO_WRAP);
    }
}
