package com.pelvera.android.framework.views;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;

/**
 * Container of a type="Z" property with viewmode="slideview": one object at a time, side by side;
 * changeView (the row's slide button) moves to the next object, and after the last back to the
 * first.
 */
public class XOneContentSlider extends XOneContentRecyclerView {

    private int nCurrentPosition;

    public XOneContentSlider(Context context) {
        super(context);
        new PagerSnapHelper().attachToRecyclerView(this);
    }

    @Override
    protected LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }

    public void changeView() {
        final int nCount = getAdapter() == null ? 0 : getAdapter().getItemCount();
        if (nCount == 0)
            return;
        final LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            final int nVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
            if (nVisiblePosition != NO_POSITION)
                nCurrentPosition = nVisiblePosition;
        }
        nCurrentPosition = (nCurrentPosition + 1) % nCount;
        smoothScrollToPosition(nCurrentPosition);
    }
}
