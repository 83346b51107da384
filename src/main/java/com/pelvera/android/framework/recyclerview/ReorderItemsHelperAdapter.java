package com.pelvera.android.framework.recyclerview;

/**
 * Adapter side of the drag and swipe helper: moves and removes the rows it holds.
 */
public interface ReorderItemsHelperAdapter {

    boolean onItemMove(int nSrcPosition, int nDstPosition);

    void onItemDismiss(int nPosition);
}
