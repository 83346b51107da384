package com.pelvera.interfaces;

/**
 * Control that can float over the others.
 */
public interface IFloatingView {
    void setFloating(boolean bFloating);

    boolean isFloating();
}
