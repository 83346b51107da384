package com.pelvera.android.script.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

/**
 * Base for device picker activities. Provides toasts from any thread, a single error dialog with a
 * bug report button, and runtime permission helpers. Acting as its own dialog listener, it only
 * dismisses.
 */
abstract public class DeviceSelectorBaseActivity extends AppCompatActivity implements DialogInterface.OnClickListener {

    private AlertDialog vErrorDialog;

    //region Common methods
    public boolean isDestroyedCompat() {
        // isDestroyed exists from API 17. Below that this always reports false, so the destroyed
        // checks never stop a dialog there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return isDestroyed();
        else
            return false;
    }

    public void showToast(final int nId) {
        // Toasts are shown on the UI thread; calls from other threads are posted with
        // runOnUiThread.
        if (Utils.isUiThread())
            Toast.makeText(getApplicationContext(), nId, Toast.LENGTH_LONG).show();
        else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), nId, Toast.LENGTH_LONG).show();
                }
            });
    }
    //endregion

    //region Error dialogs
    // Creates the alert popup to show to the user
    private AlertDialog getErrorDialog(Throwable t) {
        // Uses this activity as owner and its onClick as the OK handler, which only dismisses.
        return getErrorDialog(this, t, this);
    }

    private AlertDialog getErrorDialog(CharSequence errorText) {
        return getErrorDialog(this, errorText, this);
    }

    private AlertDialog getErrorDialog(Activity owner, Throwable t, DialogInterface.OnClickListener positiveButtonClickListener) {
        AlertDialog.Builder adb = getErrorDialogBuilder(owner, t, positiveButtonClickListener);
        AlertDialog errorDialog = adb.create();
        errorDialog.setOwnerActivity(owner);
        return errorDialog;
    }

    private AlertDialog getErrorDialog(Activity owner, CharSequence errorText, DialogInterface.OnClickListener positiveButtonClickListener) {
        AlertDialog.Builder adb = getErrorDialogBuilder(owner, errorText, positiveButtonClickListener);
        AlertDialog errorDialog = adb.create();
        errorDialog.setOwnerActivity(owner);
        return errorDialog;
    }

    private AlertDialog.Builder getErrorDialogBuilder(Activity owner, Throwable t, final DialogInterface.OnClickListener positiveButtonClickListener) {
        final String sMsg = Utils.getThrowableMessage(t);
        final String sStackTrace = Utils.getThrowableStackTrace(t);

        AlertDialog.Builder adb;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            adb = new AlertDialog.Builder(this);
        else
            //noinspection WrongConstant
            adb = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setTitle(R.string.error);
        adb.setMessage(sMsg);
        // When no listener is given, OK falls back to a handler that dismisses the dialog.
        adb.setPositiveButton("OK", positiveButtonClickListener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } : positiveButtonClickListener);
        // The stack trace goes to the bug report; the text-only builder passes null instead.
        adb.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(owner, null, sStackTrace));
        return adb;
    }

    private AlertDialog.Builder getErrorDialogBuilder(Activity owner, CharSequence errorText, final DialogInterface.OnClickListener positiveButtonClickListener) {
        AlertDialog.Builder adb;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            adb = new AlertDialog.Builder(this);
        else
            //noinspection WrongConstant
            adb = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setTitle(R.string.error);
        adb.setMessage(errorText);
        adb.setPositiveButton("OK", positiveButtonClickListener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } : positiveButtonClickListener);
        adb.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(owner, null, null));
        return adb;
    }

    /**
     * Only one error dialog is shown at a time. An error arriving while one is visible is dropped,
     * not queued. Errors after the activity is destroyed are only logged.
     */
    public void handleError(final Throwable t) {
        t.printStackTrace();
        // A dialog cannot be attached to a destroyed activity, so the error is only logged.
        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        if ((vErrorDialog != null) && vErrorDialog.isShowing())
            return;

        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(t);
            vErrorDialog.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the activity may be destroyed
                    // between posting and running it.
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
                        return;
                    }

                    if ((vErrorDialog != null) && vErrorDialog.isShowing())
                        return;

                    vErrorDialog = getErrorDialog(t);
                    vErrorDialog.show();

                }
            });
        }
    }

    /**
     * Same flow as handleError(Throwable), but OK runs okListener. This overload does not print
     * the stack trace.
     */
    public void handleError(final Throwable t, final DialogInterface.OnClickListener okListener) {
        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        if ((vErrorDialog != null) && vErrorDialog.isShowing())
            return;

        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(this, t, okListener);
            vErrorDialog.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
                        return;
                    }

                    if ((vErrorDialog != null) && vErrorDialog.isShowing())
                        return;

                    vErrorDialog = getErrorDialog(DeviceSelectorBaseActivity.this, t, okListener);
                    vErrorDialog.show();
                }
            });
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog != null)
            dialog.dismiss();
    }
    //endregion

    //region Runtime permissions handling
    public static boolean isRuntimePermissionCheckNotNeeded(Context context) {
        // Runtime checks apply only when the device runs API 23 or later and the app also targets
        // 23 or later. Otherwise permissions are taken as granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        int nTargetSdk = getTargetSdkVersion(context);
        return (nTargetSdk < 23);
    }

    public static boolean isPermissionGrantedFullCheck(Context context, String permission) {
        if (isRuntimePermissionCheckNotNeeded(context))
            return true;

        // Permissions need to be checked at runtime for Android 6+ Marshmallow (API level 23)
        // for those applications with a target SDK level of 23 or higher only
        return isPermissionGranted(context, permission);
    }

    public static int getTargetSdkVersion(Context context) {
        // Each missing piece falls back to 7, which makes isRuntimePermissionCheckNotNeeded return
        // true.
        if (context == null) {
            Utils.DebugLog("XoneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), null context parameter passed. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7;
        }

        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            Utils.DebugLog("XoneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application context. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7;
        }

        ApplicationInfo ai = applicationContext.getApplicationInfo();
        if (ai == null) {
            Utils.DebugLog("XoneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application info. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7;
        }

        return ai.targetSdkVersion;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        final PackageManager pm = context.getPackageManager();

        // A permission that does not exist on this device is treated as granted
        try {
            // getPermissionInfo throws NameNotFoundException for permissions this device does not
            // define. That case returns true, so such a permission never blocks.
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.DebugLog("XoneAndroidFramework", "Permission " + permission + " not found on this device, ignoring it");
            return true;
        }

        // Check whether the permission has been granted already
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
            return true;

        // CHANGE_NETWORK_STATE is treated as granted on Android 6.0
        if (permission.equals(Manifest.permission.CHANGE_NETWORK_STATE) && Build.VERSION.RELEASE.equals("6.0"))
            return true;

        // DEBUG logging
        Utils.DebugLog("XoneAndroidFramework", "Permission not granted yet: " + permission);

        // Reaching here means the permission exists on the device and is not granted.
        return false;
    }

    public static boolean arePermissionsGrantedFullCheck(Context context, String... permissions) {
        // A null or empty list means nothing is required, so it counts as granted.
        if (permissions == null)
            return true;

        if (permissions.length <= 0)
            return true;

        if (isRuntimePermissionCheckNotNeeded(context))
            return true;

        // Stops at the first permission that is not granted.
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission))
                return false;
        }

        return true;
    }

    /**
     * Returns only the permissions that can still be requested through the system dialog, each
     * flagged with whether the user blocked it. Skipped permissions are left out of the list
     * entirely.
     */
    public static ArrayList<PermissionStatus> getAllNotGrantedNonSystemPermissions(Activity activity, PermissionsRequestTask permissionsRequestTask) {
        // For Android versions < 6.0 SDK (API 23) we assume that every permission has been granted
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return new ArrayList<>();

        ArrayList<PermissionStatus> notGrantedPermissions = new ArrayList<>();
        // Unlike arePermissionsGrantedFullCheck, this checks only the device SDK, not the app's
        // target SDK.
        final String[] permissions = permissionsRequestTask.getRequestedPermissions();
        final PackageManager pm = activity.getPackageManager();

        for (String permission : permissions) {
            // No one should ever pass null or empty strings as parameters, if that happens just skip them to avoid unexpected exceptions
            if (TextUtils.isEmpty(permission))
                continue;

            // Do not ask for permissions that have already been granted or are reserved for MDM
            if (isPermissionGranted(activity, permission))
                continue;

            if (permission.startsWith("android.permission.sec.MDM_"))
                continue;

            // Do not ask for privileged permissions
            if (permission.compareTo("android.permission.INTERACT_ACROSS_USERS") == 0)
                continue;

            // Do not ask for privileged permissions
            if (permission.compareTo("android.permission.WRITE_OWNER_DATA") == 0)
                continue;

            // Do not ask for privileged permissions
            if (permission.compareTo("android.permission.READ_OWNER_DATA") == 0)
                continue;

            // Only platform permissions are considered
            if (!permission.startsWith("android.permission."))
                continue;

            // Permissions granted through system settings screens are not requested here
            if ((permission.compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0) || (permission.compareTo(Manifest.permission.WRITE_SETTINGS) == 0))
                continue;

            try {
                // The comparison with 18 is exact, so a permission whose level carries any further
                // flag is not skipped.
                final PermissionInfo pi = pm.getPermissionInfo(permission, 0);
                // Skip signature | privileged permissions
                if (pi.protectionLevel == 18)
                    continue;
            } catch (PackageManager.NameNotFoundException e) {
                // If the permission is not in the installed ones just ignore it and go ahead
                Utils.DebugLog("XoneAndroidFramework", "Permission " + permission + " not found on this device, ignoring it");
                continue;
            }

            boolean deniedPermanently;

            // shouldShowRequestPermissionRationale is also false before the first request. The
            // stored flag keeps a first request from being reported as permanently denied.
            if (isFirstTimeAskingPermission(activity, permission)) {
                // If this is the first time that we ask for a permission we simply mark that we have at the SharedPreferences.
                setIsNotFirstTimeAskingPermission(activity, permission);
                deniedPermanently = false;
            } else {
                // If we already asked for this permission before, and we are not asked to show rationale,
                // than it means that user swiped to the right Never ask again.
                deniedPermanently = !mustShowRequestPermissionRationale(activity, permission);
            }

            PermissionStatus status = new PermissionStatus();
            status.setPermissionName(permission);
            status.setUserHasDeniedPermissionPermanently(deniedPermanently);
            notGrantedPermissions.add(status);
        }

        return notGrantedPermissions;
    }

    private static void setIsNotFirstTimeAskingPermission(Context context, String permissionName) {
        // Keys are permission names in the "permissions" file; a missing key means never asked.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("permissions", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(permissionName, false);
        e.apply();
    }

    private static boolean isFirstTimeAskingPermission(Context context, String permissionName) {
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("permissions", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(permissionName, true);
    }

    public static boolean mustShowRequestPermissionRationale(Activity caller, String permission) {
        // The shouldShowRequestPermissionRationale(Context, String) method returns:
        // - true if the app has requested this permission previously and the user denied the request.
        // - false if the user swiped to the right Never ask again.
        // - false if a device policy prohibits the app from having that permission.
        // So this method can be used to:
        // - Check if the user is denying this permission each time that the app requests it.
        // - Explain to the user why the app needs this permission.
        // - Disable or hide certain features that relies upon that permission when the user
        //   swiped to the right Never ask again, (after that the app won't prompt the user
        //   anymore for that permission).
        return ActivityCompat.shouldShowRequestPermissionRationale(caller, permission);
    }

    /**
     * A null task throws instead of sending an empty request. Results arrive in the caller's
     * onRequestPermissionsResult with the task's request code.
     */
    public static void askPermissions(Activity caller, PermissionsRequestTask permissionsRequestTask) {
        if (permissionsRequestTask == null)
            throw new NullPointerException("Empty permissions request");

        ActivityCompat.requestPermissions(caller, permissionsRequestTask.getRequestedPermissions(), permissionsRequestTask.getRequestCode());
    }
    //endregion

}
