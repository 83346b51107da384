/*
 * Wraps a cached list row that can hold child rows and records whether it starts expanded,
 * collapsed or unspecified. The parent class builds the cached row first. The constructor then
 * reads the expression as a long from the data object and fixes the status once. Callers fill the
 * child list through getChilds.
 */
package com.pelvera.list;

import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExpandableListItemCachedV3 extends ListItemCachedV3 implements IExpandableListItem {

    private final CopyOnWriteArrayList<IListItem> lstChilds = new CopyOnWriteArrayList<IListItem>();
    private final Status                          status;

    public ExpandableListItemCachedV3(Hashtable<String, XoneCSSBaseObject> mapProperties, Hashtable<String, XoneCSSBaseObject> mapGridProperties, IXoneObject dataObject, XoneDataLayout propLayout, String expandableExpression) throws Exception {
      super(mapProperties, mapGridProperties, dataObject, propLayout);

      if (TextUtils.isEmpty(expandableExpression))
        status = Status.UNSPECIFIED;
      else {
        // Only 0 and 1 map to a state; any other result, such as 2 or -1, leaves the status
        // unspecified, as does an empty expression.
        long lRet = dataObject.GetLong(expandableExpression);

        if (lRet == 0)
          status = Status.COLLAPSED;
        else if (lRet == 1)
          status = Status.EXPANDED;
        else
          status = Status.UNSPECIFIED;
      }
    }

    @Override
    public CopyOnWriteArrayList<IListItem> getChilds() {
      return lstChilds;
    }

    @Override
    public Status getStatus() {
      return status;
    }
}
