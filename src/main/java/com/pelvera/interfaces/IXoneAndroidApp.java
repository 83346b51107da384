/*
 * Declares the application-wide contract: app name and file locations, file loading, display
 * settings such as base size, company colors and font scaling, foreground and background state,
 * the hotswap server and transport, the activity stack, drawable loading with size limits and
 * cache options, GPS start and stop, translation, shared preferences, system services, message
 * boxes and closing the app.
 */
package com.pelvera.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Random;

import xone.interfaces.IRuntimeObject;

public interface IXoneAndroidApp
{
  public abstract void initAllApp();

  public abstract String getAppName();

  /**
   * FileExist and LoadFile take a flag choosing absolute or relative paths; LoadFile may throw any
   * Exception.
   */
  public abstract boolean FileExist(String sFileName, boolean jAbsolute);

  public abstract InputStream LoadFile(String sFileName, boolean jAbsolute) throws Exception;

  /**
   * Changing the app name can fail with IOException.
   */
  public abstract void setAppName(String sAppName) throws IOException;

  public abstract File getFilesDir();

  public abstract File getCacheDir();

  public abstract String getFilesPath(String sSuffix);

  public abstract void setExitApp(boolean bValue);

  public abstract int getId();

  public abstract ApplicationInfo getApplicationInfo();

  public abstract Context getApplicationContext();

  public abstract Resources getResources();

  public abstract PackageManager getPackageManager();

  public abstract String getPackageName();

  public abstract String getString(int iResId);

  /**
   * Unlike LoadFile, this takes a Context and narrows failure to FileNotFoundException.
   */
  public abstract InputStream LoadFileThrowsFileNotFoundException(Context oContext, String sFileName)
      throws FileNotFoundException;

  public abstract void setEmsCompatibilityMode(boolean bValue);

  public abstract boolean getCompatibilityMode();

  public abstract String getAbsoluteFilePath();

  public abstract boolean isScaleFontsize();

  public abstract void setScaleFontsize(boolean bValue);

  public abstract int getBaseWidth();

  public abstract int getBaseHeight();

  /**
   * The company color is offered both as an int and as a string; the extra color only as a string.
   */
  public abstract int getCompanyColor();

  public abstract String getStringCompanyColor();

  public abstract String getCompanyExtraColor();

  /**
   * isInForeground and isInBackground are declared separately, each as its own query.
   */
  public abstract boolean isInForeground();

  public Random getRandomNumberGenerator();

  /**
   * Same flag pair as on HotswapServer.
   */
  public void setIsHotswappingCode(boolean bValue);

  public boolean isHotswappingCode();

  /**
   * getHotswapServer only returns the server; startHotswapServer returns it after starting and may
   * throw.
   */
  public HotswapServer getHotswapServer();

  public HotswapServerTransport getHotswapServerTransport();

  public HotswapServer startHotswapServer() throws Exception;

  /**
   * The generic return is unchecked, so a wrong Activity subtype fails with ClassCastException at
   * the caller.
   */
  public <T extends Activity> T getCurrentActivity();

  public String getFormatPathFile(String sPath);

  public String getExecutionPath();

  /**
   * Activities are keyed by int and held through WeakReferences, so get on an entry can return
   * null once its activity is garbage collected.
   */
  public SparseArray<WeakReference<IXoneActivity>> getActivityStack();

  public File getCodeCacheDir();

  /**
   * Same unchecked generic return, bounded by FragmentActivity.
   */
  public <T extends FragmentActivity> T getLastEditView();

  public IXoneActivity getActivityFromObject(IXoneObject oXoneObject);

  public boolean isInBackground();

  public IMainEntry getMainEntry();

  /**
   * No explicit public modifier, but as an interface member it is still public.
   */
  IXoneApp appData();

  public void addNewUserInterface();

  public IRuntimeObject GetReservedObject(String sFileName);

  /**
   * The color suggestion is a boxed Integer, so the signature allows null; the result is an int.
   */
  public int pushObject(IXoneObject oXoneObject, Integer oColorSuggestion);

  public Handler getCurrentHandler();

  public boolean isEmsCompatibilityMode();

  public void sendBroadcast(Intent intent);

  /**
   * The five loadExternalFixedDrawableFile overloads differ by Context, a media-store search flag
   * and a no-cache flag; all take a default width and height plus a maximum input image dimension
   * and may throw IOException.
   */
  public <T extends Drawable> T loadExternalFixedDrawableFile(final String sFileName, final int iDefaultWidth,
      final int iDefaultHeight, final int iMaxInputImageDimen) throws IOException;

  public <T extends Drawable> T loadExternalFixedDrawableFile(final String sFileName, final int iDefaultWidth,
      final int iDefaultHeight, final int iMaxInputImageDimen, final boolean bDontCacheResource) throws IOException;

  public <T extends Drawable> T loadExternalFixedDrawableFile(final Context oContext, final String sFileName,
      final int iDefaultWidth, final int iDefaultHeight, final int iMaxInputImageDimen) throws IOException;

  public <T extends Drawable> T loadExternalFixedDrawableFile(final Context oContext, final String sFileName, final boolean bSearchInMediaStore,
      final int iDefaultWidth, final int iDefaultHeight, final int iMaxInputImageDimen) throws IOException;

  public <T extends Drawable> T loadExternalFixedDrawableFile(final Context oContext, final String sFileName, final int iDefaultWidth,
      final int iDefaultHeight, final int iMaxInputImageDimen, final boolean bDontCacheResource) throws IOException;

  /**
   * Both loadExternalResFile overloads take a fallback drawable resource id and declare no checked
   * exception.
   */
  public <T extends Drawable> T loadExternalResFile(final String sFileName, final int iDrawableDefaultResId);

  public <T extends Drawable> T loadExternalResFile(final Context oContext, final String sFileName, final int iDrawableDefaultResId);

  /**
   * stopGps reports its outcome as a boolean; startGps takes a provider, a minimum time and a
   * minimum distance and may throw IOException.
   */
  public boolean stopGps();

  public void startGps(String sProvider, long lMinTime, int iMinDistance)
      throws IOException;

  /**
   * The GPS service instance is set and read through this pair.
   */
  public void setGpsInstance(IGpsService gpsInstance);

  public IGpsService getGpsInstance();

  public String getAppTheme();

  public boolean isMobileNetworkAvailable();

  /**
   * Declares Exception, so callers have to handle a failed launch.
   */
  public void launchEntryPoint()
      throws Exception;

  /**
   * The translation setting is set and read through this pair.
   */
  public void setUseTranslation(boolean b);

  public boolean useTranslation();

  public void editCustomObject(IXoneObject oXoneObjectValue);

  public SharedPreferences getSharedPreferences(String sFileName, int iMode);

  public Object getSystemService(String oService);

  /**
   * The title is given as a resource id while the message and help are strings.
   */
  public void showMessageBox(int idTitle, String idMessage, String idHelp, String sAlertButtonText,
      String sHelpButtonText, int iTimeoutButton250Ms);

  public void returnToLogin();

  /**
   * Takes a stack string and whether to log it, and may throw.
   */
  public void closeApplication(String sStack, boolean bLog)
      throws Exception;
}
