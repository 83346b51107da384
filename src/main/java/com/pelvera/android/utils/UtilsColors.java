/*
 * Turns comma-separated color strings into ARGB ints with Color.parseColor, falling back to a
 * default string or to white when parsing fails. Results are padded by repeating the first color,
 * giving at least two colors or a requested count. Helpers also join two color arrays, force a
 * fixed HSV saturation on each color, and test a string for a zero-alpha prefix.
 */
package com.pelvera.android.utils;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Vector;

public class UtilsColors {

    public static final String CALENDAR_CELL_BGCOLOR = "#F2F5A9";

    /**
     * sDefaultColor is parsed when it is non-empty, and sPrimaryColor only when the default is
     * empty. On a bad entry, colors already parsed are kept and white is appended, so
     * "#FF0000,bad" yields red then white. A single color is doubled, so the result has at least
     * two entries on every path.
     */
    public static Vector<Integer> getColorsFromString(String sPrimaryColor, String sDefaultColor)
    {
        final String DEFAULT_COLOR = sDefaultColor;

        Vector<Integer> vColors = new Vector<>();

        try
        {
            String[] sColors;
            if (TextUtils.isEmpty(DEFAULT_COLOR)) {
                sColors = sPrimaryColor.split(",");
            }
            else {
                sColors = DEFAULT_COLOR.split(",");
            }

            try
            {
                for (String sColor : sColors)
                {
                    vColors.add(Color.parseColor(sColor));
                }
            }
            catch(Exception e3)
            {
                vColors.add(Color.WHITE);
            }

            if (vColors.size() == 0)
            {
                vColors.add(Color.WHITE);
            }

            if (vColors.size() == 1)
            {
                vColors.add(vColors.get(0));
            }
        }
        catch(Exception e5)
        {
            if (vColors.size() == 0)
            {
                vColors.add(Color.WHITE);
            }

            if (vColors.size() == 1)
            {
                vColors.add(vColors.get(0));
            }
        }

        return vColors;
    }

    public static int getIntegerColor(String sColor, String sDefaultColor)
    {
        try
        {
            // An empty or null sColor falls back to sDefaultColor, and if that fails to parse the
            // result is white.
            if (TextUtils.isEmpty(sColor))
                sColor = sDefaultColor;

            return Color.parseColor(sColor);
        }
        catch(Exception e)
        {
            return Color.WHITE;
        }
    }

    public static int getIntegerColor(String sColor, int nDefaultColor)
    {
        try
        {
            // Unlike the overload above, any empty, null or unparseable sColor returns
            // nDefaultColor directly.
            return Color.parseColor(sColor);
        }
        catch(Exception e)
        {
            return nDefaultColor;
        }
    }

    public static int[] getIntegerColors(String sColors) {
        // Asks for two colors.
        return getIntegerColors(sColors, 2);
    }

    public static int[] getIntegerColors(String sColors, String sDefaultColors) {
        return getIntegerColors(sColors, 2, sDefaultColors);
    }

    public static int[] getIntegerColors(String sColors, int nDesiredQuantity) {
        // The fallback is the first comma-separated entry of sColors itself, or white when that
        // entry is empty. For "bad,#000000" the fallback is "bad", which also fails, so the call
        // ends with two whites via the outer catch.
        String sDefaultColors = !TextUtils.isEmpty(sColors) ? sColors.split(",")[0] : "#FFFFFF";
        if (TextUtils.isEmpty(sDefaultColors))
            sDefaultColors = "#FFFFFF";

        return getIntegerColors(sColors, nDesiredQuantity, sDefaultColors);
    }

    /**
     * Colors parsed before a failure are kept and sDefaultColors is appended once. The list is
     * then padded with copies of its first entry up to nDesiredQuantity, and longer lists are
     * never trimmed. Example: "#FF0000,bad" with quantity 3 and default "#000000" gives red,
     * black, red. If the default also fails to parse, control jumps to the outer catch.
     */
    public static int[] getIntegerColors(String sColors, int nDesiredQuantity, String sDefaultColors)
    {
        Vector<Integer> vColors = new Vector<>();

        try
        {
            if (TextUtils.isEmpty(sColors))
                sColors = sDefaultColors;

            try
            {
                for (String sColor : sColors.split(",")) {
                    vColors.add(Color.parseColor(sColor));
                }
            }
            catch(Exception e3) {
                // Add default color instead
                vColors.add(Color.parseColor(sDefaultColors));
            }

            if (vColors.size() == 0) {
                // Add default color instead
                vColors.add(Color.parseColor(sDefaultColors));
            }

            int nQuantity = vColors.size();
            for (int i = nQuantity; i < nDesiredQuantity; i++) {
                // Repeat the first color
                vColors.add(vColors.get(0));
            }
        }
        catch(Exception e5)
        {
            if (vColors.size() == 0) {
                try {
                    vColors.add(Color.parseColor(sDefaultColors));
                }
                catch (Exception e) {
                    // Add default color instead
                    vColors.add(Color.WHITE);
                }
            }

            // Padding is repeated here because the exception may have skipped the padding loop
            // above.
            int nQuantity = vColors.size();

            for (int i = nQuantity; i < nDesiredQuantity; i++) {
                // Repeat the first color
                vColors.add(vColors.get(0));
            }
        }

        int[] nColors = new int[vColors.size()];

        for (int i = 0; i < vColors.size(); i++)
        {
            nColors[i] = vColors.get(i);
        }

        return nColors;
    }

    public static int[] concatColors(int[] nColors1, int[] nColors2) {
        // Neither input array is changed, and the first array's colors come first.
        int[] result = new int[nColors1.length + nColors2.length];
        System.arraycopy(nColors1, 0, result, 0, nColors1.length);
        System.arraycopy(nColors2, 0, result, nColors1.length, nColors2.length);
        return result;
    }

    public static int[] darkColors(int[] colors, float dSaturation) {
        float[] hsv = new float[3];
        // newColors is the same array as colors, so the input is overwritten in place and also
        // returned.
        int[] newColors = colors;
        for (int i = 0; i < colors.length; i++) {
            Color.colorToHSV(colors[i], hsv);
            // HSVToColor without an alpha argument returns an opaque color, so any transparency in
            // the input is lost.
            hsv[1] = dSaturation; // Replace saturation
            newColors[i] = Color.HSVToColor(hsv);
        }
        return newColors;
    }

    public static int[] lightColors(int[] colors) {
        // Sets saturation to 0.9 on every color while keeping hue and value.
        return darkColors(colors, 0.9f);
    }

    /**
     * Only strings of at least nine characters that start with "#00" count as transparent, which
     * fits the #AARRGGBB form with zero alpha. "#00FFFFFF" returns false, while empty strings and
     * the shorter "#RRGGBB" form return true.
     */
    public static boolean isNotTransparent(String sColor)
    {
        if (TextUtils.isEmpty(sColor))
            return true;

        if (sColor.length() < 9)
            return true;

        if (sColor.startsWith("#00")) {
            return false;
        }

        return true;
    }
}
