package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvera.interfaces.IXoneObject;

/**
 * Picture map of a contents field (type Z, viewmode="picturemap"): the picture its "img" attribute
 * names, shown as a read-only image field shows its image.
 */
public class XOnePictureMap extends XOneImageView
{
	public XOnePictureMap(Context context)
	{
		super(context);
	}

	public XOnePictureMap(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected String getImageFile(IXoneObject obj, String sPropName) throws Exception
	{
		return obj.FieldPropertyValue(sPropName, "img");
	}
}
