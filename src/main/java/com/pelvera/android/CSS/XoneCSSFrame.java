package com.pelvera.android.CSS;

import com.pelvera.interfaces.IXoneObject;

/**
 * Style of a frame (a container of fields): size, background colour and background image. A frame
 * is a &lt;frame&gt; node of the collection; its attributes are read from that node.
 */
public class XoneCSSFrame extends XoneCSSBaseObject
{
	public String width;
	public String height;
	public String sBGColor;
	public String imageBackground;

	public XoneCSSFrame(IXoneObject dataObject, String sFrameName) throws Exception
	{
		super(dataObject, sFrameName, sFrameName);
		if (dataObject == null)
			return;

		width = dataObject.NodePropertyValue("frame", sFrameName, "width");
		height = dataObject.NodePropertyValue("frame", sFrameName, "height");
		sBGColor = dataObject.NodePropertyValue("frame", sFrameName, "bgcolor");
		imageBackground = dataObject.NodePropertyValue("frame", sFrameName, "img");
	}
}
