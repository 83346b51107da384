package es.gob.jmulticard.ui.passwordcallback;

import android.content.Context;

/**
 * Stand-in for jmulticard's dialog handler contract: whoever answers the card's PIN requests.
 */
public interface DialogUIHandler {

    char[] showPasswordDialog(int nDialogType);

    int showConfirmDialog(String sMessage);

    Context getAndroidContext();
}
