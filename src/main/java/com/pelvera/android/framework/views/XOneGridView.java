package com.pelvera.android.framework.views;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import com.pelvera.android.utils.Utils;

/**
 * Container of a type="Z" property with viewmode="gridview": the contents' objects in a grid of
 * as many columns as the cell width fits in the screen width ("cell-width" of the contents).
 */
public class XOneGridView extends XOneContentRecyclerView {

    public XOneGridView(Context context) {
        super(context);
    }

    @Override
    protected LayoutManager createLayoutManager(Context context) {
        int nColumns = 1;
        try {
            final int nCellWidth = Utils.getDimensionFromString(context, getContentsCollection().CollPropertyValue("cell-width"),
                    getScreenWidth(), getScreenWidth(), getScreenWidth());
            if (nCellWidth > 0)
                nColumns = Math.max(1, getScreenWidth() / nCellWidth);
        } catch (Exception e) {
            handleError(e);
        }
        return new GridLayoutManager(context, nColumns);
    }
}
