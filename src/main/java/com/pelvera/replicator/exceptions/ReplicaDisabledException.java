package com.pelvera.replicator.exceptions;

/**
 * The application has replication turned off, so no replica descriptor is loaded for it.
 */
public class ReplicaDisabledException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ReplicaDisabledException(String sMessage) {
        super(sMessage);
    }
}
