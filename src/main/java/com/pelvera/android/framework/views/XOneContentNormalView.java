package com.pelvera.android.framework.views;

import android.content.Context;

/**
 * Default container of a type="Z" property: the contents' objects one under the other.
 */
public class XOneContentNormalView extends XOneContentRecyclerView {

    public XOneContentNormalView(Context context) {
        super(context);
    }
}
