/*
 * Parses a call-like string such as "name(a, 'b', 3)" into a node name and an Object array of
 * parameters, all in the constructor. Quoted items become String, numbers become Double, and
 * anything else stays as its trimmed text.
 */
package com.pelvera.android.framework.data;

import android.text.TextUtils;

import java.util.ArrayList;

public class NodeData {

    private final String sNodeName;
    private final Object[] parameters;

    public NodeData(String sNodeCall) {
        if (TextUtils.isEmpty(sNodeCall)) {
            throw new IllegalArgumentException("NodeData(): Empty node attribute value");
        }

        // Check if we have parenthesis
        final int leftParenthesis = sNodeCall.indexOf('(');
        final int rightParenthesis = sNodeCall.lastIndexOf(')');
        // With no usable parenthesis pair the whole text is the name: "save" and ")x(" both yield
        // a null parameter array.
        if ((leftParenthesis == -1) || (rightParenthesis == -1) || (leftParenthesis > rightParenthesis)) {
            sNodeName = sNodeCall;
            parameters = null;
            return;
        }

        sNodeName = sNodeCall.substring(0, leftParenthesis);

        // The text between the first '(' and the last ')' is taken, so in "f(a(b))" the parameter
        // text is "a(b)".
        final String strParams = sNodeCall.substring(leftParenthesis + 1, rightParenthesis);
        final String[] arParams = strParams.split(","); //$NON-NLS-1$
        // An empty array only comes from text made of nothing but commas, for example "f(,)".
        // "f()" splits into one empty string, which is not a number and is kept as "".
        if (arParams.length <= 0) {
            parameters = null;
            return;
        }

        final ArrayList<Object> params = new ArrayList<Object>();
        for (String p : arParams) {
            if (null == p) {
                throw new IllegalArgumentException("Null parameter passed to NodeData()");
            }

            final String param = p.trim();
            if (param.startsWith("'") && param.endsWith("'")) {
                params.add(param.substring(1, param.length() - 1));
            } else {
                try {
                    // For example "3" becomes 3.0 and " x " becomes "x". Only the quote test above
                    // keeps a quoted "'3'" as the String "3".
                    params.add(Double.parseDouble(param));
                } catch (NumberFormatException e) {
                    params.add(param);
                }
            }
        }
        this.parameters = params.toArray();
    }

    public String getNodeName() {
        return sNodeName;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
