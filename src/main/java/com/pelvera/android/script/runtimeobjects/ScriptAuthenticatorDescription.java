package com.pelvera.android.script.runtimeobjects;

import android.accounts.AuthenticatorDescription;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

/**
 * An account authenticator of the device as scripts see it: the account type it handles and
 * the package it comes from.
 */
public class ScriptAuthenticatorDescription extends BaseRuntimeObject
{
	private final AuthenticatorDescription description;
	private final IScriptRuntime scriptRuntime;

	public ScriptAuthenticatorDescription(AuthenticatorDescription description, IScriptRuntime scriptRuntime)
	{
		super(null, "AuthenticatorDescription");
		this.description = description;
		this.scriptRuntime = scriptRuntime;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new ScriptAuthenticatorDescription(description, scriptRuntime);
	}

	@ScriptAllowed
	public String getAccountType()
	{
		return description.type;
	}

	@ScriptAllowed
	public String getPackageName()
	{
		return description.packageName;
	}
}
