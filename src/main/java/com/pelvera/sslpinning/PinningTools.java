package com.pelvera.sslpinning;

import android.content.Context;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate pinning: a pin is "sha256/" plus the Base64 SHA-256 of a certificate's public key;
 * a pinned connection trusts a server only when its chain is trusted and holds one of the pins.
 */
public class PinningTools {

	/** The pins of the certificates in a file (DER or PEM). */
	public static String[] getPinsFromCertificateFile(String sPath) throws Exception {
		List<String> lstPins = new ArrayList<>();
		try (InputStream in = new FileInputStream(sPath)) {
			for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in))
				lstPins.add(getPin((X509Certificate) cert));
		}
		return lstPins.toArray(new String[0]);
	}

	private static String getPin(X509Certificate cert) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded());
		return "sha256/" + Base64.encodeToString(digest, Base64.NO_WRAP);
	}

	/** An HTTPS connection to the URL that refuses a server whose chain holds none of the pins. */
	public static HttpsURLConnection getPinnedHttpsURLConnection(Context context, final String[] pins, URL url, Proxy proxy) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		final X509TrustManager system = (X509TrustManager) factory.getTrustManagers()[0];
		TrustManager pinned = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String sAuthType) throws CertificateException {
				system.checkClientTrusted(chain, sAuthType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String sAuthType) throws CertificateException {
				system.checkServerTrusted(chain, sAuthType);
				try {
					for (X509Certificate cert : chain)
						if (Arrays.asList(pins).contains(getPin(cert)))
							return;
				} catch (Exception e) {
					throw new CertificateException(e);
				}
				throw new CertificateException("No pinned certificate in the server's chain");
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return system.getAcceptedIssuers();
			}
		};
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { pinned }, null);
		HttpsURLConnection connection = (HttpsURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		return connection;
	}
}
