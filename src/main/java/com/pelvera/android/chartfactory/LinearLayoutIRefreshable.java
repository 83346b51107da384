/*
 * A horizontal layout that satisfies IRefreshable by handing every refreshView argument,
 * unchanged, to the static XOneChartFactory.refreshView.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.widget.LinearLayout;

import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IRefreshable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

public class LinearLayoutIRefreshable extends LinearLayout implements IRefreshable {
    public LinearLayoutIRefreshable(Context context) {
        super(context);
    }

    /**
     * This override declares no checked exceptions, so any exception from the factory reaches
     * callers only as an unchecked RuntimeException.
     */
    public void refreshView(Context context,
            IXoneAndroidApp app, IEditBaseContent content, IXoneObject item,
            PropData prop, Boolean forceRefresh, Boolean fromServer,
            Boolean reset, Boolean includeChilds, IXoneCSSBaseObject styleData,
            Integer iCurrentSize, Integer iCurrentPosition,
            Integer iDefaultSize, Integer iDefaultMinSize,
            Integer iDefaultMaxSize, Integer iDefaultPosition,
            Integer iElementWidth) {
        try {
            XOneChartFactory.refreshView(context, app, content, item, prop,
                    forceRefresh, fromServer, reset, includeChilds, styleData,
                    iCurrentSize, iCurrentPosition, iDefaultSize,
                    iDefaultMinSize, iDefaultMaxSize, iDefaultPosition,
                    iElementWidth);
        } catch (Exception e) {
            // The original exception is kept as the cause, so its stack trace still shows where
            // the factory failed.
            throw new RuntimeException(e);

        }
    }
}
