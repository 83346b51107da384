package com.pelvera.android.CSS;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Style of a text field: label and text colours, font size, label and field widths, alignment,
 * plus the value the field had when the style was read.
 */
public class XoneCSSTextBox extends XoneCSSBaseObject
{
	public String sFontSize;
	public String sForecolor;
	public String sLabelForecolor;
	public String sForecolorFocus;
	public String sTextBgColor;
	public String sTextBgColorFocus;
	public String sAlign;
	public String sTitle;
	/** Label width in characters; -2 = not set, 0 = no label. */
	public int nLabelWidth;
	/** Field width in characters; 0 = not set. */
	public int nFieldSize;
	public int nLines;

	private String sValue;
	private Object originalValue;

	public XoneCSSTextBox(IXoneObject dataObject, String sPropName, int nGridPrefix) throws Exception
	{
		super(dataObject, sPropName, nGridPrefix);
		fill(dataObject, sPropName);
	}

	public XoneCSSTextBox(IXoneObject dataObject, PropData propData, int nGridPrefix) throws Exception
	{
		this(dataObject, propData.getPropName(), nGridPrefix);
	}

	void fill(IXoneObject dataObject, String sPropName) throws Exception
	{
		if (dataObject == null)
			return;

		sFontSize = dataObject.FieldPropertyValue(sPropName, "fontsize");
		sForecolor = dataObject.FieldPropertyValue(sPropName, "forecolor");
		sLabelForecolor = dataObject.FieldPropertyValue(sPropName, "label-forecolor");
		sForecolorFocus = dataObject.FieldPropertyValue(sPropName, "forecolor-focus");
		sTextBgColor = dataObject.FieldPropertyValue(sPropName, "textbgcolor");
		sTextBgColorFocus = dataObject.FieldPropertyValue(sPropName, "textbgcolor-focus");
		sAlign = dataObject.FieldPropertyValue(sPropName, "align");
		sTitle = dataObject.PropertyTitle(sPropName);
		nLabelWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "labelwidth"), -2);
		nFieldSize = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "fieldsize"), 0);
		nLines = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "lines"), 1);
		originalValue = dataObject.get(sPropName);
		sValue = StringUtils.SafeToString(dataObject.GetRawStringField(sPropName));
	}

	/** Text of the field when the style was read. */
	public String getValue()
	{
		return sValue;
	}

	/** Stored value of the field when the style was read. */
	public Object getOriginalValue()
	{
		return originalValue;
	}
}
