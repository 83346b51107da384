package com.pelvera.exceptions;

/**
 * A module or plugin that the app asks for is not part of this build or not installed.
 */
public class PluginNotInstalledException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PluginNotInstalledException(String sMessage) {
        super(sMessage);
    }
}
