package com.pelvera.android.script.exceptions;

/**
 * A script asked a runtime object for a property it does not implement.
 */
public class PropertyNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PropertyNotFoundException(String sMessage) {
        super(sMessage);
    }
}
