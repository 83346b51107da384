package com.pelvera.interfaces;

/**
 * Debugging context of an application.
 */
public interface IXoneDebugContext {
}
