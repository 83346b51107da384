/*
 * A Runnable that appends one item to a shared CopyOnWriteArrayList and then asks the list adapter
 * for a full notifyDataSetChanged instead of a positional insert notice.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.interfaces.IListItem;

import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;

public class AddItemRunnable implements Runnable {

    private final CopyOnWriteArrayList<IListItem> lstItems;

    private final IListItem newListItem;

    private final IXoneListAdapter listAdapter;

    public AddItemRunnable(CopyOnWriteArrayList<IListItem> lstItems, IListItem newListItem,
                            IXoneListAdapter listAdapter) {
        this.lstItems = lstItems;
        this.newListItem = newListItem;
        this.listAdapter = listAdapter;
    }

    @Override
    public void run() {
        lstItems.add(newListItem);
        listAdapter.notifyDataSetChanged();
    }
}
