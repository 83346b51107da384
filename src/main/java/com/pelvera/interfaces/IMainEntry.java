/*
 * Declares the entry screen's contract, extending IErrorHandler: starting activities, showing,
 * removing and dismissing dialogs by id, the no-app-installed dialog, quitting, strings and
 * typeface, and requesting permissions through a PermissionsRequestTask.
 */
package com.pelvera.interfaces;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import com.pelvera.android.utils.PermissionsRequestTask;

public interface IMainEntry extends IErrorHandler
{
  public abstract void startActivity(Intent jIntent);

  public abstract void showDialog(int iDialogId);

  public abstract void removeDialog(int iDialogId);

  public abstract void dismissDialog(int iDialogId);

  public abstract AlertDialog getNoAppInstalledDialog();

  public abstract void setNoAppInstalledDialog(AlertDialog oDialog);

  public abstract void showNoAppInstalled();

  public abstract void quitApp();

  /**
   * The quitApp overloads differ in whether all activities close and whether a result code and
   * Intent are passed back.
   */
  public abstract void quitApp(boolean bCloseAllActivities);

  public abstract void quitApp(boolean bCloseAllActivities, int iResultCode, Intent jIntent);

  public abstract Context getApplicationContext();

  public abstract String getString(int iResId);

  /**
   * Takes a stack trace string, unlike Activity.finish.
   */
  public abstract void finish(String sStacktrace);

  public abstract boolean isDestroyedCompat();

  public abstract Typeface getDefaultTypeface();

  public abstract void quitApp(int iResultCode, Intent jIntent);

  public abstract void resetOnOneOffClickListener();

  /**
   * May throw, so callers have to handle a failed permission request.
   */
  public abstract void requestNeededPermissions(final PermissionsRequestTask oTask) throws Exception;
}
