package com.pelvera.interfaces;

/**
 * Ordered list of XML nodes, as returned by the Select methods of IXmlNode.
 */
public interface IXmlNodeList extends Iterable<IXmlNode> {
    void addNode(IXmlNode node);

    int count();

    void clear();

    IXmlNode get(int i);

    boolean exist(String tag, String attribute, String value);
}
