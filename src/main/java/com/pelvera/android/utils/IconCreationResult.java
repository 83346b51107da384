/*
 * Immutable holder pairing an app name with a boolean result, both fixed at construction.
 */
package com.pelvera.android.utils;

public class IconCreationResult {
	
	private final String sAppName;
	private final boolean bResult;
	
	public IconCreationResult (String sAppName, boolean bResult) {
		this.sAppName = sAppName;
		this.bResult = bResult;
	}
	
	public String getAppName () {
		return this.sAppName;
	}
	
	public boolean getResult () {
		return this.bResult;
	}
	
}
