/*
 * Shows a folder browser activity that lists one current folder at a time and lets the user go up,
 * go back, switch between list and grid layouts and filter by search text. Intent extras set the
 * extension filter, a picture-only start folder, a start path and flags for the up button.
 * onCreate reads them, picks the start folder, wires the views and starts the first load. Each
 * navigation step changes fCurrentPath, pushes it on historyStack and calls runNewLoadFilesTask,
 * which cancels the previous load before starting a new one on the serial executor. Exceptions
 * from clicks and back presses end up in an error dialog that offers a bug report.
 */
package com.pelvera.android.browser.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.adapters.XoneFilesAdapter;
import com.pelvera.android.browser.threads.LoadFilesAsyncTask;
import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.util.Stack;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;

public class XoneFileBrowser extends AppCompatActivity implements View.OnClickListener, TextWatcher {
    /**
     * Only the latest load is kept; stopLoadFileTask cancels it before a new one replaces it and
     * when the activity is destroyed.
     */
    private LoadFilesAsyncTask loadFilesTask;

    /**
     * Extension filter from the "extensions" extra, "*.*" when absent, handed unchanged to every
     * load.
     */
    private String sExtensions;
    private boolean bPictureOnly;
    private String sPath;
    /**
     * Start folder fixed by initPaths; with both flag bits set, the up button stops acting once
     * the current folder equals it.
     */
    private File fInitialPath;
    private File fCurrentPath;

    private int nFlags;

    private XoneFilesAdapter filesAdapter;

    private RecyclerView vFilesRecycler;
    private AppCompatAutoCompleteTextView vSearchText;
    private TextView vCurrentPathText;

    /**
     * Read by other classes through getThumbnailSize and isInGridMode; onClick always sets both
     * together with the span count.
     */
    private int nThumbnailSize;
    private boolean bIsInGridMode;

    /**
     * The top entry is normally the folder on screen, which popFromHistoryStack relies on.
     */
    private final Stack<File> historyStack = new Stack<File>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The title bar must be removed before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_activity_layout);
        // Order matters: parameters feed initPaths (sPath, bPictureOnly) and initViews (nFlags),
        // and the first load needs both the adapter and fCurrentPath.
        getParameters();
        initPaths();
        initViews();
        runNewLoadFilesTask();
    }

    @Override
    public void onBackPressed(){
        try {
            doOnBack();
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Cancels a pending load with interruption allowed so it does not keep running for a
        // closed activity.
        stopLoadFileTask();
    }

    private GridLayoutManager getGridLayoutManager() {
        // The cast holds because initViews always installs a GridLayoutManager; list mode is
        // simply a grid with one span.
        return ((GridLayoutManager)vFilesRecycler.getLayoutManager());
    }

    private int getSizeInPixels(int nSizeInDpi) {
        // Converts dp to pixels with the screen density, truncating, so 72 dp at density 2.0 gives
        // 144 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nSizeInDpi, getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        int nId = v.getId();

        try {

            if (nId == R.id.file_browser_up_one_folder_button) {
                // Flag 1 disables the up button, flag 2 re-enables it above the initial path
                if (
                        ((nFlags & 1) == 0) ||
                        ((nFlags & 2) > 0 &&
                                !fInitialPath.equals(fCurrentPath))
                ) {
                    // With flags 3 and the current folder equal to the start folder, the tap is
                    // ignored; with flags 1 alone the listener is never attached, so this branch
                    // is not reached.
                    doUpOneFolder();
                }
            }
            else if (nId == R.id.file_browser_list_mode_button) {
                bIsInGridMode = false;
                // The layouts are one column at 72 dp, two at 144 dp, three at 96 dp and four at
                // 72 dp; notifyDataSetChanged rebinds the rows so they can pick up the new size
                // and mode.
                nThumbnailSize = getSizeInPixels(72);
                getGridLayoutManager().setSpanCount(1);
                filesAdapter.notifyDataSetChanged();
            }
            else if (nId == R.id.file_browser_small_grid_mode_button) {
                bIsInGridMode = true;
                nThumbnailSize = getSizeInPixels(144);
                getGridLayoutManager().setSpanCount(2);
                filesAdapter.notifyDataSetChanged();
            }
            else if (nId == R.id.file_browser_medium_grid_mode_button) {
                bIsInGridMode = true;
                nThumbnailSize = getSizeInPixels(96);
                getGridLayoutManager().setSpanCount(3);
                filesAdapter.notifyDataSetChanged();
            }
            else if (nId == R.id.file_browser_big_grid_mode_button) {
                bIsInGridMode = true;
                nThumbnailSize = getSizeInPixels(72);
                getGridLayoutManager().setSpanCount(4);
                filesAdapter.notifyDataSetChanged();
            }
            else if (nId == R.id.file_browser_back_button) {
                doOnBack();
            }
            else if (nId == R.id.file_browser_exit_button) {
                finish();
            }

        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Get parameters
     */
    private void getParameters() {
        // Missing extras yield the defaults given here; a null path leaves initPaths to choose
        // another folder.
        Bundle extras = IntentUtils.SafeGetExtras(getIntent());
        sExtensions = BundleUtils.SafeGetString(extras, "extensions", "*.*");
        bPictureOnly = BundleUtils.SafeGetBoolean(extras, "pictureonly", false);
        sPath = BundleUtils.SafeGetString(extras, "path", null);
        nFlags = BundleUtils.SafeGetInteger(extras, "flags", 0);
    }

    private void initViews() {
        vFilesRecycler = (RecyclerView)findViewById(R.id.file_browser_files_grid_view);

        filesAdapter = new XoneFilesAdapter(getContext());

        // Starts as a two-column grid with 144 dp thumbnails, the same state the small grid button
        // sets.
        bIsInGridMode = true;
        nThumbnailSize = getSizeInPixels(144);

        vFilesRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
        vFilesRecycler.setAdapter(filesAdapter);

        // Same rule as in onClick: the up listener is attached unless bit 1 is set without bit 2.
        if ((nFlags & 1) == 0 ||
            (nFlags & 2) > 0
        ) {
            ImageButton vUpOneFolderButton = (ImageButton) findViewById(R.id.file_browser_up_one_folder_button);
            vUpOneFolderButton.setOnClickListener(this);
        }

        ImageButton vListModeButton = (ImageButton)findViewById(R.id.file_browser_list_mode_button);
        vListModeButton.setOnClickListener(this);

        ImageButton vSmallGridModeButton = (ImageButton)findViewById(R.id.file_browser_small_grid_mode_button);
        vSmallGridModeButton.setOnClickListener(this);

        ImageButton vMediumGridModeButton = (ImageButton)findViewById(R.id.file_browser_medium_grid_mode_button);
        vMediumGridModeButton.setOnClickListener(this);

        ImageButton vBigGridModeButton = (ImageButton)findViewById(R.id.file_browser_big_grid_mode_button);
        vBigGridModeButton.setOnClickListener(this);

        ImageButton vBackButton = (ImageButton)findViewById(R.id.file_browser_back_button);
        vBackButton.setOnClickListener(this);

        ImageButton vExitButton = (ImageButton)findViewById(R.id.file_browser_exit_button);
        vExitButton.setOnClickListener(this);

        vCurrentPathText = (TextView)findViewById(R.id.file_browser_current_path_text);

        vSearchText = (AppCompatAutoCompleteTextView) findViewById(R.id.file_browser_search_text);
        // Every text change restarts the load through onTextChanged.
        vSearchText.addTextChangedListener(this);
    }

    /**
     * Init paths (decides what path to use and add it to the history)
     */
    private void initPaths() {
        // Later checks override earlier ones: a readable directory from sPath beats the camera
        // folder, and external storage is the fallback when neither applies.
        if (bPictureOnly) {
            File fPath = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
            if (fPath.exists()) {
                fCurrentPath = fPath;
            }
        }

        if (!TextUtils.isEmpty(sPath)) {
            File fPath = new File(sPath);
            if (fPath.exists() && fPath.isDirectory()) {
                fCurrentPath = fPath;
            }
        }

        if (fCurrentPath == null) {
            fCurrentPath = Environment.getExternalStorageDirectory();
        }

        // fInitialPath is used only as the up-button limit.
        fInitialPath = fCurrentPath;

        // The start folder is the first history entry, so back at the start folder finds nothing
        // below it and closes.
        addToHistoryStack(fInitialPath);
    }

    /**
     *  Updates the current path text
     */
    private void updateCurrentPathText() {
        if (vCurrentPathText == null) return;
        if (fCurrentPath == null) return;

        String sPath = fCurrentPath.getAbsolutePath();
        if (TextUtils.isEmpty(sPath)) return;

        // An unreadable folder still shows its path, with a note appended.
        if (!fCurrentPath.canRead()) {
            sPath = sPath + " " + getString(R.string.file_browser_no_read_permissions);
        }

        setTextSafely(vCurrentPathText, sPath);
    }

    /**
     * Sets the text on the UI thread
     */
    private static void setTextSafely(final TextView vTextView, final String sText) {
        // Views may be changed only on the UI thread; from any other thread the change is queued
        // with post.
        if (Utils.isUiThread()) {
            vTextView.setText(sText);
            return;
        }

        vTextView.post(new Runnable() {
            @Override
            public void run() {
                vTextView.setText(sText);
            }
        });
    }

    private void stopLoadFileTask() {
        if (loadFilesTask != null) {
            loadFilesTask.cancel(true);
        }
    }

    public void runNewLoadFilesTask() {
        // Reuses the text in the search box so navigation keeps the current filter; a missing view
        // or empty text gives "".
        CharSequence sSearchQuery = "";
        if (vSearchText != null) {
            sSearchQuery = vSearchText.getText();
        }

        runNewLoadFilesTask(TextUtils.isEmpty(sSearchQuery) ? "" : sSearchQuery);
    }

    public void runNewLoadFilesTask(CharSequence sSearchQuery) {
        // The old task is cancelled before its field is overwritten, since afterwards
        // stopLoadFileTask could no longer reach it.
        stopLoadFileTask();
        loadFilesTask = new LoadFilesAsyncTask(
                filesAdapter, fCurrentPath, sExtensions, sSearchQuery,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics())
        );
        // SERIAL_EXECUTOR runs tasks one at a time, so a new load starts only after the previous
        // one has finished or stopped.
        loadFilesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // The path label changes right away, before the load finishes.
        updateCurrentPathText();
    }

    /**
     * Goes up one folder
     */
    private void doUpOneFolder() {
        // A null current folder is treated as the root.
        if (fCurrentPath == null) {
            fCurrentPath = new File("/");
        }
        else {
            File fParent = fCurrentPath.getParentFile();
            // At "/" there is no parent and the path equals "/", so up does nothing and adds no
            // history entry; from "/sdcard" the parent "/" is used normally.
            if (fParent == null) {
                fParent = new File("/");
                if (isSamePath(fParent, fCurrentPath)) return;
            }

            fCurrentPath = fParent;
        }

        addToHistoryStack(fCurrentPath);
        runNewLoadFilesTask();
    }

    /**
     * Goes back one folder
     */
    private void doOnBack() {
        File fPrevPath = popFromHistoryStack();
        if (fPrevPath == null) {
            finish();
        }
        else {
            fCurrentPath = fPrevPath;
            // The restored folder is pushed again so it stays the top entry that the next pop
            // skips.
            addToHistoryStack(fCurrentPath);
            runNewLoadFilesTask();
        }
    }

    private boolean isSamePath(File f1, File f2) {
        // Two nulls count as the same; otherwise the absolute path strings are compared, so no
        // links are resolved.
        if (f1 == null && f2 == null) return true;
        if (f1 == null) return false;
        if (f2 == null) return false;

        String sPath1 = f1.getAbsolutePath();
        String sPath2 = f2.getAbsolutePath();

        if (TextUtils.isEmpty(sPath1) && TextUtils.isEmpty(sPath2)) return true;
        if (TextUtils.isEmpty(sPath1)) return false;
        if (TextUtils.isEmpty(sPath2)) return false;

        return sPath1.equals(sPath2);
    }

    public int getFlags() {
        return nFlags;
    }

    public void setCurrentPath(File fPath) {
        fCurrentPath = fPath;
    }

    /**
     * The top entry is normally the folder being shown, so it is skipped. For example, with
     * history [A, B] at B, back pops B, then A, shows A and leaves only A in the history. A second
     * back finds nothing below A and closes.
     */
    private File popFromHistoryStack() {
        if (historyStack.empty()) return null;
        File fPrevPath = historyStack.pop();

        // If the top entry is not the folder on screen, it is returned as is without a second pop.
        if (fCurrentPath.equals(fPrevPath)) {
            if (historyStack.empty()) {
                return null;
            }
            fPrevPath = historyStack.pop();
        }

        return fPrevPath;
    }

    public void addToHistoryStack(File fPath) {
        historyStack.push(fPath);
    }

    public boolean isStackEmpty() {
        return historyStack.empty();
    }

    public File getCurrentPath() {
        return fCurrentPath;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The whole current text becomes the query, so each keystroke starts a fresh load.
        runNewLoadFilesTask((s == null ? "" : s).toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    public int getThumbnailSize() {
        return nThumbnailSize;
    }

    public boolean isInGridMode() {
        return bIsInGridMode;
    }

    public boolean isDestroyedCompat() {
        // isDestroyed exists only from API 17, so older versions always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        }

        return false;
    }

    /**
     * Gets the error dialog
     */
    private AlertDialog getErrorDialog(Throwable t) {
        // The message appears in the dialog; the message and full stack trace go to the bug report
        // listener.
        final String sDefaultMessage = Utils.getThrowableMessage(t);
        final String sStackTrace = Utils.getThrowableFullStackTrace(t);

        AlertDialog.Builder dlgBuilder = UiUtils.getNewThemedAlertDialogBuilder(getContext());
        dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dlgBuilder.setTitle(R.string.error);
        dlgBuilder.setMessage(sDefaultMessage);
        dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int about) {
                dialog.dismiss();
            }
        });
        dlgBuilder.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(this, sDefaultMessage, sStackTrace));
        return dlgBuilder.create();
    }

    public void handleError(final Throwable t) {
        // A null throwable is ignored.
        if (t == null) return;

        t.printStackTrace();

        // On the UI thread the dialog shows at once; otherwise it is posted and skipped if the
        // activity has been destroyed in the meantime.
        if (Utils.isUiThread()) {
            getErrorDialog(t).show();
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
                        return;
                    }
                    getErrorDialog(t).show();
                }
            });
        }
    }

    /**
     * The activity itself serves as the context for the adapter, layout manager and dialog
     * builder.
     */
    private Context getContext() {
        return this;
    }
}
