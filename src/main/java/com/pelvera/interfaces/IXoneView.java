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
                    Boolean bValue1, Boolean bValue2, Boolean bValue3, Boolean bValue4, IXoneCSSBaseObject cssItem,
                    int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nValue,
                    List<FrameBitmapData> lstFrameBitmaps, int nValue2, int nValue3) throws Exception;

    void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject, XoneDataLayout dataLayout,
                 Boolean bValue, IXoneCSSBaseObject cssItem,
                 int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nValue,
                 List<FrameBitmapData> lstFrameBitmaps, int nValue2, int nValue3) throws Exception;

    boolean isCreated();

    void setExternalEnabled(boolean bEnabled);

    IXoneCSSBaseObject getCSSItem();
}
