package com.pelvera.interfaces;

/**
 * Host that can start a script debugging session.
 */
public interface IXoneDebuggingHost {
    void StartDebugging();
}
