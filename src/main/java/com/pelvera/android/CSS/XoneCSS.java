package com.pelvera.android.CSS;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Helpers that read the style attributes of a field (fontsize, forecolor, bgcolor, align...) and
 * apply them to the Android views of the edit screen.
 */
public final class XoneCSS
{
	private XoneCSS()
	{
	}

	/**
	 * Returns the first value that is not empty, or the last one when all are empty. For example,
	 * ("", "50%", "100%") gives "50%".
	 */
	public static String getStringValueFromMultiplesValues(String... values)
	{
		if (values == null || values.length == 0)
			return null;

		for (String sValue : values)
		{
			if (!TextUtils.isEmpty(sValue))
				return sValue;
		}

		return values[values.length - 1];
	}

	/**
	 * Reads prefix+attribute first (for instance "grid-frame") and falls back to the plain
	 * attribute when the prefixed one is empty.
	 */
	public static String getPropertyWithPrefix(IXoneObject dataObject, String sPropName, String sAttribute, String sPrefix) throws Exception
	{
		if (dataObject == null)
			return null;

		if (!TextUtils.isEmpty(sPrefix))
		{
			final String sValue = dataObject.FieldPropertyValue(sPropName, sPrefix + sAttribute);
			if (!TextUtils.isEmpty(sValue))
				return sValue;
		}

		return dataObject.FieldPropertyValue(sPropName, sAttribute);
	}

	public static String getPropertyWithPrefix(IXoneCollection dataCollection, String sPropName, String sAttribute, String sPrefix) throws Exception
	{
		if (dataCollection == null)
			return null;

		if (!TextUtils.isEmpty(sPrefix))
		{
			final String sValue = dataCollection.FieldPropertyValue(sPropName, sPrefix + sAttribute);
			if (!TextUtils.isEmpty(sValue))
				return sValue;
		}

		return dataCollection.FieldPropertyValue(sPropName, sAttribute);
	}

	public static String getStringValueFromObjectAttrs(IXoneObject dataObject, String sPropName, String sPrefix, String sAttribute) throws Exception
	{
		return getPropertyWithPrefix(dataObject, sPropName, sAttribute, sPrefix);
	}

	public static boolean doesNotHaveBackgroundImage(XoneCSSButtonV3 css)
	{
		return css == null || TextUtils.isEmpty(css.sImage);
	}

	/**
	 * Re-reads the attributes of an existing CSS object, so formulas in them are evaluated again
	 * for the current values of the object.
	 */
	public static void fillEvaluatedProps(IXoneObject dataObject, XoneCSSBaseObject css, String sPropName) throws Exception
	{
		if (css instanceof XoneCSSButtonV3)
			((XoneCSSButtonV3) css).fill(dataObject, sPropName);
		else if (css instanceof XoneCSSTextBox)
			((XoneCSSTextBox) css).fill(dataObject, sPropName);
	}

	public static void applyFormatToButtonV3(TextView view, XoneCSSButtonV3 css, boolean bScaleFontSize)
	{
		if (view == null || css == null)
			return;

		applyFontSize(view, css.sFontSize, bScaleFontSize);
		if (!TextUtils.isEmpty(css.sForecolor))
			view.setTextColor(StringUtils.SafeToColor(css.sForecolor, Color.BLACK));
	}

	/**
	 * Applies the text box style; with focus the focus colours win over the plain ones when the
	 * field defines them.
	 */
	public static void applyFormatFocusToTextBox(Context context, EditText view, XoneCSSTextBox css, boolean bFocused)
	{
		if (view == null || css == null)
			return;

		String sForecolor = css.sForecolor;
		String sBgColor = css.sTextBgColor;
		if (bFocused)
		{
			sForecolor = getStringValueFromMultiplesValues(css.sForecolorFocus, sForecolor);
			sBgColor = getStringValueFromMultiplesValues(css.sTextBgColorFocus, sBgColor);
		}

		if (!TextUtils.isEmpty(sForecolor))
			view.setTextColor(StringUtils.SafeToColor(sForecolor, Color.BLACK));
		if (!TextUtils.isEmpty(sBgColor))
			view.setBackgroundColor(StringUtils.SafeToColor(sBgColor, Color.TRANSPARENT));
	}

	/**
	 * Applies the label and text styles that a text box defines to a plain text view.
	 */
	public static void applyFormatToTextView(TextView view, XoneCSSTextBox css, boolean bLabel, boolean bScaleFontSize)
	{
		if (view == null || css == null)
			return;

		applyFontSize(view, css.sFontSize, bScaleFontSize);
		final String sColor = bLabel ? getStringValueFromMultiplesValues(css.sLabelForecolor, css.sForecolor) : css.sForecolor;
		if (!TextUtils.isEmpty(sColor))
			view.setTextColor(StringUtils.SafeToColor(sColor, Color.BLACK));
	}

	private static void applyFontSize(TextView view, String sFontSize, boolean bScaleFontSize)
	{
		if (TextUtils.isEmpty(sFontSize))
			return;

		final float fSize = (float) NumberUtils.SafeToDouble(sFontSize, 0);
		if (fSize <= 0)
			return;

		view.setTextSize(bScaleFontSize ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP, fSize);
	}
}
