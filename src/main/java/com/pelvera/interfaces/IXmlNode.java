/*
 * Declares an XML element node: name, text, attributes, events, parent and children, lookups by
 * tag with an optional key attribute, and insertion, removal and replacement of children.
 * Extending Parcelable lets a node be put into an Intent or Bundle.
 */
package com.pelvera.interfaces;

import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Element node of an in-memory XML tree (com.pelvera.xml.XmlNode).
 */
public interface IXmlNode extends Parcelable {
    void addChild(IXmlNode child, String strTagName, String strKeyName, String strKeyValue);

    void addFastChild(IXmlNode child, String strTagName, String strKeyName, String strKeyValue);

    String getName();

    String getText();

    boolean getBooleanText(boolean defValue);

    void setText(String val);

    IXoneAttributes getAttributes();

    ArrayList<String> getEvents();

    /**
     * Returns the children as an ArrayList, which the view layout iterates to find group, prop and
     * frame elements; getChildNodes gives them as an IXmlNodeList instead.
     */
    ArrayList<IXmlNode> getChildren();

    IXmlDocument getDocument();

    /**
     * The view layout tests what this returns with TextUtils.isEmpty, so there a missing attribute
     * and an empty value are treated alike.
     */
    String getAttrValue(String name);

    void setAttrValue(String name, String value);

    void deleteAttribute(String name);

    IXmlNode SelectSingleNode(String strTagName);

    IXmlNode SelectSingleNode(String strTagName, String strKeyName, String strKeyValue);

    IXmlNode SelectSingleNode(String strTagName, String strName, boolean bFound);

    IXmlNodeList SelectNodes(String strTagName);

    IXmlNodeList SelectNodes(String strTagName, String strName);

    IXmlNodeList SelectNodes(String strTagName, String strKeyName, String strKeyValue);

    IXmlNodeList SelectNodes(String strTagName, String strKeyName, String strKeyValue, boolean bMatch);

    IXmlNode getParentNode();

    void setParentNode(IXmlNode parentNode);

    IXmlNodeList getChildNodes();

    boolean hasChildNodes();

    boolean attrExists(String name);

    void setAttrs(IXoneAttributes val);

    IXoneAttributes getAttrs();

    void InsertBefore(IXmlNode newNode, IXmlNode refNode);

    void InsertAfter(IXmlNode newNode, IXmlNode refNode);

    boolean Remove(IXmlNode oNode);

    void replaceChild(IXmlNode oldChild, IXmlNode newChild);

    /**
     * Declared in an interface, this makes clone public and typed as IXmlNode, so callers need no
     * cast.
     */
    IXmlNode clone();
}
