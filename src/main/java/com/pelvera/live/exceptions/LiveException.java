/*
 * Unchecked root that the message-carrying exceptions extend; each CharSequence message is turned
 * into a String before it is stored.
 */
package com.pelvera.live.exceptions;

public class LiveException extends RuntimeException {

	/**
	 * Calls toString on the message, so a null CharSequence throws NullPointerException here.
	 */
	public LiveException(CharSequence sCause) {
		super(sCause.toString());
	}

	public LiveException(Throwable rT)
	{
		super(rT);
	}
	
	public LiveException(CharSequence sCause, Throwable rT) {
		super(sCause.toString(), rT);
	}

}
