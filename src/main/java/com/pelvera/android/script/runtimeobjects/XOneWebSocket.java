/*
 * Exposes a WebSocket constructor to Rhino scripts. Calling the function with an options object
 * builds a new instance that reads url, protocol, certificate and the
 * onOpen/onMessage/onClose/onError callbacks, adds close and send functions to itself, and starts
 * an asynchronous connection. The constructor's order matters: it reads parameters first, then
 * adds the script functions, then installs an optional certificate-pinning SSL context on a
 * dedicated client, and only then calls websocket(). The connect result arrives in
 * onCompleted(Exception, WebSocket), which stores the socket and registers this same object for
 * string, data and close events. Those library callbacks then run the script callbacks.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

/**
 * Serves both as the script-visible constructor, built with only an app context, and as the
 * per-connection object; the connection fields below stay null on the constructor instance.
 */
public class XOneWebSocket extends BaseFunction implements AsyncHttpClient.WebSocketConnectCallback, WebSocket.StringCallback, DataCallback, CompletedCallback, IRuntimeObject {
    private static final String NAME = "WebSocket";
    private final Context context;

    private WebSocket ws;
    private Function onCloseCallback;
    private Function onErrorCallback;
    private Function onMessageCallback;
    private Function onOpenCallback;
    private String sUrl;
    private String sProtocol;
    private File fCertificate;
    /**
     * Stays the shared default client unless setSecureCertificate replaces it with a private one
     * carrying the pinning trust manager.
     */
    private AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Of the IRuntimeObject members, only getName gives a value here; scope, invocation, type
     * info, property manager and default method all return null.
     */
    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public Object Invoke(String methodName, int flag, Object[] args) throws Exception {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String methodName) {
        return null;
    }

    @Override
    public Object GetPropertyManager(String methodName, Object[] args) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Treats args[0] as the options object and casts it directly; checked SSL setup exceptions
        // are rethrown unchecked, since Rhino's call signature declares none.
        try {
            return new XOneWebSocket(context, (NativeObject) args[0]);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the application context, which getApp later casts to IXoneAndroidApp to resolve the
     * certificate path.
     */
    public XOneWebSocket(Context context){
        this.context = context.getApplicationContext();
    }

    private XOneWebSocket(Context context, NativeObject params) throws KeyManagementException, NoSuchAlgorithmException {
        this(context);

        getParameters(params);
        addJavascriptFunctions();
        setSecureCertificate();

        // The connection runs asynchronously; its result comes back through onCompleted(Exception,
        // WebSocket) on this object.
        client
                .websocket(
                        sUrl,
                        sProtocol,
                        this);
    }

    @Override
    public void onCompleted(Exception ex, WebSocket webSocket) {
        // A failed connect reports an error object to onError and returns with ws still null, so a
        // later close does nothing.
        if (ex != null) {
            ex.printStackTrace();

            try {
                XOneJavascript.run(onErrorCallback, getErrorObject(ex));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        // Callbacks are registered only after a successful connect, so message and close events
        // reach the script only from this point.
        this.ws = webSocket;

        this.ws.setStringCallback(this);
        this.ws.setDataCallback(this);
        this.ws.setClosedCallback(this);

        try {
            // onOpen gets no arguments; a script error is printed and swallowed so it does not
            // propagate into the library callback.
            XOneJavascript.run(onOpenCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStringAvailable(String s) {
        // Each text frame is passed to onMessage as one string; with no handler it is dropped.
        if(onMessageCallback == null) {
            return;
        }

        try {
            XOneJavascript.run(onMessageCallback, s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {

    }

    @Override
    public void onCompleted(Exception ex) {
        // The close handler receives null for a close without an exception, otherwise the
        // exception message, or its simple class name when the message is empty; for example, a
        // bare IOException yields "IOException".
        if (onCloseCallback == null) {
            return;
        }

        String message = null;

        if(ex != null) {
            message = ex.getMessage();

            if (TextUtils.isEmpty(message)) {
                message = ex.getClass().getSimpleName();
            }
        }

        try {
            XOneJavascript.run(onCloseCallback, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addJavascriptFunctions() {
        // Functions
        ScriptableObject.putProperty(this, "close", new BaseFunction() {
            @Override
            public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                close();

                return XOneWebSocket.this;
            }
        });

        ScriptableObject.putProperty(this, "send", new BaseFunction() {
            @Override
            public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                send(args);

                return XOneWebSocket.this;
            }
        });
    }

    /**
     * Reads string options through TypeConverter, while the four callbacks are cast straight to
     * Function.
     */
    private void getParameters(NativeObject params) {
        sUrl = (String) TypeConverter.toJava(params.get("url"));
        sProtocol = (String) TypeConverter.toJava(params.get("protocol"));

        String sCertificate = (String) TypeConverter.toJava(params.get("certificate"));

        onOpenCallback = (Function) params.get("onOpen");
        onMessageCallback = (Function) params.get("onMessage");
        onCloseCallback = (Function) params.get("onClose");
        onErrorCallback = (Function) params.get("onError");

        // The URL is trimmed before the empty check, so a whitespace-only url is rejected like a
        // missing one.
        if(sUrl != null){
            this.sUrl = sUrl.trim();
        }

        if(TextUtils.isEmpty(sUrl)){
            throw new IllegalArgumentException("WebSocket(): Error, sUrl == null");
        }

        if(!TextUtils.isEmpty(sCertificate)){
            IXoneAndroidApp app = getApp();

            // The certificate name is resolved against the app's name and execution path;
            // construction fails unless the result exists and is a regular file.
            fCertificate = Utils.getFile(app.getAppName(), app.getExecutionPath(), sCertificate, false, 5);

            if(!fCertificate.exists()){
                throw new IllegalArgumentException("WebSocket(): Error, certificate file " + fCertificate.getAbsolutePath() + " does not exist");
            }

            if(!fCertificate.isFile()){
                throw new IllegalArgumentException("WebSocket(): Error, " + fCertificate.getAbsolutePath() + " is not a certificate file");
            }
        }
    }

    private void setSecureCertificate() throws NoSuchAlgorithmException, KeyManagementException {
        // Pinning applies only to wss or https URLs that have a certificate file; any other
        // scheme, a missing scheme or no file keeps the default client and its trust.
        Uri uri = Uri.parse(sUrl);
        String scheme = uri.getScheme();

        if(TextUtils.isEmpty(scheme)){
            return;
        }

        if((scheme.compareTo("wss") != 0) && (scheme.compareTo("https") != 0)){
            return;
        }

        if(fCertificate == null){
            return;
        }

        if(!fCertificate.isFile()){
            return;
        }

        // Client and server checks use the same pin comparison; any failure there surfaces as a
        // CertificateException, which aborts the handshake.
        X509TrustManager[] trustManagers = new X509TrustManager[]{
                new X509TrustManager(){
                    @Override
                    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                        checkCertificateValid(fCertificate, x509Certificates);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                        checkCertificateValid(fCertificate, x509Certificates);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };

        // This must run before websocket() in the constructor so the handshake uses it. It is set
        // on a client instance used by this socket alone.
        SSLContext context = getNewSslContext();
        context.init(null, trustManagers, null);

        client = new AsyncHttpClient(AsyncServer.getDefault());
        client.getSSLSocketMiddleware().setSSLContext(context);
        client.getSSLSocketMiddleware().setTrustManagers(trustManagers);
    }

    private static SSLContext getNewSslContext() throws NoSuchAlgorithmException {
        SSLContext context;
        // Falls back to plain TLS when TLSv1.3 is not available
        try {
            context = SSLContext.getInstance("TLSv1.3");
        } catch (NoSuchAlgorithmException e) {
            Utils.DebugLog("XoneJavaScript", "TLSv1.3 provider not found. Retrying with TLS.");
            context = SSLContext.getInstance("TLS");
        }

        return context;
    }

    /**
     * Loads the file into an empty in-memory key store and takes the entry under alias "0", the
     * first certificate read, as the pin. It then walks the presented chain from index 0. For
     * example, if the file holds the intermediate and the chain is [leaf, intermediate, root], the
     * match is at i = 1, so only the leaf is verified against the intermediate's key. Any
     * exception, or the absence of a match, ends in the single CertificateException below.
     */
    private static void checkCertificateValid(File fCertificate, X509Certificate[] x509Certificates) throws CertificateException {
        try {
            KeyStore monitoredStore = KeyStore.getInstance(KeyStore.getDefaultType());
            monitoredStore.load(null);

            getKeyStoreFromCertificateFile(fCertificate, monitoredStore);

            Certificate savedCertificate = monitoredStore.getCertificate("0");
            String savedPin = getPinFromCertificate(savedCertificate);

            for(int i = 0; i < x509Certificates.length; i++){
                String rawPin = getPinFromCertificate(x509Certificates[i]);

                if(savedPin.compareTo(rawPin) == 0){
                    verifyChainUpTo(x509Certificates, i);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        throw new CertificateException("Certificate check failed");
    }

    /**
     * Checks that each certificate before index is signed by its successor's public key; index 0,
     * where the leaf itself matched, checks nothing.
     */
    private static void verifyChainUpTo(X509Certificate[] chain, int index) throws Exception {
        for (int j = 0; j < index; j++) {
            chain[j].verify(chain[j + 1].getPublicKey());
        }
    }

    /**
     * The pin is the uppercase hex SHA-1 of the encoded public key, 40 characters long, so a
     * reissued certificate with the same key still matches.
     */
    private static String getPinFromCertificate(Certificate certificate) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] raw = md.digest(certificate.getPublicKey().getEncoded());

        return bytesToHex(raw);
    }

    /**
     * Reads concatenated certificates until no buffered bytes remain and stores them under aliases
     * "0", "1", and so on; it returns how many were stored.
     */
    private static int getKeyStoreFromCertificateFile(File fCertificate, KeyStore keyStore) throws IOException, CertificateException, KeyStoreException {
        FileInputStream is = null;
        BufferedInputStream bis = null;

        int nCertificate = 0;

        try
        {
            is = new FileInputStream(fCertificate);
            bis = new BufferedInputStream(is);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert;

            while (bis.available() > 0)
            {
                cert = cf.generateCertificate(bis);

                keyStore.setCertificateEntry(String.valueOf(nCertificate), cert);
                nCertificate++;
            }
        }
        finally
        {
            Utils.closeSafely(bis, is);
        }

        return nCertificate;
    }

    final private static char[] HEX_CHARACTERS = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first; masking with 0xFF keeps
     * indices non-negative. For example, byte 0xA7 becomes 167, giving 'A' (167 >>> 4 = 10) and
     * '7' (167 & 15 = 7).
     */
    private static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int k = bytes[i] & 0xFF;
            chars[i * 2] = HEX_CHARACTERS[k >>> 4];
            chars[i * 2 + 1] = HEX_CHARACTERS[k & 0x0F];
        }

        return new String(chars);
    }

    private IXoneAndroidApp getApp() {return (IXoneAndroidApp) context;}

    /**
     * Only the first argument is sent, converted to a string by StringUtils.SafeToString; any
     * further arguments are ignored.
     */
    private void send(Object... args) {
        String s = StringUtils.SafeToString(args[0]);

        ws.send(s);
    }

    /**
     * Does nothing before a connection exists; otherwise it ends the socket and then closes it.
     */
    private void close() {
        if(ws == null) {
            return;
        }

        ws.end();
        ws.close();
    }

    /**
     * Builds the plain script object passed to onError: name is always "Error", type is the
     * exception's simple class name, and message is an empty string when the exception has none.
     */
    private NativeObject getErrorObject(Throwable throwable) {
        String message = throwable.getMessage();
        String type = throwable.getClass().getSimpleName();

        if (message == null) {
            message = "";
        }

        final NativeObject obj = new NativeObject();

        ScriptableObject.putProperty(obj, "name", "Error");
        ScriptableObject.putProperty(obj, "type", type);
        ScriptableObject.putProperty(obj, "message", message);

        return obj;
    }
}
