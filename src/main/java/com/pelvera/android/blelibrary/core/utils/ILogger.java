package com.pelvera.android.blelibrary.core.utils;

/**
 * Logging sink that takes either a message id with arguments or plain text.
 */
public interface ILogger {
    /**
     * Log a message with id and args
     * @param nLevel Log level
     * @param nMessageId Message id
     * @param args Custom arguments
     */
    void log(int nLevel, int nMessageId, Object... args);

    /**
     * Log a simple message
     * @param nLevel Log level
     * @param sMessage Message
     */
    void log(int nLevel, String sMessage);
}
