/*
 * Expandable list row built from property definitions whose status is always unspecified; the
 * constructor passes -2 and true to the parent, and callers fill the child list returned by
 * getChilds.
 */
package com.pelvera.list;

import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExpandableListItemProperties extends ListItemProperties implements IExpandableListItem {
    /**
     * A copy-on-write list, so iterating the children while others are added does not throw.
     */
    private final CopyOnWriteArrayList<IListItem> lstChilds = new CopyOnWriteArrayList<IListItem>();

    public ExpandableListItemProperties(IXoneObject dataObject, List<PropData> pProps, int maxLevels) throws Exception {
      super(-2, dataObject, pProps, maxLevels, true);
    }

    @Override
    public CopyOnWriteArrayList<IListItem> getChilds() {
      return lstChilds;
    }

    @Override
    public Status getStatus() {
      return IExpandableListItem.Status.UNSPECIFIED;
    }
}
