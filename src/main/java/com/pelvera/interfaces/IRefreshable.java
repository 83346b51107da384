/*
 * Declares a view that redraws itself from the app, its content, a data object, a property and
 * style data, plus sizes and positions.
 */
package com.pelvera.interfaces;

import android.content.Context;

import com.pelvera.properties.PropData;

/**
 * View that draws itself again for a data object.
 */
public interface IRefreshable {
    /**
     * The flags and sizes are boxed Boolean and Integer, so null compiles for any of them;
     * unboxing a null one throws NullPointerException.
     */
    void refreshView(Context context, IXoneAndroidApp app, IEditBaseContent content, IXoneObject item, PropData prop,
                     Boolean forceRefresh, Boolean fromServer, Boolean reset, Boolean includeChilds, IXoneCSSBaseObject styleData,
                     Integer iCurrentSize, Integer iCurrentPosition, Integer iDefaultSize, Integer iDefaultMinSize,
                     Integer iDefaultMaxSize, Integer iDefaultPosition, Integer iElementWidth);
}
