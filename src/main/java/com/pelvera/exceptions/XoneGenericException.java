package com.pelvera.exceptions;

/**
 * An error of the runtime with its numeric error code (negative XOne error numbers such as
 * -1999 or -92119). Unchecked, so script and runtime code can pass it through.
 */
public class XoneGenericException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int m_nCode;

    public XoneGenericException(int nCode, String sMessage) {
        super(sMessage);
        m_nCode = nCode;
    }

    public int getCode() {
        return m_nCode;
    }
}
