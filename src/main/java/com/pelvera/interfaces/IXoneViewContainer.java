package com.pelvera.interfaces;

/**
 * View group that holds the views of one data object.
 */
public interface IXoneViewContainer {
    Object getObjectId();
}
