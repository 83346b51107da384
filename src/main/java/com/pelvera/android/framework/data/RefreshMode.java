package com.pelvera.android.framework.data;

/**
 * How edit views refresh their controls after a change: the app node's "refresh-mode" attribute
 * ("manual", "auto", "full-auto"), read by xoneApp.setRefreshMode.
 */
public enum RefreshMode {
    Manual,
    Auto,
    FullAuto
}
