/*
 * Declares an XML document with a root node, node creation under a parent, and loading from a
 * stream.
 */
package com.pelvera.interfaces;

import android.content.Context;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * XML document whose tree is made of IXmlNode.
 */
public interface IXmlDocument {
    IXmlNode getRootNode();

    IXmlNode createNode(IXmlNode parent, String name);

    /**
     * Throws XmlPullParserException when the data is not well-formed XML and IOException when
     * reading isData fails.
     */
    int Deserialize(Context context, String sRootPath, InputStream isData, boolean bUseTranslation) throws XmlPullParserException, IOException;
}
