package com.pelvera.android.javascript;

import org.mozilla.javascript.ClassShutter;

/**
 * Decides which Java classes scripts may see. Rhino asks it for the class of every Java object
 * handed to a script (data objects, runtime objects, collections, the DOM of DOMParser...) and
 * for the Java exceptions that scripts catch; all of them are visible.
 */
public class JavascriptAllowedClassShutter implements ClassShutter
{
	@Override
	public boolean visibleToScripts(String fullClassName)
	{
		return true;
	}
}
