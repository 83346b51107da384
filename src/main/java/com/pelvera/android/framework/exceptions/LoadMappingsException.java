package com.pelvera.android.framework.exceptions;

/**
 * Loading mappings.xml failed while the app was being started.
 */
public class LoadMappingsException extends Exception {
    private static final long serialVersionUID = 1L;

    public LoadMappingsException(String sMessage) {
        super(sMessage);
    }

    public LoadMappingsException(Throwable cause) {
        super(cause);
    }
}
