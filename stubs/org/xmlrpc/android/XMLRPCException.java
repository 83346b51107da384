/*
 * Stand-in for org.xmlrpc.android.XMLRPCException of the android-xmlrpc client library, which no
 * package registry serves. Only the members the program calls.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Throwable cause) {
        super(cause);
    }
}
