package com.pelvera.interfaces;

import xone.interfaces.IRuntimeObject;

/**
 * Creates the runtime objects that scripts ask for by name.
 */
public interface IXoneObjectFactory {
    IRuntimeObject CreateObject(String sName);

    IRuntimeObject CreateObjectEx(Object[] oValues);
}
