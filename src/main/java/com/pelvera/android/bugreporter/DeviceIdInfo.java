/*
 * Collects telephony and hardware identifiers once in its constructor, gating telephony IDs by the
 * READ_PHONE_STATE permission and by API level, and renders them for inclusion in BasicInfo's
 * report. An empty string marks each unavailable value, so toString emits lines only for values
 * that are present, each starting with "\n".
 */
package com.pelvera.android.bugreporter;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;

public class DeviceIdInfo {
    private final String sDeviceId;
    /**
     * -1 below API 23, where getPhoneCount is not called; toString prints only positive counts.
     */
    private final int nPhoneCount;
    private final String sPrimaryDeviceId;
    private final String sSecondaryDeviceId;
    private final String sWifiMac;
    private final String sAndroidId;

    public DeviceIdInfo(Context context) {
        final TelephonyManager tm = (TelephonyManager) Utils.getService(context, Context.TELEPHONY_SERVICE);

        if (PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.READ_PHONE_STATE)) {
            sDeviceId = Utils.getDeviceId(context);
        } else {
            sDeviceId = "";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            nPhoneCount = tm.getPhoneCount();
        else
            nPhoneCount = -1;

        // The permission is checked again here, independently of the check that set sDeviceId
        // above.
        if (PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.READ_PHONE_STATE)) {
            // On API 29 and above, getDeviceId is not called; both slots instead hold a fixed
            // explanatory text, which toString does print.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sPrimaryDeviceId = "Unknown (Access to telephony device IDs is forbidden on API levels >= 29)";
                sSecondaryDeviceId = "Unknown (Access to telephony device IDs is forbidden on API levels >= 29)";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Slots are indexed from 0: a count of 1 reads only slot 0 and leaves the
                // secondary ID empty, while a count of 0 leaves both empty.
                if (nPhoneCount >= 1) {
                    sPrimaryDeviceId = tm.getDeviceId(0);
                    if (nPhoneCount >= 2)
                        sSecondaryDeviceId = tm.getDeviceId(1);
                    else
                        sSecondaryDeviceId = "";
                } else {
                    sPrimaryDeviceId = "";
                    sSecondaryDeviceId = "";
                }
            } else {
                sPrimaryDeviceId = "";
                sSecondaryDeviceId = "";
            }
        } else {
            sPrimaryDeviceId = "";
            sSecondaryDeviceId = "";
        }

        sWifiMac = Utils.getWifiMac(context);
        sAndroidId = Utils.getAndroidId(context);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(sDeviceId)) {
            sb.append("\nDevice ID: ");
            sb.append(sDeviceId);
        }

        if (!TextUtils.isEmpty(sPrimaryDeviceId)) {
            sb.append("\nPrimary device ID: ");
            sb.append(sPrimaryDeviceId);
        }

        if (!TextUtils.isEmpty(sSecondaryDeviceId)) {
            sb.append("\nSecondary device ID: ");
            sb.append(sSecondaryDeviceId);
        }

        // -1 (pre-M) and 0 are both omitted from the output.
        if (nPhoneCount > 0) {
            sb.append("\nPhone count: ");
            sb.append(nPhoneCount);
        }

        if (!TextUtils.isEmpty(sWifiMac)) {
            sb.append("\nWiFi MAC address: ");
            sb.append(sWifiMac);
        }

        if (!TextUtils.isEmpty(sAndroidId)) {
            sb.append("\nAndroid ID: ");
            sb.append(sAndroidId);
        }

        return sb.toString();
    }
}
