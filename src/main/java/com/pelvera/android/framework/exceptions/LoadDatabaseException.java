package com.pelvera.android.framework.exceptions;

/**
 * Loading the application database failed while the app was being started.
 */
public class LoadDatabaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public LoadDatabaseException(String sMessage) {
        super(sMessage);
    }

    public LoadDatabaseException(Throwable cause) {
        super(cause);
    }
}
