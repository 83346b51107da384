/*
 * Wraps a platform RecoverableSecurityException together with an Intent of extra data so the pair
 * can travel as one unchecked exception. The string constants name the Intent extras and a command
 * value carried with it.
 */
package com.pelvera.android.framework.exceptions;

import android.app.RecoverableSecurityException;
import android.content.Intent;

public class CustomRecoverableSecurityException extends RuntimeException {

    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_URI = "uri";

    public static final String COMMAND_DELETE_FROM_CONTENT_PROVIDER = "delete_from_content_provider";

    private final RecoverableSecurityException recoverableSecurityException;
    private final Intent data;

    public CustomRecoverableSecurityException(final RecoverableSecurityException rse,
                                              final Intent data) {
        super(rse);

        this.recoverableSecurityException = rse;
        this.data = data;

        // Both arguments are required. The wrapped exception is already set as the cause before
        // either check throws.
        if (recoverableSecurityException == null) {
            throw new NullPointerException("rse == null");
        }
        if (data == null) {
            throw new NullPointerException("data == null");
        }
    }

    public RecoverableSecurityException getWrappedException() {
        return recoverableSecurityException;
    }

    public Intent getData() {
        return data;
    }
}
