package com.pelvera.android.utils;

import java.io.File;

/**
 * A shortcut to be made for an installed app: the app name and its icon file.
 */
public class IconCreationTask {

	private final String sAppName;
	private final File fIcon;

	public IconCreationTask (String sAppName, File fIcon) {
		this.sAppName = sAppName;
		this.fIcon = fIcon;
	}

	public String getAppName () {
		return this.sAppName;
	}

	public File getIcon () {
		return this.fIcon;
	}
}
