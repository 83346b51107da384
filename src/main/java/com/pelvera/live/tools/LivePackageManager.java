/*
 * Reads a raw JSON resource once, in the constructor, into a list of package descriptors, then
 * reports which of them the system PackageManager cannot find. The constructor walks the
 * "installPackages" array of keys and looks up each key in the "packageDeclarations" object to get
 * a label, a package name and a file name. getPendingInstallationPackages checks each stored entry
 * through isPackageInstalled. That check also writes the installed version name onto the entry, so
 * a call changes the objects it inspects. The list is filled only during construction.
 */
package com.pelvera.live.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.live.data.PackageData;
import com.pelvera.live.exceptions.LiveException;
import com.pelvera.live.exceptions.MalformedConfigurationException;
import com.pelvera.live.services.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

/**
 * Look for packages on device to manage their states
 * to update their configuration
 */
public class LivePackageManager {
    private final PackageManager packageManager;
    /**
     * Holds entries in the order of the installPackages array. The same objects are handed out by
     * getPendingInstallationPackages and updated by the install check.
     */
    private final Vector<PackageData> lstPackages;

    public LivePackageManager(Context context) throws PackageManager.NameNotFoundException, IOException, JSONException {
        // From here on only the application context is used, both for the PackageManager and for
        // reading the resource.
        context = context.getApplicationContext();
        final JSONObject jsonObjectPackages;
        final JSONObject jsonPackageDeclarations;
        final JSONArray jsonArrayInstallablePackages;
        String sPackagesInfo;

        lstPackages = new Vector<>();
        packageManager = context.getPackageManager();

        // Read the raw packages file
        sPackagesInfo = LiveUtils.getRawResourceAsString(context, R.raw.json_packages);

        // Null or empty resource text stops construction with a LiveException rather than giving
        // an empty list.
        if (TextUtils.isEmpty(sPackagesInfo)) {
            throw new LiveException("Cannot find package info declaration on resources, no raw resource");
        }

        jsonObjectPackages = JsonUtils.SafeNewJsonObject(sPackagesInfo);

        if (jsonObjectPackages == null) {
            throw new LiveException("Cannot find package info declaration on resources, invalid json object");
        }

        // Missing keys fall back to empty containers, so a file with neither key produces an empty
        // package list instead of an error.
        jsonArrayInstallablePackages = JsonUtils.SafeGetJsonArray(jsonObjectPackages, "installPackages", new JSONArray());
        jsonPackageDeclarations = JsonUtils.SafeGetJsonObject(jsonObjectPackages, "packageDeclarations", new JSONObject());

        for (int i = 0, l = jsonArrayInstallablePackages.length(); i < l; i++) {
            // Null slots in the array are passed over. Every other slot is read as a key string.
            if (!jsonArrayInstallablePackages.isNull(i)) {
                final String sKey = jsonArrayInstallablePackages.getString(i);

                // This one key is dropped when isXOneLiveEmbedded is true, so its package is never
                // listed as pending. For keys ["Framework_Xone", "A"] in that case, only "A" is
                // looked up.
                if ((sKey.compareTo("Framework_Xone") == 0) && (Utils.isXOneLiveEmbedded(context))) {
                    continue;   // Skip XOneFramework package
                }
                try {
                    // A missing declaration or a missing label, packageName or fileName field
                    // throws JSONException. The catch turns it into
                    // MalformedConfigurationException, so the first bad entry aborts the whole
                    // constructor.
                    final JSONObject jsonPackageData = jsonPackageDeclarations.getJSONObject(sKey);

                    final String sPackageLabel = jsonPackageData.getString("label");
                    final String sPackageName = jsonPackageData.getString("packageName");
                    final String sPackageUrlPath = jsonPackageData.getString("fileName");

                    lstPackages.add(new PackageData(sPackageLabel, sPackageName, sPackageUrlPath));
                } catch (JSONException e) {
                    String sError = "Error. Package " + sKey + " update data is malformed. This XOneLive may have "
                            + "been generated incorrectly.";
                    LiveUtils.DebugLog(sError);
                    throw new MalformedConfigurationException(sError, e);
                }
            }
        }
    }

    /**
     * Builds a new list on each call, keeping the stored order. Every entry is re-queried, so a
     * package installed between calls drops out of the result.
     */
    public ArrayList<PackageData> getPendingInstallationPackages() {
        ArrayList<PackageData> lstPendingPackages = new ArrayList<>();

        for (int i = 0; i < lstPackages.size(); i++) {
            if (!this.isPackageInstalled(lstPackages.get(i))) {
                lstPendingPackages.add(lstPackages.get(i));
            }
        }
        return lstPendingPackages;
    }

    private boolean isPackageInstalled(PackageData pkg) {
        String packageName = pkg.getPackageName();
        try {
            // An unknown package name throws NameNotFoundException, which is caught below as "not
            // installed". The flag lets the lookup also see packages that are flagged as
            // uninstalled.
            ApplicationInfo applicationInfo = this.packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (applicationInfo == null) {
                return false;
            } else {
                // This second lookup can also throw NameNotFoundException, which likewise gives
                // false. If it returns null instead, the package still counts as installed, but no
                // version is recorded.
                PackageInfo packageInfo = this.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    pkg.setCurrentVersion(packageInfo.versionName);
                }

                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
