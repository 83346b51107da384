/*
 * Helpers that read attributes from IXmlNode objects while tolerating a null node, and that build
 * a condition-to-name map from an element's children.
 */
package com.pelvera.xml;

import android.text.TextUtils;

import com.pelvera.interfaces.IXmlNode;

import java.util.HashMap;

public class XmlUtils {
    public static String GetNodeAttr(IXmlNode oNode, String sName) {
        if (oNode == null)
            return null;
        return oNode.getAttrValue(sName);
    }

    /**
     * A missing or empty value yields sDefault, because TextUtils.isEmpty treats both null and
     * empty as empty.
     */
    public static String GetNodeAttr(IXmlNode oNode, String sName, String sDefault) {
        String sValue;

        if (oNode == null)
            return sDefault;
        sValue = oNode.getAttrValue(sName);
        return TextUtils.isEmpty(sValue) ? sDefault : sValue;
    }

    public static void GetValuesByConditions(HashMap<String, String> map, IXmlNode oActivityNode,
                                            String sDefaultValue) {
        if (oActivityNode == null) {
            map.put("##DEFAULT##", sDefaultValue);
            return;
        }

        for(IXmlNode oNode : oActivityNode.getChildNodes()) {
            String sConditions = XmlUtils.GetNodeAttr(oNode, "conditions", "##DEFAULT##");
            // Each token maps to the child's name; for example, conditions="a;b" with name="X"
            // puts a→X and b→X. Later children overwrite earlier keys.
            for(String s : sConditions.split(";")) {
                map.put(s, XmlUtils.GetNodeAttr(oNode, "name"));
            }
        }

        // The map is not cleared, so a default that a child or the caller already set is kept.
        if (!map.containsKey("##DEFAULT##"))
            map.put("##DEFAULT##", sDefaultValue);
    }
}
