package com.pelvera.android.script.exceptions;

/**
 * The signing certificates of an APK or plugin are missing or do not match the expected ones.
 */
public class SignatureException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SignatureException(String sMessage) {
        super(sMessage);
    }

    public SignatureException(String sMessage, Throwable cause) {
        super(sMessage, cause);
    }
}
