package com.pelvera.interfaces;

import xone.interfaces.IRuntimeScope;

/**
 * The script engine that runs an application's scripts.
 */
public interface IScriptRuntime {
    IRuntimeScope getCurrentScope();

    int getCurrentCodeLine();
}
