package com.cgsoft.common;

/**
 * Error codes carried by ReplicationException.
 */
public final class ReplicationErrorCodes {
    /** The SQL sentence could not be parsed for the replica queue. */
    public static final int RPLR_SYNTAX_ERROR = 1;
    /** The operation could not be written to the replica queue. */
    public static final int RPLR_DATA_ERROR = 2;

    private ReplicationErrorCodes() {
    }
}
