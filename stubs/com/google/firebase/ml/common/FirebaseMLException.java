/*
 * Stand-in for Firebase ML's common exception (com.google.firebase:firebase-ml-common, no longer served by any
 * registry): a failure of a detector, with its code.
 */
package com.google.firebase.ml.common;

public class FirebaseMLException extends Exception
{
	public static final int INTERNAL = 13;

	private final int nCode;

	public FirebaseMLException(String sMessage, int nCode)
	{
		super(sMessage);
		this.nCode = nCode;
	}

	public int getCode()
	{
		return nCode;
	}
}
