/*
 * Decides whether Android runtime permission checks apply, checks which permissions are granted,
 * and builds and sends permission requests. The FullCheck methods treat everything as granted
 * unless the device runs API 23 or later and the app also targets 23 or later. Otherwise they
 * defer to isPermissionGranted, which also counts permissions unknown to the device as granted.
 * getAllNotGrantedNonSystemPermissions narrows a task's requested permissions to those that can be
 * asked, and uses the SharedPreferences file "permissions_v2" to remember which were asked
 * already. askPermissions sends a task's request; the answer reaches the activity's callback and
 * is matched back with findAndRemovePermissionRequestTask.
 */
package com.pelvera.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class PermissionManager {

    private PermissionManager() {

    }

    /**
     * Example: on an API 30 device, an app targeting 22 gets false, so the FullCheck methods
     * report every permission as granted; on an API 22 device the result is false whatever the
     * target.
     */
    public static boolean isRuntimePermissionCheckNeeded(Context appContext) {

        Context ctx = appContext.getApplicationContext();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        int sdkTarget = PermissionManager.getTargetSdkVersion(ctx);

        if (sdkTarget >= 23) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check whether a manifest permission is granted, taking into account if runtime
     * permission checks apply to this device and application.
     *
     * @param appContext
     * @param permission A manifest permission
     * @return
     */
    public static boolean isPermissionGrantedFullCheck(Context appContext, String permission) {

        Context ctx = appContext.getApplicationContext();

        if (!isRuntimePermissionCheckNeeded(ctx))
            return true;

        return PermissionManager.isPermissionGranted(ctx, permission);
    }

    /**
     * A null or empty permission list counts as granted here as well, through
     * arePermissionsGranted.
     */
    public static boolean arePermissionsGrantedFullCheck(Context appContext, String...permissions) {
        if (!isRuntimePermissionCheckNeeded(appContext))
            return true;

        return PermissionManager.arePermissionsGranted(appContext, permissions);
    }

    public static boolean arePermissionsGrantedFullCheck(Context appContext, HashSet<String> permissions) {
        if (!isRuntimePermissionCheckNeeded(appContext))
            return true;

        return PermissionManager.arePermissionsGranted(appContext, permissions);
    }

    /**
     * Returns the targetSdkVersion from the application info, or 7 with a debug log when the
     * context, its application context or the application info is null.
     */
    public static int getTargetSdkVersion(Context appContext) {

        if (appContext == null) {
            Utils.DebugLog("XoneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), null context parameter passed. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7; // 2.1
        }

        Context context2 = appContext.getApplicationContext();
        if (context2 == null) {
            Utils.DebugLog("XoneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application context. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7; // 2.1
        }

        ApplicationInfo appInfo = context2.getApplicationInfo();

        if (appInfo == null) {
            Utils.DebugLog("XoneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application info. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7; // 2.1
        }

        return appInfo.targetSdkVersion;

    }

    /**
     * Check whether the given permission is allowed or not.
     *
     * @param ctx
     * @param manifestPermission
     * @return
     */
    public static boolean isPermissionGranted(Context ctx, String manifestPermission) {
        // The getPermissionInfo lookup below only tests whether the device defines this
        // permission, so a permission the device does not know never makes a check fail.
        Context ctx2 = ctx.getApplicationContext();
        PackageManager pm = ctx2.getPackageManager();

        try {
            pm.getPermissionInfo(manifestPermission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Permission not found in the device, it is ignored
            Utils.DebugLog("XoneAndroidFramework", "Permission " + manifestPermission + " not found on this device, ignoring it");
            return true;
        }

        if (ContextCompat.checkSelfPermission(ctx2,manifestPermission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // CHANGE_NETWORK_STATE is treated as granted on Android 6.0
        if (manifestPermission.equals(Manifest.permission.CHANGE_NETWORK_STATE) && Build.VERSION.RELEASE.equals("6.0")) {
            // The release string must equal "6.0" exactly, so a release such as "6.0.1" does not
            // take this path.
            return true;
        }

        Utils.DebugLog("XoneAndroidFramework", "Permission not granted yet: " + manifestPermission);

        return false;
    }

    /**
     * Null or empty input counts as granted. The loop stops at the first permission that is not
     * granted, so only that one is logged by isPermissionGranted.
     */
    public static boolean arePermissionsGranted(Context appContext, String...permissions) {
        if (permissions == null) return true;
        if (permissions.length<=0) return true;

        for (String permission: permissions) {
            if (!isPermissionGranted(appContext, permission))
                return false;
        }

        return true;
    }

    /**
     * Check whether all the given permissions are allowed or not.
     *
     * @param ctx
     * @param permissions
     * @return
     */
    public static boolean arePermissionsGranted(Context ctx, HashSet<String> permissions) {
        // Follows the same rule as the varargs form; a HashSet has no fixed order, so which
        // ungranted permission is found and logged first can vary.
        if (permissions == null) return true;
        if (permissions.size() <= 0) return true;

        for (String permission : permissions) {
            if (!PermissionManager.isPermissionGranted(ctx, permission))
                return false;
        }

        return true;
    }

    /**
     * Returns the permissions requested in this app's manifest, or a new empty list when it
     * requests none. The Arrays.asList result is fixed-size and backed by the array, so callers
     * cannot add or remove items. A NameNotFoundException for the app's own package is rethrown
     * wrapped in RuntimeException.
     */
    public static List<String> getDeclaredPermissions(Context ctx00) {
        Context ctx = ctx00.getApplicationContext();
        PackageManager pm = ctx.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        String[] requestedPermissions = packInfo.requestedPermissions;
        if (requestedPermissions == null)
            return new ArrayList<String>();

        return Arrays.asList(requestedPermissions);
    }

    /**
     * Requested permissions contained in the Android Manifest that are not granted yet
     *
     * @return
     */
    public static ArrayList<PermissionStatus> getAllNotGrantedNonSystemPermissions(Activity activity, PermissionsRequestTask request) {
        // Before API 23 nothing is asked at runtime, so the list is empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new ArrayList<PermissionStatus>();
        }

        ArrayList<PermissionStatus> permissionsToAsk = new ArrayList<PermissionStatus>();

        // The permissions to be asked
        String[] permissions = request.getRequestedPermissions();

        PackageManager pm = activity.getPackageManager();
        int len = permissions.length;
        // Fetched once before the loop, so each candidate is checked with contains rather than a
        // new package lookup.
        List<String> declaredPermissions = PermissionManager.getDeclaredPermissions(activity);

        // Each permission must pass these filters in order: non-empty, not yet granted, declared
        // in the manifest, not one of the excluded prefixes or names, inside the
        // android.permission. namespace, not SYSTEM_ALERT_WINDOW or WRITE_SETTINGS, and known to
        // the device with a protection level other than the skipped value.
        for (int i=0; i<len; i++) {
            String androidPermission = permissions[i];

            if (TextUtils.isEmpty(androidPermission))
                continue;

            // Is it already granted?
            if (PermissionManager.isPermissionGranted(activity, androidPermission))
                continue;

            // Is it declared in the AndroidManifest.xml?
            if (!declaredPermissions.contains(androidPermission))
                continue;

            // Names under the android.permission.sec.MDM_ prefix are dropped, and so are the three
            // exact names checked next.
            if (androidPermission.startsWith("android.permission.sec.MDM_"))
                continue;

            if (androidPermission.compareTo("android.permission.INTERACT_ACROSS_USERS") == 0 ||
                androidPermission.compareTo("android.permission.WRITE_OWNER_DATA") == 0 ||
                androidPermission.compareTo("android.permission.READ_OWNER_DATA") == 0)
                continue;

            // Only android.permission.* permissions are asked
            if (!androidPermission.startsWith("android.permission."))
                continue;

            // SYSTEM_ALERT_WINDOW and WRITE_SETTINGS are not asked here
            if (androidPermission.compareTo("android.permission.SYSTEM_ALERT_WINDOW") == 0 ||
                androidPermission.compareTo("android.permission.WRITE_SETTINGS") == 0)
                continue;

            PermissionInfo pi = null;
            try {
                pi = pm.getPermissionInfo(androidPermission, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Permission not found in the device, it is ignored
                Utils.DebugLog("XoneAndroidFramework", "Permission " + androidPermission + " not found on this device, ignoring it");
                continue;
            }

            // Skip signature|privileged permissions
            if (pi.protectionLevel == 18)
                continue;

            // The flag stored in each PermissionStatus comes from this branch. The first time a
            // permission reaches it, the permission is marked as asked and flagged false. Later it
            // is flagged as permanently denied only when shouldShowRequestPermissionRationale
            // returns false. Example: a later call after the user chose not to be asked again
            // gives rationale false, so suppressRequestRationale and the flag are true; after a
            // plain denial, rationale is true and the flag is false.
            boolean suppressRequestRationale;
            boolean requestRationale;
            // The asked mark is stored while the list is built, before askPermissions sends
            // anything, so a second call to this method also finds the permission past its first
            // time.
            if (PermissionManager.isFirstTimeAskingPermission(activity, androidPermission)) {
                PermissionManager.setIsNotFirstTimeAskingPermission(activity, androidPermission);
                suppressRequestRationale = false;
                requestRationale = false;
            } else {
                suppressRequestRationale = !PermissionManager.mustShowRequestPermissionRationale(activity, androidPermission);
                if (suppressRequestRationale) {
                    requestRationale = true;
                } else {
                    requestRationale = false;
                }
            }

            PermissionStatus ps = new PermissionStatus();
            ps.setPermissionName(androidPermission);
            ps.setUserHasDeniedPermissionPermanently(requestRationale);
            permissionsToAsk.add(ps);
        } // for

        return permissionsToAsk;
    }

    /**
     * Stores false under the permission name; apply writes to disk asynchronously, but the
     * in-memory preferences show the new value at once.
     */
    private static void setIsNotFirstTimeAskingPermission(Context ctx00, String permissionName) {
        Context ctx = ctx00.getApplicationContext();
        SharedPreferences settings = ctx.getSharedPreferences("permissions_v2",
                                                              Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(permissionName, false);
        editor.apply();
    }

    /**
     * Reads the same key that setIsNotFirstTimeAskingPermission writes, so a permission counts as
     * first-time until that method has stored false for it.
     */
    private static boolean isFirstTimeAskingPermission(Context ctx00, String permissionName) {
        Context ctx = ctx00.getApplicationContext();
        SharedPreferences settings = ctx.getSharedPreferences("permissions_v2",
                                                              Context.MODE_PRIVATE);

        // Defaults to true when the permission has never been asked
        return settings.getBoolean(permissionName, true);
    }

    /**
     * A thin wrapper over ActivityCompat, which returns false both before the first request and
     * after the user chose not to be asked again; for that reason the caller checks the first-time
     * mark before calling this.
     */
    public static boolean mustShowRequestPermissionRationale(Activity activity, String androidPermission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, androidPermission);
    }

    /**
     * Request for some Android Permissions.
     * Communicate the results over the onRequestPermissionsResult(int, String[], int[]) callback
     * method that is implemented by the activity.
     *
     * @param task
     */
    public static void askPermissions(Activity activity, PermissionsRequestTask task) {
        // A null task throws NullPointerException with a message. The task's request code is the
        // value that findAndRemovePermissionRequestTask later matches against the code the
        // callback receives.
        if (task == null)
            throw new NullPointerException("Empty permissions request");

        // This method is asynchronous
        ActivityCompat.requestPermissions(activity,
                                          task.getRequestedPermissions(),
                                          task.getRequestCode());
    }

    /**
     * Looks for the request record with the given request code and removes it from the list.
     *
     * @param requestCode
     * @param permissionsRequestTasks
     * @return
     */
    public static PermissionsRequestTask findAndRemovePermissionRequestTask(int requestCode, ArrayList<PermissionsRequestTask> permissionsRequestTasks) {
        // A null list gives null. When several tasks share the code the loop keeps the last one,
        // and only that task is passed to remove(Object).
        if (permissionsRequestTasks == null)
            return null;

        PermissionsRequestTask task = null;
        for (PermissionsRequestTask requestIterator : permissionsRequestTasks) {
            if (requestIterator.getRequestCode() == requestCode) {
                task = requestIterator;
            }
        }

        if (task != null) {
            permissionsRequestTasks.remove(task);
        }

        return task;
    }

    /**
     * Manifest permissions that belongs to the same category are said to have the same group
     * Once the permission group is resolved, all the manifest permissions belonging to this
     * group are returned
     *
     * @param group
     * @return a non-null permission list
     */
    public static ArrayList<String> resolvePermissionGroup(String group) {
        // An empty or unrecognized group throws IllegalArgumentException, so a returned list
        // always holds at least one permission; each call builds a new list.
        if (TextUtils.isEmpty(group))
            throw new IllegalArgumentException("Empty permission group");

        ArrayList<String> permissions = new ArrayList<String>();

        switch (group) {
            case "external-storage":
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case "calendar":
                permissions.add(Manifest.permission.READ_CALENDAR);
                permissions.add(Manifest.permission.WRITE_CALENDAR);
                break;
            case "contacts":
                permissions.add(Manifest.permission.READ_CONTACTS);
                permissions.add(Manifest.permission.WRITE_CONTACTS);
                break;
            case "camera":
                permissions.add(Manifest.permission.CAMERA);
                break;
            case "microphone":
                permissions.add(Manifest.permission.RECORD_AUDIO);
                break;
            case "sms":
                permissions.add(Manifest.permission.SEND_SMS);
                permissions.add(Manifest.permission.READ_SMS);
                permissions.add(Manifest.permission.RECEIVE_SMS);
                break;
            case "phone":
                permissions.add(Manifest.permission.READ_PHONE_STATE);
                permissions.add(Manifest.permission.CALL_PHONE);
                break;
            // The wifi group resolves to the same location permissions.
            case "location":
            case "wifi":
                addLocationPermissions(permissions);
                break;
            default:
                throw new IllegalArgumentException("Unknown permission group " + group);
        }

        return permissions;
    }

    /**
     * Location use cases
     *
     * @param permissions
     */
    private static void addLocationPermissions(ArrayList<String> permissions) {
        // Coarse and then fine location are always included; background location is added after
        // them only on API 29 and later, where the framework defines it.
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Starting with Android 10 (API level 29)
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }
}
