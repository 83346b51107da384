/*
 * Holds an ordered list of XML nodes behind the IXmlNodeList interface. It can be passed between
 * Android components as a Parcelable, and CREATOR calls the Parcel constructor to rebuild it from
 * what writeToParcel wrote. Callers append with addNode and read by index or by iteration.
 */
package com.pelvera.xml;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import xone.utils.StringUtils;

public class XmlNodeList implements IXmlNodeList, Parcelable{
    private static final long serialVersionUID = 5978891532056835360L;

    public static final Parcelable.Creator<XmlNodeList> CREATOR =
        new Parcelable.Creator<XmlNodeList>() {
            @Override
            public XmlNodeList createFromParcel(Parcel in) {
                return new XmlNodeList(in);
            }

            @Override
            public XmlNodeList[] newArray(int size) {
                return new XmlNodeList[size];
            }
        };

    private final ArrayList<IXmlNode> m_nodes;

    public XmlNodeList(){
        m_nodes = new ArrayList<IXmlNode>();
    }

    /**
     * The collection is copied, so adding to or removing from either list afterwards leaves the
     * other unchanged.
     */
    public XmlNodeList(Collection<IXmlNode> nodes){
        m_nodes = new ArrayList<IXmlNode>(nodes);
    }

    /**
     * This must mirror writeToParcel, which writes a single list; the IXmlNode class loader is
     * used to resolve the node classes.
     */
    public XmlNodeList(Parcel in) {
        m_nodes = in.readArrayList(IXmlNode.class.getClassLoader());
    }

    @Override
    public void addNode(IXmlNode node){
        m_nodes.add(node);
    }

    @Override
    public int count(){
        return m_nodes.size();
    }

    @Override
    public void clear(){
        if (m_nodes != null){
            m_nodes.clear();
        }
    }

    /**
     * Any index outside 0..count()-1 returns null instead of throwing; with three nodes, both
     * get(3) and get(-1) give null.
     */
    @Override
    public IXmlNode get(int i){
        if (i >= 0) {
            if ((i < m_nodes.size()) &&
                    (m_nodes.size() != 0)) {
                return m_nodes.get(i);
            }
        }

        return null;
    }	

    @Override
    public Iterator<IXmlNode> iterator(){
        return m_nodes.iterator();
    }

    /**
     * The tag must match exactly, and then the attribute value, passed through SafeToString, must
     * equal value; the first hit returns true. Any exception during the scan is printed and the
     * result is false.
     */
    @Override
    public boolean exist(String tag, String attribute, String value){
        try{
            for(IXmlNode node: m_nodes){
                if (node.getName().equals(tag)){
                    if (StringUtils.SafeToString(node.getAttrValue(attribute)).equals(value))
                        return true;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeList(m_nodes);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
