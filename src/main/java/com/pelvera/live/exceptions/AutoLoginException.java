/*
 * Unchecked login failure type built on LiveException, created from a message, a cause, or both.
 */
package com.pelvera.live.exceptions;

public class AutoLoginException extends LiveException {

	public AutoLoginException(CharSequence sError) {
		super(sError);		
	}
	
	public AutoLoginException(Throwable rT)
	{
		super(rT);
	}
	
	public AutoLoginException(CharSequence sError, Throwable rT)
	{
		super(sError, rT);
	}	
	
}
