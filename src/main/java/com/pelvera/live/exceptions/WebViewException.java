/*
 * Unchecked exception whose CharSequence message is turned into a String, so a null message throws
 * NullPointerException.
 */
package com.pelvera.live.exceptions;

public class WebViewException extends RuntimeException {

	public WebViewException(CharSequence sCause) {
		super(sCause.toString());
	}
	
}
