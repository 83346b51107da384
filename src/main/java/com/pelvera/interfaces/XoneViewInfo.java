/*
 * Describes one field's view by type, field name and data object, and turns a drag event into new
 * left and top margin strings derived from the field's "lmargin" and "tmargin" properties, keeping
 * their unit.
 */
package com.pelvera.interfaces;

import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;

public class XoneViewInfo {

    private final String sType;
    private final String sFieldName;
    private final IXoneObject dataObject;
    private final IXoneCollection dataCollection;

    public XoneViewInfo(String sType, String sFieldName, IXoneObject dataObject) {
        this.sType = sType;
        this.sFieldName = sFieldName;
        this.dataObject = dataObject;
        // The owner collection is fetched once here; a null dataObject throws
        // NullPointerException.
        this.dataCollection = this.dataObject.getOwnerCollection();
    }

    public String getType() {
        return sType;
    }

    public String getName() {
        return sFieldName;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public IXoneCollection getDataCollection() {
        return dataCollection;
    }

    public String getCollectionName() {
        return dataCollection.getName();
    }

    private float getLeftMargin() throws Exception {
        final String sMargin = dataCollection.FieldPropertyValue(sFieldName, "lmargin");

        // Unit suffixes are stripped before parsing, with "px" removed before "p", so "12dp" and
        // "12px" both give 12.0; empty or null gives 0, and other text makes parseFloat throw
        // NumberFormatException.
        return TextUtils.isEmpty(sMargin) ? 0 : Float.parseFloat(sMargin.replace("px", "").replace("dp", "").replace("p", "").replace("%", ""));
    }

    private float getTopMargin() throws Exception {
        final String sMargin = dataCollection.FieldPropertyValue(sFieldName, "tmargin");

        return TextUtils.isEmpty(sMargin) ? 0 : Float.parseFloat(sMargin.replace("px", "").replace("dp", "").replace("p", "").replace("%", ""));
    }

    public String getNewLeftMargin(DragEvent event, View view) throws Exception {
        final float fMargin = getLeftMargin();
        final float fCurrentPosition = view.getX();

        // Scales the stored margin by the drop x over the view's current x and truncates: margin
        // "10dp", view x 100 and drop x 150 give 15, returned as "15dp". A view at x 0 makes the
        // float division Infinity, or NaN with a zero margin, which the cast turns into
        // Integer.MAX_VALUE or 0.
        final int lmargin = (int)(fMargin * event.getX() / fCurrentPosition);

        return lmargin + getLeftMarginUnit();
    }

    public String getNewTopMargin(DragEvent event, View view) throws Exception {
        final float fMargin = getTopMargin();
        final float fCurrentPosition = view.getY();
        // Same scaling on the y axis, using tmargin and the view's current y.
        final int tmargin = (int)(fMargin * event.getY() / fCurrentPosition);

        return tmargin + getTopMarginUnit();
    }

    public String getLeftMarginUnit() throws Exception {
        return getUnit(dataCollection.FieldPropertyValue(sFieldName, "lmargin"));
    }

    public String getTopMarginUnit() throws Exception {
        return getUnit(dataCollection.FieldPropertyValue(sFieldName, "tmargin"));
    }

    private static String getUnit(String sMargin) {
        // "%" and "dp" are tested before "p" because "5dp" also ends in "p"; a value with no known
        // suffix gets an empty unit, so the new margin is a bare number.
        if(TextUtils.isEmpty(sMargin))
            return "";
        else if(sMargin.endsWith("%"))
            return "%";
        else if(sMargin.endsWith("dp"))
            return "dp";
        else if(sMargin.endsWith("px"))
            return "px";
        else if(sMargin.endsWith("p"))
            return "p";

        return "";
    }
}
