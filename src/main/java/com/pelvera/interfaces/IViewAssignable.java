package com.pelvera.interfaces;

/**
 * Control whose shown value can be set again from a data object.
 */
public interface IViewAssignable {
    void refreshValue(IXoneObject dataObject, String sPropName) throws Exception;
}
