/*
 * Checked exception that can only be built through the static factories. When the given cause is
 * already an SQLException, the factories return that same instance instead of wrapping it again,
 * so an error passing through several layers stays a single exception.
 */
package com.pelvera.db.commons;

public class SQLException extends Exception {
    private SQLException(Throwable throwable) {
        super(throwable);
    }

    private SQLException(String message) {
        super(message);
    }

    private SQLException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public static SQLException createException(String message) {
        return new SQLException(message);
    }

    public static SQLException createException(Throwable throwable) {
        if (throwable instanceof SQLException)
            return (SQLException) throwable;
        return new SQLException(throwable);
    }

    public static SQLException createException(String message, Throwable throwable) {
        // In this case the message argument is dropped and the existing exception keeps its own.
        if (throwable instanceof SQLException)
            return (SQLException) throwable;
        return new SQLException(message, throwable);
    }
}
