package com.pelvera.interfaces;

import android.content.Context;
import android.view.View;

/**
 * Factory of the views of a view plugin.
 */
public interface IXoneViewFactory {
    boolean isInitialized();

    void init(Context context);

    <T extends View> T getNewView(Context context);
}
