/*
 * Trust manager whose checks log a debug warning and return without throwing, so any client or
 * server certificate chain is accepted.
 */
package com.pelvera.android.script.ssl;

import com.pelvera.android.utils.Utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class UnsafeTrustManager implements X509TrustManager {
    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType) {
        Utils.DebugLog("XoneAndroidFramework",
                "Warning, you are using allowUnsafeCertificates: true on an HTTP call. This is insecure and makes SSL worthless. Make sure you do not run this code on " +
                "production releases");

        return;

    }
    /**
     * Returning normally is what signals acceptance, because a trust manager rejects a chain only
     * by throwing CertificateException.
     */
    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) {

        Utils.DebugLog("XoneAndroidFramework",
                "Warning, you are using allowUnsafeCertificates: true on an HTTP call. This is insecure and makes SSL worthless. Make sure you do not run this code on " +
                        "production releases");
        return;
    }
    /**
     * An empty array names no trusted issuers.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
