package com.pelvera.layout;

import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.properties.PropData;

/**
 * A property (or group, or frame) as the view layout places it: its visibility mask (the
 * "visible" attribute: 1 edit view, other bits other views), its disable-edit and disable-visible
 * formulas, and whether it follows its previous sibling horizontally.
 */
public class XonePropData extends PropData {
    private int nVisibility;
    private boolean bHorizontalLayout;
    private IFormulaParser disableEdit;
    private IFormulaParser disableVisible;

    public XonePropData(PropData propData) {
        super(propData.getPropName());
        if (propData instanceof XonePropData) {
            XonePropData source = (XonePropData) propData;
            nVisibility = source.nVisibility;
            bHorizontalLayout = source.bHorizontalLayout;
            disableEdit = source.disableEdit;
            disableVisible = source.disableVisible;
        }
    }

    XonePropData(String sPropName, int nVisibility, IFormulaParser disableEdit, IFormulaParser disableVisible) {
        super(sPropName);
        this.nVisibility = nVisibility;
        this.disableEdit = disableEdit;
        this.disableVisible = disableVisible;
    }

    public int getVisibility() {
        return nVisibility;
    }

    public void setVisibility(int nVisibility) {
        this.nVisibility = nVisibility;
    }

    public void setHorizontalLayout(boolean bHorizontalLayout) {
        this.bHorizontalLayout = bHorizontalLayout;
    }

    public IFormulaParser getDisableEdit() {
        return disableEdit;
    }

    public IFormulaParser getDisableVisible() {
        return disableVisible;
    }
}
