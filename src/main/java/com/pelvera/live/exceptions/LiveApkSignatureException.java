/*
 * Unchecked, message-only exception outside the LiveException hierarchy.
 */
package com.pelvera.live.exceptions;

public class LiveApkSignatureException extends RuntimeException {

	public LiveApkSignatureException(String sError) {
		super(sError);
	}

}
