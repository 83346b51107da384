package com.pelvera.android.framework.exceptions;

/**
 * Loading appwizard.xml (the main menu) failed while the app was being started.
 */
public class LoadAppWizardException extends Exception {
    private static final long serialVersionUID = 1L;

    public LoadAppWizardException(String sMessage) {
        super(sMessage);
    }

    public LoadAppWizardException(Throwable cause) {
        super(cause);
    }
}
