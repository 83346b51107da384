/*
 * Unchecked exception whose message is the given CharSequence's toString.
 */
package com.pelvera.android.utils;

public class PermissionsException extends RuntimeException {
    public PermissionsException(CharSequence msg) {
        super(msg.toString());
    }
}
