package com.pelvera.android.javascript.debugguer;

import com.pelvera.android.utils.LoggerManager;

import java.io.IOException;

/**
 * The debugger's GUI side: each line that a script executes goes to the script log, with the
 * script name and the text of the line.
 */
public class DebugCallback
{
	public void onLineChange(ScriptInfo scriptInfo, int nLineNumber)
	{
		String sCode;
		try
		{
			sCode = scriptInfo.getLine(nLineNumber);
		}
		catch (IOException e)
		{
			sCode = null;
		}
		LoggerManager.DebugLogJs(scriptInfo.getName().toString(), sCode, nLineNumber);
	}
}
