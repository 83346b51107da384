package com.pelvera.properties;

/**
 * A property (a &lt;prop&gt; of a collection's definition) as views and layouts refer to it.
 */
public class PropData {
    private final String sPropName;

    public PropData(String sPropName) {
        this.sPropName = sPropName;
    }

    public String getPropName() {
        return sPropName;
    }
}
