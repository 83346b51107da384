/*
 * Unchecked exception carrying only a message; it does not extend LiveException.
 */
package com.pelvera.live.exceptions;

public class LiveApkIncompatibleException extends RuntimeException {

	public LiveApkIncompatibleException(String sError) {
		super(sError);		
	}	
}
