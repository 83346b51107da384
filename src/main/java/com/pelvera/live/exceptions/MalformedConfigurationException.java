/*
 * Unchecked LiveException subtype for bad configuration; every constructor passes straight to the
 * matching LiveException constructor, so a null message fails the same way.
 */
package com.pelvera.live.exceptions;

public class MalformedConfigurationException extends LiveException {

	public MalformedConfigurationException(CharSequence sCause) {
		super(sCause);
	}

	public MalformedConfigurationException(Throwable rT)
	{
		super(rT);
	}

	public MalformedConfigurationException(CharSequence sCause, Throwable rT)
	{
		super(sCause, rT);
	}

}
