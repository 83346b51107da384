/*
 * Checked exception with a message or a cause; callers must catch or declare it.
 */
package com.pelvera.live.exceptions;

public class InvalidApplicationException extends Exception {

	public InvalidApplicationException(String sError) {
		super(sError);
	}

	public InvalidApplicationException(Throwable rT)
	{
		super(rT);
	}

}
