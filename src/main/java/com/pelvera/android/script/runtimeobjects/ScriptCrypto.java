package com.pelvera.android.script.runtimeobjects;

/**
 * Script object crypto (xoneApp.GetReservedObject); it has no script members yet.
 */
public class ScriptCrypto extends BaseRuntimeObject
{
	public ScriptCrypto()
	{
		super(null, "ScriptCrypto");
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new ScriptCrypto();
	}
}
