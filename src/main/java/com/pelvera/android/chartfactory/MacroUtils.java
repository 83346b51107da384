/*
 * Reads the semicolon-separated "macros" attribute of a contents node and turns each entry into a
 * macro setting on a collection. createMacrosArray finds the contents name from the item's
 * property, looks the node up in the owner collection and splits the attribute into entries.
 * EvaluateMacros then splits each entry of the form name(value) with getMacroName and
 * getMacroValue. Each value is passed through the item's PrepareSqlString before it is stored, and
 * an entry with no value sets its macro to null.
 */
package com.pelvera.android.chartfactory;

import android.text.TextUtils;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

public class MacroUtils {
    public static void EvaluateMacros(
            IXoneObject item, IXoneCollection coll, 
            String[] arrMacros) throws Exception {
        if (arrMacros == null) {
            return;
        }

        if (arrMacros.length <= 0) {
            return;
        }

        for (String s : arrMacros) {

            String sMacroName = getMacroName(s);
            String sMacroValue = getMacroValue(s);

            // An entry "CODE(5)" sets CODE to the prepared "5". A bare "CODE" sets CODE to null.
            // An empty entry gives a null name and is skipped.
            if (sMacroName != null && sMacroValue != null) {

                coll.setMacro(sMacroName, item.PrepareSqlString(sMacroValue));


            } else if (sMacroName != null) {

                coll.setMacro(sMacroName, null);
            }
        }
    }

    /**
     * Returns the text before the first "(", or the whole string when there is none; null or empty
     * input gives null.
     */
    public static String getMacroName(String p_sVal) {
        try {
            if (TextUtils.isEmpty(p_sVal)) {
                return null;
            }

            int iPos = p_sVal.indexOf("(");

            if (iPos < 0) {
                return p_sVal;
            }

            if (iPos >= p_sVal.length()) {
                return null;
            }

            return p_sVal.substring(0, iPos);
        } catch (Exception ex) {
            return null;
        }
    }

    
    /**
     * Returns the text between the first "(" and the last ")", or up to the end when there is no
     * ")". For "CODE(5)", start 4+1=5 and end 6 give "5". "CODE()" gives null because start 5 is
     * not below end 5. A null argument fails inside the try and also gives null.
     */
    public static String getMacroValue(String p_sVal) {
        try {

            int iStart = p_sVal.indexOf("(");

            if (iStart < 0) {
                return null;
            }

            int iEnd = p_sVal.lastIndexOf(")");

            if (iEnd < 0) {
                iEnd = p_sVal.length();
            }

            iStart = iStart + 1;

            if (iStart >= iEnd) {
                return null;
            }

            return p_sVal.substring(iStart, iEnd);
        } catch (Exception ex) {
            return null;
        }
    }


    public static String[] createMacrosArray(IXoneObject item, String sProp)
            throws Exception {
        if (item == null || sProp == null) {
            return null;
        }
        String sContentsName = item.FieldPropertyValue(sProp, "contents");

        IXmlNode node = item.getOwnerCollection().GetNode("contents", "name",
                sContentsName);

        if (node == null) {
            return null;
        }

        String sMacros = node.getAttrValue("macros");

        if (TextUtils.isEmpty(sMacros)) {
            return null;
        }

        // Java's split drops trailing empty strings, so "A(1);B(2);" yields two entries; empty
        // entries in the middle stay and are skipped later because their name is null.
        return sMacros.split(";");
    }

}
