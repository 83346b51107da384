package com.pelvera.interfaces;

/**
 * Style data of a property or frame.
 */
public interface IXoneCSSBaseObject {
    String getPropName();

    String getPropFrame();

    String getPropType();
}
