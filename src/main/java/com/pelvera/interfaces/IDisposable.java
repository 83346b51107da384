package com.pelvera.interfaces;

/**
 * Object that frees its resources when disposed.
 */
public interface IDisposable {
    boolean dispose();
}
