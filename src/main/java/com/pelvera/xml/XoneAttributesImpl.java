/*
 * Stores element attributes as name/value pairs in insertion order and exposes them through a
 * SAX-style Attributes view, where an index is a position in that order. It can be filled from a
 * pull parser's current tag or copied from another instance. It can be edited with setValue or
 * deleteAttribute, and written to or read from a Parcel as a string map. No namespace data is
 * kept: every URI is empty and every type is "string".
 */
package com.pelvera.xml;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.android.utils.ParcelableUtils;
import com.pelvera.interfaces.IXoneAttributes;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;

public class XoneAttributesImpl implements IXoneAttributes{

    public static final Parcelable.Creator<XoneAttributesImpl> CREATOR =
        new Parcelable.Creator<XoneAttributesImpl>() {
            @Override
            public XoneAttributesImpl createFromParcel(Parcel in) {
                return new XoneAttributesImpl(in);
            }

            @Override
            public XoneAttributesImpl[] newArray(int size) {
                return new XoneAttributesImpl[size];
            }
        };

    /**
     * Insertion order keeps the index lookups stable; putting an existing name again changes its
     * value but not its position.
     */
    private final LinkedHashMap<String, String> mapAttributes;

    public XoneAttributesImpl(final XmlPullParser parser){
        mapAttributes = new LinkedHashMap<String, String>();
        if (parser == null){
            return;
        }

        // If the parser reports the same name twice, the attribute keeps its first position and
        // its last value.
        final int nCount = parser.getAttributeCount();
        if (nCount > 0){
            for (int i = 0; i < nCount; i++){
                mapAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        }
    }

    public XoneAttributesImpl(final XoneAttributesImpl attrs){
        mapAttributes = new LinkedHashMap<String, String>();

        if (attrs == null){
            return;
        }

        final int nCount = attrs.getLength();
        if (nCount <= 0){
            return;
        }

        // The copy goes through the index API, so each step walks the source keys from the start.
        for (int i = 0; i < nCount; i++){
            mapAttributes.put(attrs.getLocalName(i), attrs.getValue(i));
        }

    }

    @Override
    public int getLength(){
        return mapAttributes.size();
    }

    /**
     * This is a linear walk over the keys; a negative index or one past the end returns an empty
     * string.
     */
    @Override
    public String getLocalName(final int index){
        int i = 0;
        for (String key: mapAttributes.keySet()){
            if (i == index){
                return key;
            }
            i++;
        }
        return "";
    }

    @Override
    public String getQName(final int index){
        return getLocalName(index);
    }

    @Override
    public String getType(final int index){
        return "string";
    }

    @Override
    public String getURI(final int index){
        return "";
    }

    @Override
    public String getValue(final int index){
        return mapAttributes.get(getLocalName(index));
    }

    /**
     * The uri is ignored and only the local name is compared; -1 means the name is absent.
     * getIndex(qName) reaches here with a null uri.
     */
    @Override
    public int getIndex(final String uri, final String localName){
        int i = 0;
        for (String key: mapAttributes.keySet()){
            if (key.equals(localName)){
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public int getIndex(String qName){
        return getIndex(null, qName);
    }

    @Override
    public String getType(final String uri, final String localName){
        return "string";
    }

    @Override
    public String getType(final String qName){
        return "string";
    }

    @Override
    public String getValue(final String uri, final String localName){
        return mapAttributes.get(localName);
    }

    @Override
    public String getValue(final String qName){
        return mapAttributes.get(qName);
    }

    @Override
    public void setValue(final String sName, final String sValue){
        mapAttributes.put(sName, sValue);
    }

    @Override
    public void clearAll(){
        mapAttributes.clear();
    }

    @Override
    public void deleteAttribute(String attr){
        mapAttributes.remove(attr);
    }

    /**
     * This is the map's live key view, so removing a name from it also removes that attribute.
     */
    public Collection<String> getAttrsNames(){
        return mapAttributes.keySet();
    }

    /**
     * The map is read in the format writeToParcel produces, into a new LinkedHashMap given to
     * ParcelableUtils.
     */
    public XoneAttributesImpl(Parcel in) {
        mapAttributes = (LinkedHashMap<String, String>) ParcelableUtils.readStringMap(in, new LinkedHashMap<String, String>());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.writeStringMap(dest, mapAttributes);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
