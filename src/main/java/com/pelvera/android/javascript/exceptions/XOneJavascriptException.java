package com.pelvera.android.javascript.exceptions;

import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.debugguer.ScriptInfo;

import java.io.IOException;

import org.mozilla.javascript.RhinoException;

/**
 * A Rhino error raised while running a script, with a message that names the script location:
 * line number and text, collection and node, or the include file.
 */
public class XOneJavascriptException extends RuntimeException
{
	public XOneJavascriptException(ScriptInfo scriptInfo, RhinoException re)
	{
		super(getText(scriptInfo, null, re), re);
	}

	public XOneJavascriptException(JavascriptIncludeFile jsIncludeFile, RhinoException re)
	{
		super(getText(null, jsIncludeFile, re), re);
	}

	public XOneJavascriptException(RhinoException re)
	{
		super(re.getMessage(), re);
	}

	private static String getText(ScriptInfo scriptInfo, JavascriptIncludeFile jsIncludeFile, RhinoException re)
	{
		try
		{
			if (jsIncludeFile != null)
				return XOneJavascript.getScriptExceptionText(jsIncludeFile, re);
			return XOneJavascript.getScriptExceptionText(scriptInfo, re);
		}
		catch (IOException e)
		{
			// The include file could not be read again; the engine's own text is still useful.
			return re.getMessage();
		}
	}
}
