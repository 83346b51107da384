package com.pelvera.interfaces;

/**
 * Object that knows, per property, whether it is hidden or disabled.
 */
public interface IDynamicLayout {
    boolean isHidden();

    boolean isHidden(String sPropName);

    boolean isDisabled(String sPropName);
}
