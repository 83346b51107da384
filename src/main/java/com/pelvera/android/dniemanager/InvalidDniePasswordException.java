package com.pelvera.android.dniemanager;

/**
 * The card refused the PIN given for its certificates; the reader is disabled.
 */
public class InvalidDniePasswordException extends RuntimeException {

	public InvalidDniePasswordException(String sMessage) {
		super(sMessage);
	}
}
