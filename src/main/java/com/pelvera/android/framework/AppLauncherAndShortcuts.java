/*
 * Finds the app folders in this package's data directory, as recognized by Utils.isXoneAppFolder,
 * and creates a home-screen shortcut for each, using that app's icon.png. Below Android O, or when
 * exactly one app is found, the shortcuts are made at once, a toast reports each result and the
 * activity finishes. Otherwise the apps are shown in a horizontal three-row grid through
 * ShortcutsAppListAdapter. With no apps, a dialog that cannot be cancelled explains this, may add
 * the device ID, and finishes the activity when its button is pressed.
 */
package com.pelvera.android.framework;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.adapters.ShortcutsAppListAdapter;
import com.pelvera.android.utils.IconCreationResult;
import com.pelvera.android.utils.IconCreationTask;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AppLauncherAndShortcuts extends FragmentActivity {

    /**
     * Kept in a field so an earlier dialog can be dismissed before it is replaced, and again in
     * onDestroy so no shown dialog outlives the activity.
     */
    private AlertDialog vNoAppInstalledDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        ArrayList<IconCreationTask> vAppsList = findAllShortcuts();

        if(vAppsList.size()>0) {
            try {
                // On Android O and later with several apps, the user picks from the grid instead
                // of getting every shortcut at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || vAppsList.size() == 1) {
                    ArrayList<IconCreationResult> vResults = createShortcuts(vAppsList);
                    for (IconCreationResult result : vResults) {
                        if (result.getResult()) {
                            Toast.makeText(AppLauncherAndShortcuts.this, getString(R.string.creatingshortcutforapplication, result.getAppName()), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(AppLauncherAndShortcuts.this, getString(R.string.errorcreatingshortcutforapplication, result.getAppName()), Toast.LENGTH_LONG).show();
                        }
                    }
                    finish();
                } else {
                    setContentView(R.layout.shortcuts_activity_layout);

                    RecyclerView rv = (RecyclerView) findViewById(R.id.shortcuts_activity_app_list);
                    // use a grid layout manager
                    rv.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.HORIZONTAL, false));
                    // specify an adapter
                    ShortcutsAppListAdapter vAdapter = new ShortcutsAppListAdapter(this);
                    vAdapter.setData(vAppsList);
                    rv.setAdapter(vAdapter);
                }
            } catch (Exception e) {
                // Any exception, including one thrown by createShortcuts partway through the list,
                // skips all toasts and closes the activity.
                e.printStackTrace();
                finish();
            }
        } else {
            showNoAppInstalled();
        }
    }

    @Override
    protected void onDestroy() {
        SafeDismissDialog(vNoAppInstalledDialog);
        super.onDestroy();
    }

    private ArrayList<IconCreationTask> findAllShortcuts(){
        ArrayList<IconCreationTask> vResult = new ArrayList<>();

        Context applicationContext = getApplicationContext();
        final File filesFolder = applicationContext.getFilesDir();

        // The parent of the files directory is the app's data directory, whose subfolders are
        // scanned here.
        final File dataDir = filesFolder.getParentFile();
        if(dataDir==null)
            return vResult;

        // listFiles returns null when the directory cannot be read, which yields an empty list and
        // leads to the no-app dialog.
        File dataFolders[] = dataDir.listFiles();

        if(dataFolders==null)
            return vResult;

        for(File dataFolder:dataFolders) {
            if(Utils.isXoneAppFolder(dataFolder)){
                // The first four characters of the folder name are dropped; getAppIcon adds "app_"
                // back, e.g. app name "demo" gives the icon path app_demo/icon.png.
                String vAppName = dataFolder.getName().substring(4);
                File vIcon = getAppIcon(applicationContext,vAppName);
                vResult.add(new IconCreationTask(vAppName,vIcon));
            }
        }

        return vResult;
    }

    private File getAppIcon(Context context, String appName){
        final File dataDir = new File(context.getApplicationInfo().dataDir,"app_" + appName);
        // The file's existence is not checked here.
        return  new File(dataDir,"icon.png");
    }

    private ArrayList<IconCreationResult> createShortcuts(ArrayList<IconCreationTask> list) throws PackageManager.NameNotFoundException,IOException {
        ArrayList<IconCreationResult> results = new ArrayList<>();
        // Results keep the order of the task list, one per task; an exception from createShortcut
        // ends the loop and nothing is returned.
        for(IconCreationTask task:list){
            String vAppName = task.getAppName();
            final boolean createShortcutSuccess = createShortcut(task);
            if(createShortcutSuccess){
                results.add(new IconCreationResult(vAppName,true));
            } else {
                results.add(new IconCreationResult(vAppName,false));
            }
        }
        return results;
    }

    private boolean createShortcut(IconCreationTask iconCreationTask) throws PackageManager.NameNotFoundException,IOException {
        return Utils.createAppShortcut(getApplicationContext(),iconCreationTask.getIcon(),getPackageName(),iconCreationTask.getAppName());
    }

    public void showNoAppInstalled() {
        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.noappinstalled));

        Context ctx = getApplicationContext();

        // When runtime permission checks apply, the device ID is added only if READ_PHONE_STATE is
        // granted; otherwise it is always added.
        if(PermissionManager.isRuntimePermissionCheckNeeded(ctx)) {
            if(PermissionManager.isPermissionGranted(ctx, Manifest.permission.READ_PHONE_STATE)) {
                appendDeviceId(message);
            }
        } else {
            appendDeviceId(message);
        }

        AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(this,xoneApp.get().getAppTheme());
        builder.setMessage(message);
        // Back and outside taps do not close the dialog, so the button, which finishes the
        // activity, is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        // Get the AlertDialog from create()
        SafeDismissDialog(vNoAppInstalledDialog);
        // The previous dialog has just been dismissed, so overwriting this reference leaves no
        // earlier dialog still on screen.
        vNoAppInstalledDialog = builder.create();
        vNoAppInstalledDialog.show();

        // The message view can only be found after show(), so the font is set afterwards, and a
        // null result is skipped.
        TextView vText = vNoAppInstalledDialog.findViewById(android.R.id.message);
        if (vText!=null) {
            vText.setTypeface(getDefaultTypeface());
        }
    }

    public Typeface getDefaultTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(),R.font.quicksand_book);
    }

    private void appendDeviceId(StringBuilder message) {
        Context ctx = getApplicationContext();
        final String lineSeparator = System.getProperty("line.separator");
        // Two line separators leave a blank line between the message and the device PIN label.
        message
                .append(lineSeparator)
                .append(lineSeparator)
                .append(getString(R.string.device_pin))
                .append(" ")
                .append(Utils.getDeviceId(ctx));
    }

    /**
     * Skips a null dialog or one that is not showing, and only prints any exception from dismiss,
     * so onDestroy and showNoAppInstalled keep going.
     */
    private static void SafeDismissDialog(Dialog vDialog)
    {
        if (vDialog == null)
            return;

        try {
            if (vDialog.isShowing())
                vDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
