/*
 * Expandable row that reuses the cached-row parent with no extra settings: its status is always
 * unspecified, and its child list starts empty for callers to fill through getChilds. Unlike the
 * cached expandable row it takes no expression, so it never reports expanded or collapsed.
 */
package com.pelvera.list;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExpandableListItemPropertiesV3 extends ListItemCachedV3 implements IExpandableListItem {

    private final CopyOnWriteArrayList<IListItem> lstChilds = new CopyOnWriteArrayList<IListItem>();

    public ExpandableListItemPropertiesV3(Hashtable<String, XoneCSSBaseObject> mapProperties, Hashtable<String, XoneCSSBaseObject> mapGridProperties, IXoneObject dataObject, XoneDataLayout xoneDataLayout) throws Exception {
      super(mapProperties, mapGridProperties, dataObject, xoneDataLayout);
    }

    @Override
    public CopyOnWriteArrayList<IListItem> getChilds() {
      return lstChilds;
    }

    @Override
    public Status getStatus() {
      return Status.UNSPECIFIED;
    }
}
