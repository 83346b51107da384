/*
 * Subclass of ContentFramePage whose four constructors pass their arguments straight to the
 * matching superclass constructors. It overrides nothing else, so it behaves exactly like
 * ContentFramePage but is a separate type that other code can check for or create.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;

public class ContentFramePageNotScrollable extends ContentFramePage {
    public ContentFramePageNotScrollable(Context context) {
        super(context);
    }

    public ContentFramePageNotScrollable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentFramePageNotScrollable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContentFramePageNotScrollable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
