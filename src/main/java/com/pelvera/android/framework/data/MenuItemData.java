package com.pelvera.android.framework.data;

import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.xml.XmlUtils;

import xone.utils.NumberUtils;

/**
 * One entry of appwizard.xml (a "menus" or an "item" node): the collection it opens, its caption,
 * icon and background image, the panel collection, and the mode and mask it is opened with.
 * Mode 0 opens the collection as a list; any other mode opens an edit view for a new object.
 */
public class MenuItemData {

    private final String sCollName;
    private final String sCaption;
    private final String sIconPath;
    private final String sImagenBKPath;
    private final String sPanel;
    private final int nMode;
    private final int nMask;

    public MenuItemData(xoneApp app, IXmlNode node) {
        sCollName = XmlUtils.GetNodeAttr(node, "coll");
        sIconPath = XmlUtils.GetNodeAttr(node, "icon");
        sImagenBKPath = XmlUtils.GetNodeAttr(node, "imgbk");
        sPanel = XmlUtils.GetNodeAttr(node, "panel");
        nMode = NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(node, "mode"), 0);
        nMask = NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(node, "mask"), 0);

        // Without a caption the entry shows the title of its collection, else the collection name.
        String sText = XmlUtils.GetNodeAttr(node, "caption");
        if (TextUtils.isEmpty(sText) && !TextUtils.isEmpty(sCollName))
            sText = getCollectionTitle(app, sCollName);
        sCaption = TextUtils.isEmpty(sText) ? sCollName : sText;
    }

    private static String getCollectionTitle(xoneApp app, String sCollName) {
        try {
            IXoneApp appData = app == null ? null : app.appData();
            if (appData == null)
                return null;
            IXoneCollection coll = appData.GetCollection(sCollName);
            return coll == null ? null : coll.CollPropertyValue("title");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCollName() {
        return sCollName;
    }

    public String getCaption() {
        return sCaption;
    }

    public String getIconPath() {
        return sIconPath;
    }

    public String getImagenBKPath() {
        return sImagenBKPath;
    }

    public String getPanel() {
        return sPanel;
    }

    public int getMode() {
        return nMode;
    }

    public int getMask() {
        return nMask;
    }
}
