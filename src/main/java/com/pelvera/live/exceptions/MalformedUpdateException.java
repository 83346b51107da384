/*
 * Unchecked LiveException subtype whose three constructors forward the message, the cause, or
 * both, unchanged.
 */
package com.pelvera.live.exceptions;

public class MalformedUpdateException extends LiveException {

	public MalformedUpdateException(CharSequence sCause) {
		super(sCause);
	}

	public MalformedUpdateException(Throwable rT)
	{
		super(rT);
	}

	public MalformedUpdateException(CharSequence sCause, Throwable rT)
	{
		super(sCause, rT);
	}

}
