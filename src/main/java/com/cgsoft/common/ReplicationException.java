package com.cgsoft.common;

/**
 * A replication step failed (queueing an operation, opening the replica database, sending).
 */
public class ReplicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReplicationException(CharSequence sMessage) {
        super(sMessage == null ? null : sMessage.toString());
    }

    /**
     * The message reads "(code) message", followed by the detail on a new line when there is one.
     */
    public ReplicationException(int nCode, String sMessage, String sDetail) {
        super("(" + nCode + ") " + sMessage + (sDetail == null || sDetail.length() == 0 ? "" : "\n" + sDetail));
    }
}
