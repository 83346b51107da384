package com.pelvera.android.framework.data;

/**
 * GPS service the app uses: VERSION_1 is XoneGPSService, VERSION_2 is XoneGPSServiceV2 (fused
 * location). Chosen by the app node's "gps-version" attribute through xoneApp.setGpsServiceVersion.
 */
public enum GpsServiceVersion {
    VERSION_1,
    VERSION_2
}
