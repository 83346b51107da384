package com.pelvera.interfaces;

/**
 * Parameter of a remote call made through a connection.
 */
public interface CallParameter {
    Object getParameter();
}
