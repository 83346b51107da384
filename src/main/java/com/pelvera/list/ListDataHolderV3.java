package com.pelvera.list;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneDataLayout;

import java.util.Hashtable;

/**
 * Styles shared by every row of a content list, read once from the collection: one per property of
 * the row layout (getListPropCSS) and one per frame of it (getListFrameCSS). nGridPrefix 2 reads
 * the "grid-" variant of the attributes. Floating layouts are taken in too with bIncludeFloating.
 */
public class ListDataHolderV3 {

    private final Hashtable<String, XoneCSSBaseObject> mapPropCSS = new Hashtable<>();
    private final Hashtable<String, XoneCSSBaseObject> mapFrameCSS = new Hashtable<>();

    public ListDataHolderV3(IXoneCollection dataCollection, XoneDataLayout dataLayout, int nGridPrefix, boolean bIncludeFloating) throws Exception {
        if (dataLayout.getPropData() != null)
            mapFrameCSS.put(dataLayout.getPropData().getPropName(), new ListCSSObject(dataCollection, dataLayout.getPropData().getPropName(), nGridPrefix));
        fill(dataCollection, dataLayout, nGridPrefix, bIncludeFloating);
    }

    private void fill(IXoneCollection dataCollection, XoneDataLayout dataLayout, int nGridPrefix, boolean bIncludeFloating) throws Exception {
        for (String sKey : dataLayout.getOrderedKeys()) {
            final XoneDataLayout child = dataLayout.get(sKey);
            if (child.getPropData() == null)
                continue;
            final String sName = child.getPropData().getPropName();
            if (child.isContainer()) {
                mapFrameCSS.put(sName, new ListCSSObject(dataCollection, sName, nGridPrefix));
                fill(dataCollection, child, nGridPrefix, bIncludeFloating);
            } else {
                mapPropCSS.put(sName, new ListCSSObject(dataCollection, sName, nGridPrefix));
            }
        }
        if (bIncludeFloating) {
            for (XoneDataLayout floating : dataLayout.getFloatingLayouts().values()) {
                if (floating.getPropData() != null)
                    mapPropCSS.put(floating.getPropData().getPropName(), new ListCSSObject(dataCollection, floating.getPropData().getPropName(), nGridPrefix));
            }
        }
    }

    public Hashtable<String, XoneCSSBaseObject> getListPropCSS() {
        return mapPropCSS;
    }

    public Hashtable<String, XoneCSSBaseObject> getListFrameCSS() {
        return mapFrameCSS;
    }

    /**
     * Name, type and frame of a property or frame as the collection defines them.
     */
    private static class ListCSSObject extends XoneCSSBaseObject {
        ListCSSObject(IXoneCollection dataCollection, String sPropName, int nGridPrefix) throws Exception {
            super(dataCollection, sPropName, nGridPrefix);
        }
    }
}
