/*
 * Copies bundled application folders from the APK assets into the app's data directory on a
 * background thread, then tells the UI what to do next. doInBackground scans the top-level asset
 * folders and treats a folder as an application when it contains the license file named by a
 * string resource. Each such folder is copied recursively into "app_<name>" beside the files
 * directory, and a running count is published that onProgressUpdate turns into a progress dialog
 * and a handler message. When no app was copied, it starts embedded live mode, launches the setup
 * screen of installed live apps, or shows a no-app notice. Exceptions are returned rather than
 * thrown, and onPostExecute reports them.
 */
package com.pelvera.android.framework.asynctasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IMainEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import xone.utils.IniFileHandler;

public class CreateAppFromAssetsAsyncTask extends AsyncTask<Void, Integer, Exception> {
    private static final String TAG = "CreateAppFromAssetsAsyncTask";

    /**
     * Receives messages from both the worker thread and the UI thread; the activity's handling of
     * CONTINUE_ON_CREATE, CHECKING_LIVE_SERVER and UPDATE_ASSET_DIALOG drives the next step.
     */
    private final Handler handler;
    private final WeakReference<IMainEntry> weakReferenceMainEntryActivity;
    /**
     * Both counters accumulate across recursive copyFilesFromAssets calls and across every
     * application folder, so the maximum grows while copying proceeds.
     */
    private int nCurrentFileCount;
    private int nMaxFilesCount;
    /**
     * Set on the first progress update so the dialog is shown once, and dismissed in onPostExecute
     * only if it was actually shown.
     */
    private boolean bIsAssetProgressDialogShown;

    public CreateAppFromAssetsAsyncTask(final IMainEntry mainEntryActivity, Handler h) {
        weakReferenceMainEntryActivity = new WeakReference<IMainEntry>(mainEntryActivity);
        handler = h;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        Thread.currentThread().setName(TAG);

        // Keeps the name from the last qualifying folder, so with several app folders only the
        // last name reaches the handler.
        String sAppName = "";
        try {
            xoneApp oApp = xoneApp.get();
            // Parent of the files directory, so app folders sit next to "files" rather than inside
            // it.
            String sDataFilesPath = oApp.getFilesDir().getParent();

            String[] arrFolders = getAssets().list("");
            if (arrFolders != null) {
                for (String folderFilename : arrFolders) {
                    if (isAssetsApplicationFolder(folderFilename)) {
                        // For example, asset folder "app_Demo" gives "demo" and the target
                        // "<parent>/app_demo".
                        sAppName = getAppNameFromFolder(folderFilename).toLowerCase();

                        if (!TextUtils.isEmpty(sAppName)) {
                            File folder = new File(sDataFilesPath + "/app_" + sAppName);
                            // A directory that cannot be created aborts the whole task; the
                            // IOException is returned to onPostExecute.
                            if (!folder.exists() && !folder.mkdirs())
                                throw new IOException("doInBackground(): Error, cannot create directory " + folder.getAbsolutePath());

                            copyFilesFromAssets(folderFilename, folder.getAbsolutePath());
                        }
                    }
                }
            }

            // Reached after all folders are copied; the activity continues its startup with the
            // copied app's name under "appname".
            if (!TextUtils.isEmpty(sAppName)) {
                Message newMsg = handler.obtainMessage();
                newMsg.what = Utils.CONTINUE_ON_CREATE;
                Bundle b = new Bundle();
                b.putString("appname", sAppName);
                newMsg.setData(b);
                handler.sendMessage(newMsg);

                return null;
            }

            // From here on, no app was found in the assets.
            if (oApp.isXOneLiveEmbedded()) {
                oApp.startXOneLive(0);
                final mainEntry main = xoneApp.get().getMainEntry();
                if (main != null)
                    main.finish("CreateAppFromAssetsAsyncTask: Starting embedded XOneLive");

                return null;
            } else {
                // Each live app gets an explicit intent for its setup activity; NEW_TASK is needed
                // because the launch uses the application context, not an activity.
                final ArrayList<ApplicationInfo> apps = xoneApp.getOnlyXOneLiveApps();
                if (apps.size() > 0) {
                    Message newMsg = handler.obtainMessage();
                    newMsg.what = mainEntry.CHECKING_LIVE_SERVER;
                    handler.sendMessage(newMsg);
                    // The try wraps the whole loop, so one failed launch skips the remaining apps.
                    try {
                        for (ApplicationInfo appinfo : apps) {
                            Intent intent = new Intent();
                            intent.setClassName(appinfo.packageName, "com.pelvera.live.activities.LiveSetupActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            xoneApp.get().startActivity(intent);
                        }
                    } catch (Exception shouldntHappen) {
                        // Launch failures are ignored
                    }
                } else {
                    final IMainEntry mainEntryActivity = getMainEntryActivity();
                    if (mainEntryActivity != null)
                        mainEntryActivity.showNoAppInstalled();
                }
            }

            return null;
        } catch (Exception ex) {
            // Handed to onPostExecute on the UI thread for reporting.
            return ex;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        final IMainEntry mainEntryActivity = getMainEntryActivity();
        if (mainEntryActivity == null)
            return;

        // The dialog appears lazily, so when nothing is copied no dialog is ever shown.
        if (!bIsAssetProgressDialogShown) {
            mainEntryActivity.showDialog(Utils.ASSET_PROGRESS_DIALOG);
            bIsAssetProgressDialogShown = true;
        }

        Message newMsg = handler.obtainMessage();
        newMsg.what = Utils.UPDATE_ASSET_DIALOG;
        Bundle b = new Bundle();
        b.putString("assettitle", "Copiando datos....");
        b.putInt("assetmax", values[0]);
        newMsg.setData(b);
        handler.sendMessage(newMsg);
    }

    @Override
    protected void onPostExecute(Exception ex) {
        final IMainEntry mainEntryActivity = getMainEntryActivity();
        if (mainEntryActivity != null) {
            if (bIsAssetProgressDialogShown) {
                mainEntryActivity.dismissDialog(Utils.ASSET_PROGRESS_DIALOG);
                mainEntryActivity.removeDialog(Utils.ASSET_PROGRESS_DIALOG);
            }

            if (ex != null) {
                mainEntryActivity.handleError(ex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mainEntryActivity.finish("CreateAppFromAssetsAsyncTask.onPostExecute(): Exception handler button onClick()");
                    }
                });
            }
        } else if (ex != null) {
            ex.printStackTrace();
        }
    }

    /**
     * Null when the activity was collected or already destroyed, so callers skip UI work instead
     * of touching a dead activity.
     */
    private IMainEntry getMainEntryActivity() {
        final IMainEntry mainEntryActivity = weakReferenceMainEntryActivity.get();
        if (mainEntryActivity == null)
            return null;
        else if (mainEntryActivity.isDestroyedCompat())
            return null;

        return mainEntryActivity;
    }

    /**
     * "app_sales" gives "sales"; a folder without the prefix is returned unchanged, and "app_"
     * alone gives an empty name, which the caller skips.
     */
    private static String getAppNameFromFolder(String sFolder) {
        final String APP_FOLDER_PREFIX = "app_";
        if (sFolder.startsWith(APP_FOLDER_PREFIX))
            return sFolder.substring(APP_FOLDER_PREFIX.length());

        return sFolder;
    }

    /**
     * Only direct entries are checked against the license_file string; listing a plain file yields
     * no entries and so returns false.
     */
    private static boolean isAssetsApplicationFolder(String sFolderPath) throws IOException {
        String[] arrFiles = getAssets().list(sFolderPath);
        if (arrFiles == null)
            return false;

        for (String sFile : arrFiles) {
            CharSequence sValidFile = xoneApp.getContext().getText(R.string.license_file);

            if (TextUtils.equals(sFile, sValidFile))
                return true;
        }

        return false;
    }

    /**
     * Streams the asset in 1 KB chunks and overwrites any existing target, unless
     * handleSpecialCases has already written it.
     */
    private static void copyFile(String in, String out) throws IOException {
        Utils.DebugLog(TAG, " Copying " + in + " to " + out);

        if (handleSpecialCases(in, out))
            return;

        InputStream inputStream = getAssets().open(in);
        FileOutputStream fileOutputStream = null;

        byte[] buffer = new byte[1024];
        int read;
        try {
            fileOutputStream = new FileOutputStream(out);
            while ((read = inputStream.read(buffer)) != -1)
                fileOutputStream.write(buffer, 0, read);
        } finally {
            Utils.closeSafely(fileOutputStream, inputStream);
        }
    }

    private static AssetManager getAssets() {
        return xoneApp.get().getAssets();
    }

    /**
     * Applies only to targets ending in "license.ini" that already exist and load. If the bundled
     * ini has no "license" value while the existing one does, the bundled ini is written with the
     * existing value, so a stored license survives a re-copy. Returning true means the copy is
     * already done.
     */
    private static boolean handleSpecialCases(String in, String out) throws IOException {
        if (TextUtils.isEmpty(out))
            return false;

        final String LICENSE_INI_NAME = "license.ini";
        final String LICENSE_NODE_NAME = "license";
        if (!out.endsWith(LICENSE_INI_NAME))
            return false;

        final File fOut = new File(out);
        final IniFileHandler outIni = new IniFileHandler();
        if (!outIni.LoadFile(fOut))
            return false;

        final IniFileHandler inIni = new IniFileHandler();
        InputStream is = null;
        try {
            is = getAssets().open(in);
            inIni.LoadFile(is);
        } finally {
            Utils.closeSafely(is);
        }

        String value = outIni.getValue(LICENSE_NODE_NAME);
        // Falls back to a plain copy when the bundled file has its own license value or the
        // existing file has none.
        if (!TextUtils.isEmpty(inIni.getValue(LICENSE_NODE_NAME)) || TextUtils.isEmpty(value))
            return false;

        inIni.setValue(LICENSE_NODE_NAME, value);
        inIni.save(fOut);

        return true;
    }

    /**
     * Joins the non-empty parts with the separator and drops the trailing one, so ("app_demo",
     * "img") becomes "app_demo/img". Any path that cannot be opened as a file, for any reason,
     * counts as a folder.
     */
    private static boolean isAssetsFolder(String... params) {
        boolean bIsFolder = false;
        InputStream inputStream = null;

        try {
            StringBuilder sbFolderName = new StringBuilder();
            for (String s : params) {
                if (!TextUtils.isEmpty(s)) {
                    sbFolderName.append(s);
                    sbFolderName.append(File.separator);
                }
            }

            String sFolderName = sbFolderName.toString();
            if (sFolderName.endsWith(File.separator)) {
                int nLen = sFolderName.length() - 1;
                sFolderName = sFolderName.substring(0, nLen);
            }

            inputStream = getAssets().open(sFolderName);
        } catch (Exception err) {
            // A path that cannot be opened as a file is treated as a folder
            bIsFolder = true;
        } finally {
            Utils.closeSafely(inputStream);
        }

        return bIsFolder;
    }

    /**
     * Every listed entry, whether a file or a folder, adds to both counters, so the reported total
     * counts directories as well as files.
     */
    private void copyFilesFromAssets(String sFrom, String sTo) throws IOException {
        final String[] arrFileList = getAssets().list(sFrom);
        if (arrFileList == null)
            return;

        nMaxFilesCount += arrFileList.length;

        for (String sFilename : arrFileList) {
            nCurrentFileCount += 1;
            // Queues onProgressUpdate on the UI thread; the copy does not wait for it.
            publishProgress(nMaxFilesCount, nCurrentFileCount);

            if (isAssetsFolder(sFrom, sFilename)) {
                File folder = new File(sTo, sFilename);
                if (!folder.exists() && !folder.mkdirs())
                    throw new IOException("copyFilesFromAssets(): Error, cannot create directory " + folder.getAbsolutePath());

                // Asset paths always use "/", while the target uses the absolute path of the
                // created folder.
                copyFilesFromAssets(sFrom + "/" + sFilename, folder.getAbsolutePath());
            } else
                copyFile(sFrom + "/" + sFilename, sTo + "/" + sFilename);

        }
    }
}
