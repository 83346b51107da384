/*
 * Reports an error given as a Throwable or as message text, each form optionally with a
 * DialogInterface click listener so the caller can supply a handler for a dialog button.
 */
package com.pelvera.interfaces;

import android.content.DialogInterface;

public interface IErrorHandler
{
  public abstract void handleError(Throwable oError);

  public abstract void handleError(Throwable oError, DialogInterface.OnClickListener oListener);

  public abstract void handleError(CharSequence sErrorMessage);

  public abstract void handleError(CharSequence sErrorMessage, DialogInterface.OnClickListener oListener);
}
