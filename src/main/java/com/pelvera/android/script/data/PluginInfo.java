package com.pelvera.android.script.data;

/**
 * A plugin found in another package: its package, the alias scripts use for it and the class
 * that implements it.
 */
public class PluginInfo
{
	private final String sPackageName;
	private final String sAlias;
	private final String sClassId;

	public PluginInfo(String sPackageName, String sAlias, String sClassId)
	{
		this.sPackageName = sPackageName;
		this.sAlias = sAlias;
		this.sClassId = sClassId;
	}

	public String getPackageName()
	{
		return sPackageName;
	}

	public String getAlias()
	{
		return sAlias;
	}

	public String getClassId()
	{
		return sClassId;
	}
}
