/*
 * Declares a list view over a collection's objects, with get/set pairs for its paging state (last
 * index shown, end-of-records flag, refreshing flag), a call to fetch more records, refresh of a
 * row by position or of the current row, and setters that write picked values or dates into the
 * current row.
 */
package com.pelvera.interfaces;

import android.view.View;

import com.pelvera.properties.PropData;

import java.util.List;

/**
 * A list of the objects of a collection shown on screen, loaded page by page.
 */
public interface ICollectionListView {
    String getFilter();

    List<PropData> getListPropData();

    int getLastIndexObjectView();

    void setLastIndexObjectView(int nValue);

    boolean getRecordsEof();

    void setRecordsEof(boolean bValue);

    boolean getIsListViewRefreshing();

    void setIsListViewRefreshing(boolean bValue);

    void getMoreRecords();

    void refreshFooter(int nState);

    String getCellImgBK();

    void refreshItem(int nPosition) throws Exception;

    void refreshCurrentItem() throws Exception;

    void setSelectedView(View view, boolean bSelect);

    IXoneObject getSelectedObject();

    String getSelectedProperty();

    void setCurrentViewDataValue(Object[] values, boolean bExecuteOnChange);

    /**
     * Like the overload above, but the target property is named in sPropName; the values come as
     * an array, so one call can carry more than one value.
     */
    void setCurrentViewDataValue(String sPropName, Object[] values, boolean bExecuteOnChange);

    void setCurrentDateTimeValue(String sDate, String sTime, boolean bExecuteOnChange);

    void handleError(Throwable e);
}
