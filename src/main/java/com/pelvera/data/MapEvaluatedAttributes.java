package com.pelvera.data;

import java.util.HashMap;

/**
 * Attribute values evaluated for one row of a list, by property (or frame) name and attribute
 * name. They take precedence over the collection's static attribute values.
 */
public class MapEvaluatedAttributes {

    private final HashMap<String, HashMap<String, Object>> mapValues = new HashMap<>();

    public synchronized boolean containsAttribute(String sPropName, String sAttributeName) {
        final HashMap<String, Object> mapProp = mapValues.get(sPropName);
        return mapProp != null && mapProp.containsKey(sAttributeName);
    }

    public synchronized Object getAttributeValue(String sPropName, String sAttributeName) {
        final HashMap<String, Object> mapProp = mapValues.get(sPropName);
        return mapProp == null ? null : mapProp.get(sAttributeName);
    }

    /**
     * Stores a value; IUpdatableCssObject.updateGridAttribute fills the map through this.
     */
    public synchronized void setAttributeValue(String sPropName, String sAttributeName, Object value) {
        HashMap<String, Object> mapProp = mapValues.get(sPropName);
        if (mapProp == null) {
            mapProp = new HashMap<>();
            mapValues.put(sPropName, mapProp);
        }
        mapProp.put(sAttributeName, value);
    }

    public synchronized void clear() {
        mapValues.clear();
    }
}
