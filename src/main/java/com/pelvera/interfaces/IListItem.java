/*
 * Declares one row of a list: its id, index and data object, a selection flag, per-property frame
 * style, cell height, and separate border color and width for the normal and the selected state.
 */
package com.pelvera.interfaces;

import android.content.Context;

import com.pelvera.android.CSS.XoneCSSBaseObject;

/**
 * One row of a list screen.
 */
public interface IListItem {
    String getsID();

    int getIndex();

    IXoneObject getRealDataObject();

    void setIsSelected(boolean bValue);

    boolean isSelected();

    XoneCSSBaseObject getFrameItem(String sPropertyId);

    String getColorView();

    int getCellHeight();

    int getCellHeight(Context context, int nPatternHeight, int nMaxHeight, int nAvgHeight);

    int getBorderColor();

    int getSelectedBorderColor();

    int getBorderWidth();

    int getSelectedBorderWidth();

    String getGroupWidth();

    String getGroupHeight();
}
