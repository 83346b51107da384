package com.pelvera.exceptions;

/**
 * An error whose message is meant for the user as it is (no bug report, no stack trace).
 */
public class XoneFailWithMessageException extends XoneGenericException {
    private static final long serialVersionUID = 1L;

    public XoneFailWithMessageException(int nCode, String sMessage) {
        super(nCode, sMessage);
    }
}
