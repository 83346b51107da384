/*
 * Gathers a snapshot of the app's package data, installer, watch flag, device identifiers, phone
 * count and app name in the constructor, and renders it as a multi-line report in toString. The
 * constructor passes the application context to private helpers that each return null or an empty
 * string when a lookup fails, so construction itself does not throw on a missing package. toString
 * combines these stored fields with Build values that it reads when it runs, and prints a fallback
 * word or skips a line wherever a value is absent.
 */
package com.pelvera.android.bugreporter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.Date;

import xone.utils.BundleUtils;

/**
 * All fields are final and set once by the constructor, so package fields reflect construction
 * time while OS and hardware fields come from Build at each toString call.
 */
public class BasicInfo {
    /**
     * Null when the lookup fails; toString then prints "Cannot obtain application info." instead
     * of the package block.
     */
    private final ApplicationInfo appInfo;
    /**
     * Null on failure; toString then skips version, shared user and install-date lines entirely.
     */
    private final PackageInfo packageInfo;
    /**
     * Null when the lookup fails or no installer is recorded; toString prints "None." in both
     * cases.
     */
    private final String sInstallerPackageName;
    private final boolean bIsWatchDevice;
    private final DeviceIdInfo deviceIdInfo;
    /**
     * Kept separately from DeviceIdInfo's own count and always printed, together with a SIM-mode
     * label.
     */
    private final int nPhoneCount;
    /**
     * Empty rather than null when no name is available, which makes toString omit the line.
     */
    private final String sAppName;

    public BasicInfo(Context context) {
        // Every helper also calls getApplicationContext itself, so a non-application context
        // passed by the caller is never retained.
        Context appContext = context.getApplicationContext();

        appInfo = getApplicationInfo(appContext);
        packageInfo = getPackageInfo(appContext);
        sInstallerPackageName = getInstallerPackage(appContext);
        bIsWatchDevice = Utils.isWatchDevice(appContext);
        deviceIdInfo = new DeviceIdInfo(appContext);
        nPhoneCount = Utils.getPhoneCount(appContext);
        sAppName = getAppName(appContext);
    }

    /**
     * Returns a name only when the context is an IXoneAndroidApp reporting a non-empty name;
     * because the constructor passes the application context, the check applies to the Application
     * object itself.
     */
    private String getAppName(Context context) {
        if (context instanceof IXoneAndroidApp) {
            IXoneAndroidApp xApp = (IXoneAndroidApp)context;
            
            final String sName = xApp.getAppName();

            if (!TextUtils.isEmpty(sName))
                return sName;      
        }

        return "";     
    }

    /**
     * GET_META_DATA is requested so that appInfo.metaData carries the isXOneFramework and
     * isXOneLive flags read by toString.
     */
    private
    ApplicationInfo getApplicationInfo(Context context) {
        if (context == null)
            return null;

        final Context appContext = context.getApplicationContext();
        final PackageManager pm = appContext.getPackageManager();

        if (pm == null)
            return null;

        try {
            return pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is logged and swallowed; a null result leads toString to print the
            // fallback line.
            e.printStackTrace();
            return null;
        }
    }

    private
    PackageInfo getPackageInfo(Context context) {
        if (context == null)
            return null;

        final Context appContext = context.getApplicationContext();
        final PackageManager pm = appContext.getPackageManager();

        if (pm == null)
            return null;

        try {
            // Flags 0 are enough for the fields used later: shared user id, version code and name,
            // and install and update times.
            return pm.getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private
    String getInstallerPackage(Context context) {
        if (context == null)
            return null;

        final Context appContext = context.getApplicationContext();
        final PackageManager pm = appContext.getPackageManager();

        if (pm == null)
            return null;

        // A package the PackageManager cannot find raises IllegalArgumentException here; it is
        // caught and turned into null.
        try {
            return pm.getInstallerPackageName(appContext.getPackageName());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("----------- DEVICE INFO -----------");

        if (appInfo != null) {
            if (!TextUtils.isEmpty(appInfo.packageName)) {
                sb.append("\nPackage name: ");
                sb.append(appInfo.packageName);
            } else {
                sb.append("\nCannot obtain package name.");
            }

            // ApplicationInfo.minSdkVersion exists only from API 24 (N), so the line is omitted on
            // older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sb.append("\nMinimum SDK version: ");
                sb.append(appInfo.minSdkVersion);
            }

            sb.append("\nTarget SDK version: ");
            sb.append(appInfo.targetSdkVersion);

            sb.append("\nContains XOneFramework: ");
            // A missing key reports false because of the explicit default argument.
            sb.append(BundleUtils.SafeGetBoolean(appInfo.metaData, "isXOneFramework", false));

            sb.append("\nContains XOneLive: ");
            sb.append(BundleUtils.SafeGetBoolean(appInfo.metaData, "isXOneLive", false));
        } else {
            sb.append("\nCannot obtain application info.");
        }

        if (packageInfo != null) {
            sb.append("\nShared user id: ");
            if (!TextUtils.isEmpty(packageInfo.sharedUserId))
                sb.append(packageInfo.sharedUserId);
            else
                sb.append("None");

            sb.append("\nVersion code: ");
            sb.append(packageInfo.versionCode);

            sb.append("\nVersion name: ");
            sb.append(packageInfo.versionName);

            // The install and update time fields exist from API 9; a value of 0 is treated as
            // unknown and its line is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (packageInfo.firstInstallTime > 0) {
                    // The times are epoch milliseconds, and Date.toString formats them in the
                    // device's default time zone.
                    final Date firstInstallDate = new Date(packageInfo.firstInstallTime);

                    sb.append("\nInstallation date: ");
                    sb.append(firstInstallDate.toString());
                }

                if (packageInfo.lastUpdateTime > 0) {
                    final Date lastUpdateDate = new Date(packageInfo.lastUpdateTime);

                    sb.append("\nLast update date: ");
                    sb.append(lastUpdateDate.toString());
                }
            }
        }

        sb.append("\nInstaller package name: ");
        if (!TextUtils.isEmpty(sInstallerPackageName))
            sb.append(sInstallerPackageName);
        else
            sb.append("None.");

        sb.append("\nIs watch device: ");
        sb.append(bIsWatchDevice);

        sb.append("\nAndroid version: ");
        sb.append(Build.VERSION.RELEASE);

        sb.append("\nAPI level: ");
        sb.append(Build.VERSION.SDK_INT);

        sb.append("\nCodename: ");
        sb.append(Build.VERSION.CODENAME);

        sb.append("\nIncremental: ");
        sb.append(Build.VERSION.INCREMENTAL);

        // BASE_OS, SECURITY_PATCH and PREVIEW_SDK_INT were added in API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!TextUtils.isEmpty(Build.VERSION.BASE_OS)) {
                sb.append("\nBase OS: ");
                sb.append(Build.VERSION.BASE_OS);
            }

            sb.append("\nSecurity patch level: ");
            sb.append(Build.VERSION.SECURITY_PATCH);

            // PREVIEW_SDK_INT is 0 on release builds and positive on preview builds.
            if (Build.VERSION.PREVIEW_SDK_INT == 0) {
                sb.append("\nThis is a production/release Android build.");
            } else {
                sb.append("\nThis is a beta/preview Android build. Preview API level: ");
                sb.append(Build.VERSION.PREVIEW_SDK_INT);
            }
        }

        // DeviceIdInfo's lines each begin with "\n", so they follow directly after the preceding
        // line.
        sb.append(deviceIdInfo.toString());

        sb.append("\nPhone count: ");
        sb.append(nPhoneCount);

        // The label is chosen by count: 2 gives " (Dual SIM mode)", and any value other than 0, 1
        // or 2 (for example -1 or 3) gives " (Unknown SIM mode)".
        switch (nPhoneCount) {
            case 0:
                sb.append(" (No telephony hardware detected)");
                break;
            case 1:
                sb.append(" (Single SIM mode)");
                break;
            case 2:
                sb.append(" (Dual SIM mode)");
                break;
            default:
                sb.append(" (Unknown SIM mode)");
        }

        sb.append("\nDevice codename: ");
        if (!TextUtils.isEmpty(Build.DEVICE)) {
            sb.append(Build.DEVICE);
        } else {
            sb.append("Unknown");
        }

        sb.append("\nManufacturer: ");
        if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
            sb.append(Build.MANUFACTURER);
        } else {
            sb.append("Unknown");
        }

        sb.append("\nModel: ");
        if (!TextUtils.isEmpty(Build.MODEL)) {
            sb.append(Build.MODEL);
        } else {
            sb.append("Unknown");
        }

        sb.append("\nBrand: ");
        if (!TextUtils.isEmpty(Build.BRAND)) {
            sb.append(Build.BRAND);
        } else {
            sb.append("Unknown");
        }

        // The header has no trailing space because each ABI is written with a leading space,
        // producing output such as "Supported ABIs: arm64-v8a armeabi-v7a".
        sb.append("\nSupported ABIs:");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS == null || Build.SUPPORTED_ABIS.length <= 0) {
                sb.append(" Unknown");
            } else {
                // Empty entries are skipped; if all entries are empty, nothing follows the header.
                for (String ABI : Build.SUPPORTED_ABIS) {
                    if (TextUtils.isEmpty(ABI))
                        continue;

                    sb.append(' ');
                    sb.append(ABI);
                }
            }
        } else {
            if (!TextUtils.isEmpty(Build.CPU_ABI))
                sb.append(' ').append(Build.CPU_ABI);

            // CPU_ABI2 is read only above FROYO; older builds list only CPU_ABI.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO &&
                    !TextUtils.isEmpty(Build.CPU_ABI2))
                sb.append(' ').append(Build.CPU_ABI2);
        }

        // The app name, when present, is the final line of the report.
        if (!TextUtils.isEmpty(sAppName)) {
            sb.append("\nApp name: ").append(sAppName);
        }

        return sb.toString();
    }
}
