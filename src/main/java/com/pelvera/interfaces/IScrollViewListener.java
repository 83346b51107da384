package com.pelvera.interfaces;

import android.view.View;

/**
 * Scroll view that tells a listener when it scrolls.
 */
public interface IScrollViewListener {
    void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener);

    interface OnScrollChangedListener {
        void onScrollChanged(View view, int l, int t, int oldl, int oldt);
    }
}
