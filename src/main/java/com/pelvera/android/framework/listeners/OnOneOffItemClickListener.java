package com.pelvera.android.framework.listeners;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item click listener that lets one click through and ignores the next ones until reset() is
 * called, so a quick double tap on a menu entry does not open the same screen twice.
 */
public abstract class OnOneOffItemClickListener implements AdapterView.OnItemClickListener {

    private boolean bClicked;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (bClicked)
            return;
        bClicked = true;
        onOneOffItemClick(parent, view, position, id);
    }

    /**
     * Called for the first click after creation or after reset().
     */
    public abstract void onOneOffItemClick(AdapterView<?> parent, View view, int position, long id);

    /**
     * Lets the next click through again.
     */
    public void reset() {
        bClicked = false;
    }
}
