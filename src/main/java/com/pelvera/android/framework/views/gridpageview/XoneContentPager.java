package com.pelvera.android.framework.views.gridpageview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.pelvera.android.framework.views.XOneContentRecyclerView;

/**
 * Container of a type="Z" property with viewmode="gridview" and paging enabled: one page per
 * object, swiped sideways.
 */
public class XoneContentPager extends XOneContentRecyclerView {

    public XoneContentPager(Context context) {
        super(context);
        new PagerSnapHelper().attachToRecyclerView(this);
    }

    @Override
    protected LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }
}
