/*
 * Declares what the framework needs from one of its activities, extending IErrorHandler: lifecycle
 * and visibility state, UI-thread access, refreshing views for a set of formula fields, result
 * codes, progress and loading dialogs, the bound data object and collection, control lookup by
 * name, animations, script execution state, file picking, permissions and lifecycle listeners.
 */
package com.pelvera.interfaces;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.data.LoadingDialogStatus;

import java.io.File;
import java.util.HashSet;

public interface IXoneActivity extends IErrorHandler
{
  public abstract boolean isDestroyedCompat();

  /**
   * Code running off the main thread that touches views goes through runOnUiThread, as in
   * Android's Activity.
   */
  public abstract void runOnUiThread(Runnable jAction);

  public abstract boolean isPaused();

  public abstract boolean isVisible();

  public abstract Integer getActivityID();

  public abstract Intent getIntent();

  /**
   * Takes the names of formula fields to refresh; the two-argument form adds a force flag.
   */
  public abstract void Refresh(HashSet<String> hsFormulasFields);

  public abstract void Refresh(boolean bForceRefresh, HashSet<String> hsFormulasFields);

  public abstract File getPhotoPath();

  public abstract void setPhotoPath(File jPhotoPath);

  public abstract Window getWindow();

  public abstract int getMaxScreenWidth();

  public abstract int getMaxScreenHeight();

  /**
   * The result code can be set alone or together with a data Intent; getResultCode reads it back.
   */
  public abstract void setResultCode(int iResultCode);

  public abstract int getResultCode();

  public abstract void setResultCodeAndData(int iResultCode, Intent oData);

  public abstract Handler getHandler();

  @Deprecated
  public abstract IXoneObject getCurrentXoneObject();

  public abstract boolean isRefreshing();

  /**
   * Takes a group position and a child position.
   */
  public abstract void setScrollSeleted(int iGroup, int iChild);

  public abstract void setSelectedView(View oTxView);

  public abstract void finishEditViewActivity();

  public abstract void finishEditViewActivity(int iResultCode);

  public abstract void setProgressDialog(ProgressDialog oPd);

  public abstract void setPropSelected(String sValue);

  public abstract String getPropSelected();

  public abstract void setRefreshChildren(boolean bValue);

  public abstract ILoadingScreen getLoadingScreen();

  public abstract IXoneViewDispatcher getDispatcher();

  /**
   * relayout and showGroup both return an int; showGroup takes varargs and may throw.
   */
  public abstract int relayout();

  public abstract int showGroup(Object... aoArgs) throws Exception;

  public abstract IXoneObject getDataObject();

  /**
   * Sets two flags at once, whether a script runs and whether its result dialog shows;
   * isExecutingScript reads the first.
   */
  public abstract void setIsExecutingScript(boolean bExecutingScript, boolean bShowResultDialog);

  public abstract boolean isExecutingScript();

  public abstract void editCustomObject(final IXoneObject oXoneObject);

  /**
   * This overload adds a collection number to the object being edited.
   */
  public abstract void editCustomObject(final IXoneObject oXoneObject, final int iCollectionNumber);

  /**
   * The generic return is unchecked, so assigning it to the wrong View subtype throws
   * ClassCastException at the call site.
   */
  public abstract <T extends View> T findControlByName(String sControlName);

  public abstract Typeface getDefaultTypeface();

  public abstract boolean isLandscape();

  public abstract boolean isPortrait();

  /**
   * Same unchecked generic return as findControlByName, bounded by ProgressDialog.
   */
  public abstract < T extends ProgressDialog> T getProgressDialog();

  public abstract IXoneCollection getDataCollection();

  /**
   * Hiding and showing script dialogs both take a LoadingDialogStatus.
   */
  public abstract void hideScriptDialogs(LoadingDialogStatus oLoadingDialogStatus);

  public abstract void showScriptDialogs(LoadingDialogStatus oLoadingDialogStatus);

  /**
   * AnimateProp and AnimateFrame take a data object and one resource id; AnimateView instead takes
   * two resource ids plus initial, in-between and final delays.
   */
  public abstract void AnimateProp(Context oContext, View oView, IXoneObject oDataObject, String sResourceId,
      boolean bTwoTracks, int iInitialDelay);

  public abstract void AnimateView(Context oContext, View oView, String sResourceId, String sResourceExId,
      boolean bTwoTracks, int iInitialDelay, int iInInBetween, int iFinalDelay);

  public abstract void AnimateFrame(Context oContext, View oView, IXoneObject oDataObject, String sResourceId,
      boolean bTwoTracks, int iInitialDelay);

  /**
   * Writes one named field's value into the given data object.
   */
  public abstract void UpdateDataObjecValue(IXoneObject oCurrentDataObject, String sFieldName, CharSequence sFieldValue);

  public abstract Context getApplicationContext();

  /**
   * Takes an integer error code with origin and exception text, apart from the IErrorHandler
   * methods.
   */
  public abstract void HandleErrors(int iErrorCode, CharSequence sOrigin, CharSequence sException);

  public abstract void startReplicator();

  /**
   * Takes varargs, returns an int and may throw.
   */
  public abstract int pickFile(Object... aoArgs) throws Exception;

  /**
   * These last three have no explicit public modifier, but as interface members they are still
   * public and abstract.
   */
  void requestNeededPermissions(PermissionsRequestTask oTask) throws Exception;

  /**
   * Listeners are added and removed one instance at a time.
   */
  void addLifecycleListener(IActivityLifecycleListener oLifecycleListener);

  void removeLifecycleListener(IActivityLifecycleListener oLifecycleListener);
}
