/*
 * Unchecked exception whose message is taken from a CharSequence.
 */
package com.pelvera.android.framework.exceptions;

public class DatabaseNotFoundException extends RuntimeException {
    public DatabaseNotFoundException(CharSequence message) {
        super(message.toString());
    }
}
