package com.pelvera.interfaces;

/**
 * Script debugger of an application.
 */
public interface IDebugger {
}
