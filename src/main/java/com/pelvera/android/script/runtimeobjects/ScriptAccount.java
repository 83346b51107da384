/*
 * Wraps one android.accounts.Account for scripts; newInstance reuses the same account, so calling
 * the object from script gives another wrapper over it.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.Account;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

/**
 * An account of the device as scripts see it (AccountManager): its name and type.
 */
public class ScriptAccount extends BaseRuntimeObject
{
	private final Account account;
	private final IScriptRuntime scriptRuntime;

	public ScriptAccount(Account account, IScriptRuntime scriptRuntime)
	{
		super(null, "Account");
		this.account = account;
		this.scriptRuntime = scriptRuntime;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new ScriptAccount(account, scriptRuntime);
	}

	public Account getWrappedAccount()
	{
		return account;
	}

	@ScriptAllowed
	public String getAccountName()
	{
		// Null when the wrapper holds no account, instead of throwing; getAccountType does the
		// same.
		return account == null ? null : account.name;
	}

	@ScriptAllowed
	public String getAccountType()
	{
		return account == null ? null : account.type;
	}
}
