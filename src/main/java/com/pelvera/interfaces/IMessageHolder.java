package com.pelvera.interfaces;

/**
 * Localized messages by key.
 */
public interface IMessageHolder {
    String GetMessage(String sKey, String sDefault);
}
