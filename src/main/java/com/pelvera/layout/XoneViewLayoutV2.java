package com.pelvera.layout;

import android.text.TextUtils;

import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Hashtable;

import xone.utils.NumberUtils;

/**
 * The view layout of a collection, built from its definition: the root holds one container per
 * group (keyed by the group's id), a group holds its props and frames, a frame its props. A prop
 * written outside any &lt;group&gt; goes to the group its "group" attribute names ("1" without
 * one). A container is visible wherever one of its children is.
 */
public class XoneViewLayoutV2 {
    private static final String DEFAULT_GROUP = "1";

    private final IXoneCollection collection;
    private XoneDataLayout rootLayout;

    public XoneViewLayoutV2(IXoneCollection collection) {
        this.collection = collection;
        rebuild();
    }

    private XoneViewLayoutV2(XoneDataLayout rootLayout) {
        this.collection = null;
        this.rootLayout = rootLayout;
    }

    public synchronized XoneDataLayout getRootLayout() {
        return rootLayout;
    }

    /**
     * Builds the layout again from the collection's definition.
     */
    public synchronized void rebuild() {
        if (collection == null)
            return;
        IXmlNode collNode = collection.getProperties();
        XonePropData rootProps = new XonePropData(collection.getName(), 0, null, null);
        XoneDataLayout root = new XoneDataLayout(rootProps, true, false, false);
        for (IXmlNode child : collNode.getChildren()) {
            String sName = child.getName();
            if ("group".equals(sName)) {
                String sId = child.getAttrValue("id");
                if (TextUtils.isEmpty(sId))
                    sId = child.getAttrValue("name");
                XoneDataLayout group = getGroup(root, sId);
                addChildren(group, child);
            } else if ("prop".equals(sName) || "frame".equals(sName)) {
                String sGroup = child.getAttrValue("group");
                XoneDataLayout group = getGroup(root, TextUtils.isEmpty(sGroup) ? DEFAULT_GROUP : sGroup);
                addElement(group, child);
            }
        }
        for (String sKey : root.getOrderedKeys())
            rootProps.setVisibility(rootProps.getVisibility() | root.get(sKey).getVisibility());
        rootLayout = root;
    }

    private static XoneDataLayout getGroup(XoneDataLayout root, String sId) {
        XoneDataLayout group = root.get(sId);
        if (group == null) {
            group = new XoneDataLayout(new XonePropData(sId, 0, null, null), true, false, false, true, false);
            root.addLayout(sId, group);
        }
        return group;
    }

    private void addChildren(XoneDataLayout container, IXmlNode node) {
        for (IXmlNode child : node.getChildren()) {
            String sName = child.getName();
            if ("prop".equals(sName) || "frame".equals(sName))
                addElement(container, child);
        }
    }

    private void addElement(XoneDataLayout container, IXmlNode node) {
        String sName = node.getAttrValue("name");
        if (TextUtils.isEmpty(sName))
            return;
        XoneDataLayout element;
        if ("frame".equals(node.getName())) {
            element = new XoneDataLayout(new XonePropData(sName, 0, null, null), true, false, false);
            addChildren(element, node);
            int nVisibility = 0;
            for (String sKey : element.getOrderedKeys())
                nVisibility |= element.get(sKey).getVisibility();
            element.getPropData().setVisibility(nVisibility);
        } else {
            Hashtable<String, IFormulaParser> formulas = collection.getFormulas();
            element = new XoneDataLayout(new XonePropData(sName,
                    NumberUtils.SafeToInt(node.getAttrValue("visible"), 1),
                    getFormula(formulas, node.getAttrValue("disableedit")),
                    getFormula(formulas, node.getAttrValue("disablevisible"))));
        }
        container.addLayout(sName, element);
        XonePropData containerProps = container.getPropData();
        containerProps.setVisibility(containerProps.getVisibility() | element.getVisibility());
    }

    private static IFormulaParser getFormula(Hashtable<String, IFormulaParser> formulas, String sFormula) {
        if (TextUtils.isEmpty(sFormula))
            return null;
        return formulas.get(sFormula.trim());
    }

    /**
     * The layout is built synchronously; this only waits for a rebuild running on another thread.
     */
    public synchronized void waitUntilReady() {
    }

    public void setHost(IXoneObject obj) throws InterruptedException {
        getRootLayout().setHost(obj);
    }

    /**
     * A copy with the elements visible in the given views (see XoneDataLayout.clone).
     */
    public XoneViewLayoutV2 clone(int visibilityMask) {
        return new XoneViewLayoutV2(getRootLayout().clone(visibilityMask));
    }

    /**
     * The child at the given position of a layout, in the order the children were added.
     */
    public static XoneDataLayout getElementPosition(XoneDataLayout layout, int position) {
        ArrayList<String> keys = layout.getOrderedKeys();
        if (position < 0 || position >= keys.size())
            return null;
        return layout.get(keys.get(position));
    }
}
