package com.pelvera.android.framework.recyclerview;

/**
 * Row holder told when a drag or swipe of its row starts and ends.
 */
public interface ReorderItemsHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
