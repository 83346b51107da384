package com.pelvera.interfaces;

/**
 * Replication settings of an application.
 */
public interface IAppDescriptor {
    String[] getReplicaAddress();

    int getReplicaPort();

    int getTimeOut();

    boolean doLogon() throws Exception;
}
