/*
 * Reads and writes X.509 certificate files, and switches an HTTP client or connection to a TLS
 * setup that accepts any server certificate. getUnsafeSslContext builds a TLS context around
 * UnsafeTrustManager, and both doTrustAllHosts overloads install that context on their target.
 */
package com.pelvera.android.script.ssl;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SslTools {

    public static ArrayList<Certificate> getCertificates(File file) throws IOException, CertificateException {
        BufferedInputStream bis = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            ArrayList<Certificate> list = new ArrayList<Certificate>();
            // Each generateCertificate call consumes one encoded certificate, so a file holding
            // several concatenated certificates yields them in order, and an empty file gives an
            // empty list.
            while (bis.available() > 0) {
                list.add(cf.generateCertificate(bis));
            }

            return list;

        } finally {
            // Closing runs in finally, so it happens whether reading succeeds or throws.
            Utils.closeSafely(bis, fis);
        }
    }

    public static void saveCertificate(Certificate cert, File file) throws IOException, CertificateException {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            // Writes the certificate's encoded form, replacing any existing content of the file.
            out.write(cert.getEncoded());
        }
        finally {
            Utils.closeSafely(out);
        }
    }

    public static SSLContext getUnsafeSslContext() throws KeyManagementException, NoSuchAlgorithmException {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new UnsafeTrustManager[]
                {
                        new UnsafeTrustManager()
                };

        // Install the all-trusting trust manager
        SSLContext sc = SSLContext.getInstance("TLS");
        // The trust manager array holds a single UnsafeTrustManager, so every server chain passes
        // the handshake.
        sc.init(null, trustAllCerts, new SecureRandom());

        return sc;

    }

    public static void doTrustAllHosts(final AsyncHttpClient client ) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = getUnsafeSslContext();

        // The context is set on the client's SSL middleware, so it applies to later HTTPS requests
        // made through this client.
        client.getSSLSocketMiddleware().setSSLContext(sc);
    }

    public static void doTrustAllHosts(final HttpURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
        // Plain HTTP connections have no TLS layer and are left unchanged.
        if (!(connection instanceof HttpsURLConnection))
            return;

        SSLContext sc = getUnsafeSslContext();
        SSLSocketFactory factory = sc.getSocketFactory();

        HttpsURLConnection https = (HttpsURLConnection) connection;

        // Both the socket factory and a hostname verifier that accepts every name are replaced;
        // they only take effect if set before the connection connects.
        https.setSSLSocketFactory(factory);
        https.setHostnameVerifier(new UnsafeHostnameVerifier());
    }

}
