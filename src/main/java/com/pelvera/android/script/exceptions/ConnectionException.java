/*
 * Unchecked exception for connection failures that takes any CharSequence as its message, with an
 * optional cause.
 */
package com.pelvera.android.script.exceptions;

public class ConnectionException extends RuntimeException {
    public ConnectionException(CharSequence text, Throwable e) {
        super(text.toString(), e);
    }

    public ConnectionException(CharSequence text) {
        super(text.toString());
    }
}
