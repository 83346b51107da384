package com.pelvera.properties;

/**
 * An attribute looked for among the properties of a collection (XoneRuntimeUtils): a boolean
 * attribute matches a property whose value, read with default boolDefault, equals boolValue; a
 * text attribute matches one whose value equals strDefault.
 */
public class AttributeData {
    public String Name;
    public boolean isBoolValue;
    public boolean boolValue;
    public boolean boolDefault;
    public String strDefault;

    /**
     * A boolean attribute.
     */
    public AttributeData(String sName, boolean bValue, boolean bDefault) {
        Name = sName;
        isBoolValue = true;
        boolValue = bValue;
        boolDefault = bDefault;
    }
}
