/*
 * Accepts every hostname for a TLS session and logs a debug warning on each check; SslTools
 * installs it on HTTPS connections.
 */
package com.pelvera.android.script.ssl;

import com.pelvera.android.utils.Utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class UnsafeHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        Utils.DebugLog("XoneAndroidFramework",
                "Warning, you are using allowUnsafeCertificates: true on an HTTP call. This is insecure and makes SSL worthless. Make sure you do not run this code on " +
                "production releases");

        return true;
    }
}
