package com.pelvera.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's Play services, which Robolectric's device lacks: present, as on a phone that has
 * them, so that what GoogleApiAvailability reports is the device's. A test of the program without
 * them sets {@link #bPresent} to false: then they are missing.
 */
@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowPlayServices {

    static boolean bPresent = true;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return bPresent ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int nMinApkVersion) {
        return isGooglePlayServicesAvailable(context);
    }

    @Resetter
    public static void reset() {
        bPresent = true;
    }
}
