/*
 * Builds Apache HttpClient instances whose HTTPS connections use a TLS context set up with a trust
 * manager that runs no certificate checks and only logs a warning on each check. The factory
 * subclass sends both socket-creating overrides to that context's socket factory instead of the
 * keystore-based one the superclass builds. The static builder registers the factory for the https
 * scheme on port 443, next to plain http on port 80, and both share one thread-safe connection
 * manager. Any exception during setup falls back to a default client.
 */
package com.pelvera.db.impl.xmlrpc;

import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class TrustAllSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Created during field initialisation, before the constructor body runs;
	 * SSLContext.getSocketFactory throws IllegalStateException until init is called, so the
	 * constructor must reach the init call before any socket is made.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, 
				KeyManagementException,
				KeyStoreException, 
				UnrecoverableKeyException {
		// The superclass still receives the truststore, but both createSocket overrides below go
		// around it.
		super(truststore);

		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain,
					String authType) {
				Utils.DebugLog("XoneAndroidFramework",
								"Warning, you are using allowUnsafeCertificates: true "
									+ "on an HTTP call. This is insecure and makes SSL worthless."
									+ " Make sure you do not run this code on production releases");
			}

			public void checkServerTrusted(X509Certificate[] chain,
					String authType) {
				Utils.DebugLog("XoneAndroidFramework",
						"Warning, you are using allowUnsafeCertificates: true "
										+ "on an HTTP call. This is insecure and makes SSL worthless."
										+ " Make sure you do not run this code on production releases");
			}

			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};

		// Null key managers and a null SecureRandom leave the context on its defaults, so only the
		// trust decision is replaced.
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// Wraps TLS around a socket that is already connected, using the custom context rather
		// than the superclass's own factory.
		return sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	public static HttpClient getNewInsecureHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with a null stream gives an empty keystore, which must be initialised this
			// way before it can be passed to the factory constructor.
			trustStore.load(null, null);

			SSLSocketFactory sf = new TrustAllSSLSocketFactory(trustStore);

			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();

			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// One thread-safe manager serves both schemes, so the returned client can be shared
			// across threads.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Returns a client with default scheme settings instead of null, so callers always get
			// a usable object.
			return new DefaultHttpClient();
		}
	}
}
