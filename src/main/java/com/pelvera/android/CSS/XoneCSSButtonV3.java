/*
 * Holds a button's style attributes as read from a data object's field properties. The constructor
 * reads them once for the layout's property; fill can be run again, as XoneCSS.fillEvaluatedProps
 * does, to re-read them for the object's current values. Numbers are parsed with defaults, the
 * rest stay raw strings for the code that draws the button.
 */
package com.pelvera.android.CSS;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Style of a button field: images for the normal, pressed and disabled states, text colours,
 * label width, inner padding and border.
 */
public class XoneCSSButtonV3 extends XoneCSSBaseObject
{
	/** Label width in characters; -1 = not set (no text is shown), 0 = no text. */
	public int nLabelWidth;
	/**
	 * From label-wrap, false by default.
	 */
	public boolean LabelWrap;
	/**
	 * The paddings are kept as raw text and not parsed here.
	 */
	public String lPadding;
	public String tPadding;
	public String rPadding;
	public String bPadding;
	/**
	 * -1 when the attribute gives no integer.
	 */
	public int nCornerRadius;
	public String BorderColor;
	/**
	 * 0 when the attribute gives no integer.
	 */
	public int BorderWidth;
	public String sFontSize;
	public String sForecolor;
	public String sForecolorDisabled;
	public String sForecolorPressed;
	/**
	 * An empty image makes XoneCSS.doesNotHaveBackgroundImage return true.
	 */
	public String sImage;
	public String sImageDisabled;
	public String sImageSelected;

	public XoneCSSButtonV3(IXoneObject dataObject, XoneDataLayout dataLayout, int nGridPrefix) throws Exception
	{
		super(dataObject, dataLayout.getPropData().getPropName(), nGridPrefix);
		fill(dataObject, PropName);
	}

	/**
	 * Package-visible so XoneCSS can call it; a null object returns early and keeps the values
	 * read before.
	 */
	void fill(IXoneObject dataObject, String sPropName) throws Exception
	{
		if (dataObject == null)
			return;

		nLabelWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "labelwidth"), -1);
		LabelWrap = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "label-wrap"), false);
		lPadding = dataObject.FieldPropertyValue(sPropName, "lpadding");
		tPadding = dataObject.FieldPropertyValue(sPropName, "tpadding");
		rPadding = dataObject.FieldPropertyValue(sPropName, "rpadding");
		bPadding = dataObject.FieldPropertyValue(sPropName, "bpadding");
		nCornerRadius = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "border-corner-radius"), -1);
		BorderColor = dataObject.FieldPropertyValue(sPropName, "border-color");
		BorderWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "border-width"), 0);
		sFontSize = dataObject.FieldPropertyValue(sPropName, "fontsize");
		sForecolor = dataObject.FieldPropertyValue(sPropName, "forecolor");
		sForecolorDisabled = dataObject.FieldPropertyValue(sPropName, "forecolor-disabled");
		sForecolorPressed = dataObject.FieldPropertyValue(sPropName, "forecolor-pressed");
		sImage = dataObject.FieldPropertyValue(sPropName, "img");
		sImageDisabled = dataObject.FieldPropertyValue(sPropName, "img-disabled");
		sImageSelected = dataObject.FieldPropertyValue(sPropName, "img-selected");
	}
}
