/*
 * A Runnable that inserts one item at a fixed index into a shared CopyOnWriteArrayList and then
 * tells the list adapter about the insertion at that index. It stores the list and adapter it was
 * given rather than copies.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.interfaces.IListItem;

import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;

public class AddItemAtPositionRunnable implements Runnable {

    private final CopyOnWriteArrayList<IListItem> lstItems;

    private final int nPosition;

    private final IListItem newListItem;

    private final IXoneListAdapter listAdapter;

    public AddItemAtPositionRunnable(CopyOnWriteArrayList<IListItem> lstItems, int nPosition,
                                     IListItem newListItem, IXoneListAdapter listAdapter) {
        this.lstItems = lstItems;
        this.nPosition = nPosition;
        this.newListItem = newListItem;
        this.listAdapter = listAdapter;
    }

    @Override
    public void run() {
        // nPosition must lie between 0 and the list size at run time, or the list's add throws
        // IndexOutOfBoundsException before the adapter is notified.
        lstItems.add(nPosition, newListItem);
        listAdapter.notifyItemInsertedAtPosition(nPosition);
    }
}
