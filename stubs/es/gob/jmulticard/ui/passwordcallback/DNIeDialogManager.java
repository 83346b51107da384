package es.gob.jmulticard.ui.passwordcallback;

/**
 * Stand-in for jmulticard's dialog manager: holds the handler the key store asks for the PIN.
 */
public final class DNIeDialogManager {

    private static DialogUIHandler dialogUIHandler;

    private DNIeDialogManager() {
    }

    public static void setDialogUIHandler(DialogUIHandler handler) {
        dialogUIHandler = handler;
    }

    public static DialogUIHandler getDialogUIHandler() {
        return dialogUIHandler;
    }
}
