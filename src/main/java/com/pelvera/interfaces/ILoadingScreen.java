package com.pelvera.interfaces;

/**
 * The "loading" screen that an activity shows while it works.
 */
public interface ILoadingScreen {
    void show();

    void dismiss();

    int getVisibility();

    void setLoadingText(CharSequence sText);

    void setLoadingText(int nResId);
}
