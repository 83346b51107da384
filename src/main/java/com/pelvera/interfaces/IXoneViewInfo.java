package com.pelvera.interfaces;

/**
 * View that describes the property it shows.
 */
public interface IXoneViewInfo {
    XoneViewInfo getXoneViewInfo();
}
