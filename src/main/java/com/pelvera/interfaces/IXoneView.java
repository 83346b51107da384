/*
 * Declares a control for one property of a data object, with a method to build it, one to refresh
 * it, a created flag, an outside enable switch and its style data.
 */
package com.pelvera.interfaces;

import android.content.Context;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.layout.XoneDataLayout;

import java.util.List;

/**
 * A control of an edit or list screen, built for one property of a data object.
 */
public interface IXoneView {
    void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject, XoneDataLayout dataLayout,
                    Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden, Boolean bIsDisabled, IXoneCSSBaseObject cssItem,
                    int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
                    List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception;

    /**
     * Takes the arguments of createView except bFloating, bIsSeparator and bIsHidden, so a refresh
     * passes the disabled state again but not the floating, separator or hidden flags.
     */
    void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject, XoneDataLayout dataLayout,
                 Boolean bIsDisabled, IXoneCSSBaseObject cssItem,
                 int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
                 List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception;

    boolean isCreated();

    void setExternalEnabled(boolean bEnabled);

    IXoneCSSBaseObject getCSSItem();
}
