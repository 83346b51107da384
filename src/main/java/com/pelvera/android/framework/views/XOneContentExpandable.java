package com.pelvera.android.framework.views;

import android.content.Context;

/**
 * Container of a type="Z" property with viewmode="expandview": the contents' objects one under the
 * other, as XOneContentNormalView.
 */
public class XOneContentExpandable extends XOneContentRecyclerView {

    public XOneContentExpandable(Context context) {
        super(context);
    }
}
