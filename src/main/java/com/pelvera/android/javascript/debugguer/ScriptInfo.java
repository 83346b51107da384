package com.pelvera.android.javascript.debugguer;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Where a running script comes from, read off its name, and its text.
 * The name is "collection|node", or "collection|onchange|field" for the onchange node of a
 * field; a name without '|' is taken as the node name alone.
 */
public class ScriptInfo
{
	private final CharSequence sName;
	private final CharSequence sSource;
	private final String sCollectionName;
	private final String sNodeName;
	private final String sFieldName;

	public ScriptInfo(CharSequence sName, CharSequence sSource)
	{
		this.sName = sName == null ? "" : sName;
		this.sSource = sSource == null ? "" : sSource;

		String[] parts = this.sName.toString().split("\\|", 3);
		if (parts.length == 1)
		{
			sCollectionName = "";
			sNodeName = parts[0];
			sFieldName = "";
		}
		else
		{
			sCollectionName = parts[0];
			sNodeName = parts[1];
			sFieldName = parts.length > 2 ? parts[2] : "";
		}
	}

	public CharSequence getName()
	{
		return sName;
	}

	public CharSequence getCollectionName()
	{
		return sCollectionName;
	}

	public CharSequence getNodeName()
	{
		return sNodeName;
	}

	public CharSequence getFieldName()
	{
		return sFieldName;
	}

	/**
	 * Line nLineNumber (from 1) of the script, trimmed; null when it is empty or out of range.
	 */
	public String getLine(int nLineNumber) throws IOException
	{
		StringReader stringReader = null;
		BufferedReader bufferedReader = null;
		try
		{
			stringReader = new StringReader(sSource.toString());
			bufferedReader = new BufferedReader(stringReader);
			String sLine = null;
			for (int i = 0; i < nLineNumber; ++i)
				sLine = bufferedReader.readLine();

			return TextUtils.isEmpty(sLine) ? null : sLine.trim();
		}
		finally
		{
			Utils.closeSafely(bufferedReader, stringReader);
		}
	}
}
