package com.pelvera.interfaces;

import android.os.Parcelable;

import org.xml.sax.Attributes;

/**
 * Attributes of an XML node, editable and parcelable.
 */
public interface IXoneAttributes extends Attributes, Parcelable {
    void setValue(String sName, String sValue);

    void clearAll();

    void deleteAttribute(String attr);
}
