/*
 * Holds the identity of a CSS-styled property: its name, type, frame, owner application name and
 * path, and a mask. The fields are final and set in one of four constructors. One constructor
 * takes every value directly. The other three read the type, and in two cases the frame and
 * owner-app data, from an IXoneObject or IXoneCollection. The static Safe helpers wrap the same
 * property lookups and return "" on a null target or any exception, printing the stack trace.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

public abstract class XoneCSSBaseObject implements IXoneCSSBaseObject
{
	@Override public String getPropName() { return PropName; }
	@Override public String getPropFrame() { return PropFrame; }

	/**
	 * Each field is assigned in both branches of every constructor, as final fields require.
	 */
	final public String PropName;
	final public String PropType;
	final public String PropFrame;
	final public String AppName;
	final public String ExecutionPath;

	/**
	 * Only the direct-values constructor sets a non-zero mask; every other path stores 0.
	 */
	public final int Mask;

	@Override
	public String getPropType() { return PropType; }

	/**
	 * No validation happens here: any name, even empty, is kept, and the application name and path
	 * stay null.
	 */
	public XoneCSSBaseObject(String thePropName, String theFrame, String thePropType, int theMask)
	{
		PropName = thePropName;
		PropType = thePropType;
		PropFrame = theFrame;
		AppName = null;
		ExecutionPath = null;
		Mask = theMask;
	}

	/**
	 * Here theFrame is stored as the frame as-is, with no lookup. A null object skips
	 * validation and leaves the type null.
	 */
	public XoneCSSBaseObject(IXoneObject theObject, String thePropName, String theFrame) throws Exception
	{
		// With a non-null object, a null or empty name throws before the "type" lookup runs; the
		// field property "type" becomes PropType.
		if (theObject != null)
		{
			if (TextUtils.isEmpty(thePropName))
				throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");

			PropName = thePropName;
			PropType = theObject.FieldPropertyValue(PropName, "type");
			PropFrame = theFrame;
			AppName = null;
			ExecutionPath = null;
			Mask = 0;
		}
		else
		{
			PropName = thePropName;
			PropType = null;
			PropFrame = theFrame;
			AppName = null;
			ExecutionPath = null;
			Mask = 0;
		}
	}

	public XoneCSSBaseObject(IXoneObject theObject, String thePropName, int theGridPrefix) throws Exception
	{
		if (theObject != null)
		{
			if (TextUtils.isEmpty(thePropName))
				throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");

			// A value of 2 selects the "grid-" prefix for the frame lookup and any other value
			// uses no prefix; e.g. 2 passes "grid-" and 1 passes "" to getPropertyWithPrefix.
			String gridPrefix = (theGridPrefix == 2)?"grid-":"";

			PropName = thePropName;
			PropType = theObject.FieldPropertyValue(PropName, "type");
			PropFrame = XoneCSS.getPropertyWithPrefix(theObject, PropName, "frame", gridPrefix);
			// Only the two prefix-based constructors fill the application name and path, both read
			// from the owner app.
			AppName = theObject.getOwnerApp().getApplicationName();
			ExecutionPath = theObject.getOwnerApp().getAppPath();
			Mask = 0;
		}
		else
		{
			// Here a null object leaves every field null, including the name. The frame-taking
			// constructor differs: it still keeps the given name and frame.
			PropName = null;
			PropType = null;
			PropFrame = null;
			AppName = null;
			ExecutionPath = null;
			Mask = 0;
		}
	}

	public XoneCSSBaseObject(IXoneCollection theObject, String thePropName, int theGridPrefix) throws Exception
	{
		if (theObject != null)
		{
			if (TextUtils.isEmpty(thePropName))
				throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");

			// Same rule as the object variant: 2 selects "grid-", and any other value uses no
			// prefix for the frame lookup.
			String gridPrefix = (theGridPrefix == 2)?"grid-":"";

			PropName = thePropName;
			PropType = theObject.FieldPropertyValue(PropName, "type");
			PropFrame = XoneCSS.getPropertyWithPrefix(theObject, PropName, "frame", gridPrefix);
			AppName = theObject.getOwnerApp().getApplicationName();
			ExecutionPath = theObject.getOwnerApp().getAppPath();
			Mask = 0;
		}
		else
		{
			PropName = null;
			PropType = null;
			PropFrame = null;
			AppName = null;
			ExecutionPath = null;
			Mask = 0;
		}
	}

	public static String SafePropertyTitle(IXoneCollection theCollection, String thePropertyName)
	{
		// An empty string is returned both for a null collection and for a failed lookup. Callers
		// therefore cannot tell an empty title from an error.
		if (theCollection == null)
			return "";
			
		try
		{
			return theCollection.PropertyTitle(thePropertyName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	public static String SafePropertyTitle(IXoneObject theObject, String thePropertyName)
	{
		if (theObject == null)
			return "";

		try
		{
			return theObject.PropertyTitle(thePropertyName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	public static String SafeFieldPropertyValue(IXoneCollection theCollection, String thePropertyName, String theFieldPropertyName)
	{
		if (theCollection == null)
			return "";
			
		try
		{
			return theCollection.FieldPropertyValue(thePropertyName, theFieldPropertyName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The boolean is passed through as the editable-format flag; the three-argument overloads call
	 * the two-argument lookup instead.
	 */
	public static String SafeFieldPropertyValue(IXoneCollection theCollection, String thePropertyName, String theFieldPropertyName, boolean a_bEditableFormat)
	{
		if (theCollection == null)
			return "";
			
		try
		{
			return theCollection.FieldPropertyValue(thePropertyName, theFieldPropertyName, a_bEditableFormat);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	public static String SafeFieldPropertyValue(IXoneObject theObject, String thePropertyName, String theFieldPropertyName)
	{
		if (theObject == null)
			return "";

		try
		{
			return theObject.FieldPropertyValue(thePropertyName, theFieldPropertyName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	public static String SafeFieldPropertyValue(IXoneObject theObject, String thePropertyName, String theFieldPropertyName, boolean a_bEditableFormat)
	{
		if (theObject == null)
			return "";

		try
		{
			return theObject.FieldPropertyValue(thePropertyName, theFieldPropertyName,a_bEditableFormat);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Same pattern for the raw string value of a field: a null object or any exception yields "".
	 */
	public static String SafeGetRawStringField(IXoneObject theObject, String thePropertyName)
	{
		if (theObject == null)
			return "";

		try
		{
			return theObject.GetRawStringField(thePropertyName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

}
