/*
 * Hands a fixed PIN to the card library's password callback instead of asking the user, and treats
 * any repeated request as a sign that the PIN was rejected.
 */
package com.pelvera.android.dniemanager;

import android.content.Context;
import android.text.TextUtils;

import es.gob.jmulticard.ui.passwordcallback.DialogUIHandler;

public class PasswordHandler implements DialogUIHandler {

	private final DnieManagerImplementation dnieManager;
	private final CharSequence sPin;
	private boolean bFirst;

	public PasswordHandler(DnieManagerImplementation dnieManager, CharSequence sPin) {

		super();

		if (dnieManager == null)
			throw new NullPointerException("DnieManager instance cannot be null");

		// TextUtils.isEmpty turns away both null and a zero-length PIN.
		if (TextUtils.isEmpty(sPin))
			throw new NullPointerException("PIN code cannot be null");

		this.dnieManager = dnieManager;
		this.sPin = sPin;
		bFirst = true;

	}

	@Override
	public char[] showPasswordDialog(int nDialogType) {

		// Each call after the first tells the manager the earlier PIN failed, then returns the
		// same PIN again.
		if (!bFirst)
			dnieManager.onInvalidPassword();

		bFirst = false;

		return sPin.toString()
			.toCharArray();

	}

	@Override
	public Context getAndroidContext() {
		return null;
	}

	@Override
	public int showConfirmDialog(String sMessage) {
		return 0;
	}

}
