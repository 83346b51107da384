package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.IOException;

import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

/**
 * Script object IniParser: reads and writes .ini files (key=value lines under [section]
 * headers; keys before any header are in no section).
 * load(path), getValue([section,] key), setValue([section,] key, value), save([path]).
 */
public class IniParser extends BaseRuntimeObject
{
	private final IXoneApp appData;
	private final IniFileHandler iniFile = new IniFileHandler();

	public IniParser(Context context, IXoneApp appData)
	{
		super(context, "IniParser");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new IniParser(context, appData);
	}

	@ScriptAllowed
	public IniParser load(Object... args) throws IOException
	{
		Utils.CheckNullParameters("Load", args);
		Utils.CheckIncorrectParamCount("Load", args, 1);
		iniFile.LoadFileUnsafe(getScriptFile((IXoneAndroidApp) context, StringUtils.SafeToString(args[0])));
		return this;
	}

	/**
	 * "" when the section or the key is missing.
	 */
	@ScriptAllowed
	public String getValue(Object... args)
	{
		Utils.CheckNullParameters("GetValue", args);
		Utils.CheckIncorrectParamRange("GetValue", args, 1, 2);
		if (args.length == 1)
			return iniFile.getValue(StringUtils.SafeToString(args[0]));
		return iniFile.getValue(StringUtils.SafeToString(args[0]), StringUtils.SafeToString(args[1]));
	}

	@ScriptAllowed
	public IniParser setValue(Object... args)
	{
		Utils.CheckIncorrectParamRange("SetValue", args, 2, 3);
		if (args.length == 2)
			iniFile.setValue(StringUtils.SafeToString(args[0]), StringUtils.SafeToString(args[1]));
		else
			iniFile.setValue(StringUtils.SafeToString(args[0]), StringUtils.SafeToString(args[1]), StringUtils.SafeToString(args[2]));
		return this;
	}

	/**
	 * Writes to the given file, or back to the loaded one.
	 */
	@ScriptAllowed
	public IniParser save(Object... args) throws IOException
	{
		Utils.CheckIncorrectParamRange("Save", args, 0, 1);
		if (args == null || args.length == 0)
			iniFile.save();
		else
		{
			File file = getScriptFile((IXoneAndroidApp) context, StringUtils.SafeToString(args[0]));
			iniFile.save(file);
		}
		return this;
	}
}
