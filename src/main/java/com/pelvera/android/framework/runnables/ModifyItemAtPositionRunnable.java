/*
 * Inserts a list item into a shared copy-on-write list at a given position and then tells the list
 * adapter that this position changed. Because add shifts later items rather than replacing, the
 * position must lie between 0 and the list size, or add throws IndexOutOfBoundsException before
 * the adapter is notified.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.interfaces.IListItem;

import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;

public class ModifyItemAtPositionRunnable implements Runnable
{
    private final CopyOnWriteArrayList<IListItem> lstItems;
    private final int nPosition;
    private final IListItem newListItem;
    private final IXoneListAdapter listAdapter;

    public ModifyItemAtPositionRunnable( final CopyOnWriteArrayList<IListItem> lstItems,
    						final int nPosition,
    						final IListItem newListItem,
    						final IXoneListAdapter listAdapter
    )
    {
        super();

        this.lstItems = lstItems;
        this.nPosition = nPosition;
        this.newListItem = newListItem;
        this.listAdapter = listAdapter;
    }

    @Override
    public void run()
    {
        lstItems.add(nPosition, newListItem);
        listAdapter.notifyItemChangedAtPosition(nPosition);
    }
}
