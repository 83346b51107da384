package com.pelvera.android.utils;

/**
 * How fast the active network is taken to be (Utils.getConnectionQuality); transfers size their
 * chunks by it.
 */
public enum ConnectionQuality {
    VERY_SLOW,
    SLOW,
    FAST,
    VERY_FAST
}
