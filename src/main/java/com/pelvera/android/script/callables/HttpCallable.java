/*
 * Runs one HTTP request, chosen by the HttpMethod given at construction, and reports the outcome
 * to JavaScript callbacks; it runs on whatever thread calls call(). call() dispatches to one of
 * five run*Request methods. Each opens an HttpURLConnection, sets timeouts and fixed headers,
 * applies certificate rules through applySecurityConfig, optionally writes a body and then reads
 * the whole reply. A 2xx reply becomes an HttpResponse for the success callback. Any exception,
 * including a non-2xx reply, leaves a status code and an error description in fields that call()
 * hands to the failure callback. During each callback, the function's parent scope has "self"
 * swapped for the object captured at construction.
 */
package com.pelvera.android.script.callables;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.data.HttpMethod;
import com.pelvera.android.script.data.HttpResponse;
import com.pelvera.android.script.ssl.SslTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.ByteArrayBuffer;

public class HttpCallable implements Callable<String> {
    /**
     * Captured once in the constructor from the global scope's "self". It is null when that value
     * is not an IXoneObject.
     */
    private final IXoneObject selfObject;
    private final IXoneAndroidApp app;
    private final HttpMethod httpMethod;
    private final String sUrl;
    private final String sPostRequest;
    private final JSONObject jsonPostRequestHeaders;
    private final Function callbackSuccess;
    private final Function callbackFailure;
    private final boolean bAllowUnsafeCertificates;
    /**
     * Never null after construction. An empty list means no certificate pinning.
     */
    private final ArrayList<Certificate> lstCertificates;
    /**
     * Both timeouts go straight to HttpURLConnection, which reads them as milliseconds and treats
     * 0 as no timeout.
     */
    private final int nConnectTimeout;
    private final int nReadTimeout;
    /**
     * Written by the run methods once the server answers, and read by call() for the failure
     * callback. On a first run it stays 0 if the request fails before getResponseCode returns.
     */
    private int nHttpStatusCode;
    private String sErrorDescription;

    /**
     * Passes "" as the body rather than null, so POST, PUT, DELETE and PATCH take the body branch:
     * they send Content-Length 0 and write an empty string. GET ignores the body.
     */
    public HttpCallable(final Context context, final HttpMethod method, final String sUrl,
                        final boolean bAllowUnsafeCertificates, final ArrayList<Certificate> lstCertificates,
                        final int nConnectTimeout, final int nReadTimeout,
                        final Function callbackSuccess, final Function callbackFailure) {
        this(context, method, sUrl, bAllowUnsafeCertificates, lstCertificates, nConnectTimeout, nReadTimeout,
                "", null, null, callbackSuccess, callbackFailure);
    }

    public HttpCallable(final Context context, final HttpMethod method, final String sUrl,
                        final boolean bAllowUnsafeCertificates, final ArrayList<Certificate> lstCertificates,
                        final int nConnectTimeout, final int nReadTimeout,
                        final String sPostRequest, final JSONObject jsonPostRequestHeaders,
                        final JSONObject jsonObjPostRequest,
                        final Function callbackSuccess, final Function callbackFailure) {
        // The application context must implement IXoneAndroidApp, or this cast throws
        // ClassCastException during construction.
        this.app = (IXoneAndroidApp) context.getApplicationContext();
        // Read here on the constructing thread, so callbacks later see the "self" that was current
        // at construction, not at call time.
        this.selfObject = getSelfObject();
        this.httpMethod = method;
        this.sUrl = sUrl;
        this.bAllowUnsafeCertificates = bAllowUnsafeCertificates;

        if (lstCertificates != null) {
            this.lstCertificates = lstCertificates;
        } else {
            this.lstCertificates = new ArrayList<>();
        }

        this.nConnectTimeout = nConnectTimeout;
        this.nReadTimeout = nReadTimeout;

        // A JSON body wins over the string body and is sent as its toString() text. For example,
        // {"a":1} goes out verbatim under the same form-urlencoded Content-Type unless a caller
        // header replaces it.
        if (jsonObjPostRequest != null) {
            this.sPostRequest = jsonObjPostRequest.toString();
        } else {
            this.sPostRequest = sPostRequest;
        }

        this.jsonPostRequestHeaders = jsonPostRequestHeaders;
        this.callbackSuccess = callbackSuccess;
        this.callbackFailure = callbackFailure;
    }

    private IXoneObject getSelfObject() {
        // When "self" is absent, Rhino returns its NOT_FOUND marker, which fails the instanceof
        // test and yields null.
        final Object self = XOneJavascript.getGlobalScope().get("self");
        if(self instanceof IXoneObject) {
            return (IXoneObject) self;
        } else {
            return null;
        }
    }

    @Override
    public String call() {
        // Staying null is how the second block below tells failure from success.
        HttpResponse httpResponse = null;
        try {
            switch (httpMethod) {
                case POST: {
                    httpResponse = runPostRequest();
                    break;
                }
                case GET: {
                    httpResponse = runGetRequest();
                    break;
                }
                case PUT: {
                    httpResponse = runPutRequest();
                    break;
                }
                case DELETE: {
                    httpResponse = runDeleteRequest();
                    break;
                }
                case PATCH: {
                    httpResponse = runPatchRequest();
                    break;
                }
                default: {
                    // Reached only for an enum constant outside the five handled. The catch below
                    // turns it into a failure callback like any request error.
                    throw new IllegalArgumentException("Unknown HTTP method " + httpMethod);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Builds the text for the failure callback. For example, an IOException with the
            // message "timeout" gives "IOException: timeout", and an empty or null message leaves
            // just "IOException".
            sErrorDescription = ex.getClass().getSimpleName();
            if (!TextUtils.isEmpty(ex.getMessage())) {
                sErrorDescription = sErrorDescription + ": " + ex.getMessage();
            }
        }

        // Exceptions thrown by the callbacks themselves, such as script errors, go to handleError,
        // and the result is "".
        try {
            if (httpResponse != null) {
                // The success callback receives the decoded body string and the response header
                // map.
                invokeCallback(this.callbackSuccess, httpResponse.getResponse(), httpResponse.getResponseHeaders());
                return httpResponse.getResponse();
            } else {
                // The status code is 0 when the failure happened before any response code was read
                // on a first run.
                invokeCallback(this.callbackFailure, nHttpStatusCode, sErrorDescription);
                return "";
            }
        } catch (Exception ex) {
            handleError(ex);
            return "";
        }
    }

    /**
     * A null function is skipped silently, so either callback may be omitted.
     */
    private void invokeCallback(final Function function, final Object... args) {
        if (function == null) return;

        final Scriptable callableScope = function.getParentScope();
        if (callableScope == null) {
            // No parent scope, so there is no "self" to swap in
            XOneJavascript.run(function, args);
        } else {
            // The previous "self" is saved so it can be put back. The finally block restores it
            // even when the callback throws, and that exception then reaches call()'s handler with
            // the scope unchanged.
            final Object prevCallableScopeSelf = ScriptableObject.getProperty(callableScope, "self");
            ScriptableObject.putProperty(callableScope, "self", selfObject);

            try {
                XOneJavascript.run(function, args);
            } finally {
                ScriptableObject.putProperty(callableScope, "self", prevCallableScopeSelf);
            }

        }
    }

    /**
     * Sends a POST. PUT, DELETE and PATCH below follow the same steps and differ only in the
     * method name.
     */
    public HttpResponse runPostRequest() throws IOException, JSONException, NoSuchAlgorithmException,
            KeyManagementException {
        InputStream in = null;
        OutputStream os = null;
        HttpURLConnection connection = null;
        OutputStreamWriter wr = null;

        try {
            final URL url = new URL(sUrl);

            connection = (HttpURLConnection) url.openConnection();
            // Must be set before the connection is made, because the request body is written
            // through getOutputStream.
            connection.setDoOutput(true);
            connection.setConnectTimeout(nConnectTimeout);
            connection.setReadTimeout(nReadTimeout);
            connection.setRequestMethod(HttpMethod.POST.toString());
            connection.setRequestProperty("User-Agent",
                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "es");
            connection.setRequestProperty("Cache-Control", "no-cache");

            // Taken only through the full constructor, when both the string body and the JSON body
            // are null. No body is written, and getResponseCode sends the bare request.
            if (sPostRequest == null) {
                connection.setRequestProperty("Content-Type", "text/plain");
                // Runs after the fixed headers, so a caller header with the same name, such as
                // Content-Type, replaces the default because setRequestProperty overwrites.
                addHeaders(connection, this.jsonPostRequestHeaders);
                // Must come after every setRequestProperty call. With pinned certificates it
                // connects the socket itself, and request properties can no longer be set after
                // connecting.
                applySecurityConfig(connection);
            } else {
                // getBytes() and the OutputStreamWriter both use the platform default charset, so
                // the length matches what is written. For example, "a=ñ" is 3 characters but 4
                // bytes in UTF-8.
                connection.setRequestProperty("Content-Length",
                        String.valueOf(sPostRequest.getBytes().length));
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                addHeaders(connection, this.jsonPostRequestHeaders);
                applySecurityConfig(connection);

                // Connects implicitly if applySecurityConfig has not already done so.
                os = connection.getOutputStream();
                wr = new OutputStreamWriter(os);

                wr.write(sPostRequest);
                // Needed because the writer is not closed until the finally block, after the reply
                // is read. Characters still buffered in it would otherwise never reach the
                // request.
                wr.flush();
            }

            connection.setDefaultUseCaches(false);
            // Sends the request if it is not sent yet. The code is stored before getInputStream so
            // the failure path can still report it when reading fails.
            nHttpStatusCode = connection.getResponseCode();

            int readed;
            // The reply is copied in chunks of up to 255 bytes into a buffer that starts empty and
            // grows as needed.
            final byte[] buffer = new byte[255];
            in = connection.getInputStream();
            final ByteArrayBuffer baf = new ByteArrayBuffer(0);
            while (-1 != (readed = in.read(buffer))) {
                baf.append(buffer, 0, readed);
            }

            final byte rawData[] = baf.toByteArray();

            // Decoded with the platform default charset, whatever charset the response headers
            // declare.
            final String strReply = new String(rawData);
            final Map<String, List<String>> headerFields = connection.getHeaderFields();

            // HttpURLConnection's getInputStream already throws for codes 400 and above. The
            // IOException below, which carries the reply body as its message, is reached only for
            // other non-2xx codes.
            if (nHttpStatusCode >= 200 && nHttpStatusCode < 300) {
                return new HttpResponse(strReply, headerFields);
            } else {
                throw new IOException(strReply);
            }
        } finally {
            // Runs on success and on every exception, so whatever was opened is released. Locals
            // that are still null because an early step failed are passed as they are.
            Utils.disconnectSafely(connection);
            Utils.closeSafely(in, os, wr);
        }
    }

    /**
     * Sends a GET with only the fixed headers and the security settings. The caller headers and
     * the body are not used on this path.
     */
    public HttpResponse runGetRequest() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        InputStream in = null;
        HttpURLConnection connection = null;

        try {
            final URL url = new URL(sUrl);

            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod(HttpMethod.GET.toString());
            connection.setRequestProperty("User-Agent",
                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "es");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setDefaultUseCaches(false);
            connection.setConnectTimeout(nConnectTimeout);
            connection.setReadTimeout(nReadTimeout);

            // Called before getResponseCode because, with pinned certificates, it must inspect the
            // server chain before the request goes out.
            applySecurityConfig(connection);

            int readed;
            final byte[] buffer = new byte[255];
            final ByteArrayBuffer baf = new ByteArrayBuffer(0);
            // Read before getInputStream so the field holds the status even when getInputStream
            // throws for an error code.
            nHttpStatusCode = connection.getResponseCode();
            in = connection.getInputStream();

            while (-1 != (readed = in.read(buffer))) {
                baf.append(buffer, 0, readed);
            }

            final byte rawData[] = baf.toByteArray();

            final String strReply = new String(rawData);
            final Map<String, List<String>> headerFields = connection.getHeaderFields();

            if (nHttpStatusCode >= 200 && nHttpStatusCode < 300) {
                return new HttpResponse(strReply, headerFields);
            } else {
                throw new IOException(strReply);
            }

        } finally {
            Utils.disconnectSafely(connection);
            Utils.closeSafely(in);
        }
    }

    /**
     * Same sequence as runPostRequest, with the PUT method.
     */
    public HttpResponse runPutRequest() throws IOException, JSONException, NoSuchAlgorithmException, KeyManagementException {
        InputStream in = null;
        OutputStream os = null;
        HttpURLConnection connection = null;
        OutputStreamWriter wr = null;

        try {
            final URL url = new URL(sUrl);

            connection = (HttpURLConnection) url.openConnection();
            // Set so the body branch below can write through getOutputStream.
            connection.setDoOutput(true);
            connection.setConnectTimeout(nConnectTimeout);
            connection.setReadTimeout(nReadTimeout);
            connection.setRequestMethod(HttpMethod.PUT.toString());
            connection.setRequestProperty("User-Agent",
                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "es");
            connection.setRequestProperty("Cache-Control", "no-cache");

            if (sPostRequest == null) {
                connection.setRequestProperty("Content-Type", "text/plain");
                // Placed after the defaults so caller headers override them, and before
                // applySecurityConfig, which may connect.
                addHeaders(connection, this.jsonPostRequestHeaders);
                applySecurityConfig(connection);
            } else {
                connection.setRequestProperty("Content-Length",
                        String.valueOf(sPostRequest.getBytes().length));
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                addHeaders(connection, this.jsonPostRequestHeaders);
                applySecurityConfig(connection);

                os = connection.getOutputStream();
                wr = new OutputStreamWriter(os);

                // The writer stays open until the finally block, so the flush on the next line
                // pushes the body out.
                wr.write(sPostRequest);
                wr.flush();
            }

            connection.setDefaultUseCaches(false);
            nHttpStatusCode = connection.getResponseCode();

            int readed;
            final byte[] buffer = new byte[255];

            in = connection.getInputStream();
            final ByteArrayBuffer baf = new ByteArrayBuffer(0);
            while (-1 != (readed = in.read(buffer))) {
                baf.append(buffer, 0, readed);
            }

            final byte rawData[] = baf.toByteArray();

            final String strReply = new String(rawData);
            final Map<String, List<String>> headerFields = connection.getHeaderFields();

            // Same 2xx rule as the other methods: only 200 to 299 produce an HttpResponse.
            if (nHttpStatusCode >= 200 && nHttpStatusCode < 300) {
                return new HttpResponse(strReply, headerFields);
            } else {
                throw new IOException(strReply);
            }
        } finally {
            Utils.disconnectSafely(connection);
            Utils.closeSafely(in, os, wr);
        }
    }

    /**
     * Same sequence as runPostRequest with the DELETE method. This path may therefore send a
     * request body with DELETE.
     */
    public HttpResponse runDeleteRequest() throws IOException, JSONException, NoSuchAlgorithmException, KeyManagementException {
        InputStream in = null;
        OutputStream os = null;
        OutputStreamWriter wr = null;
        HttpURLConnection connection = null;

        try {
            final URL url = new URL(sUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setConnectTimeout(nConnectTimeout);
            connection.setReadTimeout(nReadTimeout);
            connection.setRequestMethod(HttpMethod.DELETE.toString());
            connection.setRequestProperty("User-Agent",
                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "es");
            connection.setRequestProperty("Cache-Control", "no-cache");

            if ((sPostRequest == null)) {
                connection.setRequestProperty("Content-Type", "text/plain");
                addHeaders(connection, this.jsonPostRequestHeaders);
                // With pinned certificates this connects, so every header must already be set.
                applySecurityConfig(connection);
            } else {
                connection.setRequestProperty("Content-Length",
                        String.valueOf(sPostRequest.getBytes().length));
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                addHeaders(connection, this.jsonPostRequestHeaders);
                applySecurityConfig(connection);

                os = connection.getOutputStream();
                wr = new OutputStreamWriter(os);

                wr.write(sPostRequest);
                wr.flush();
            }

            connection.setDefaultUseCaches(false);
            // Stored before reading so the failure callback can report it.
            nHttpStatusCode = connection.getResponseCode();

            int readed;
            final byte[] buffer = new byte[255];
            in = connection.getInputStream();
            ByteArrayBuffer baf = new ByteArrayBuffer(0);
            while (-1 != (readed = in.read(buffer))) {
                baf.append(buffer, 0, readed);
            }

            final byte rawData[] = baf.toByteArray();

            final String strReply = new String(rawData);
            final Map<String, List<String>> headerFields = connection.getHeaderFields();

            if (nHttpStatusCode >= 200 && nHttpStatusCode < 300) {
                return new HttpResponse(strReply, headerFields);
            } else {
                // Reached for non-2xx codes that getInputStream did not reject; the reply body
                // becomes the message.
                throw new IOException(strReply);
            }
        } finally {
            Utils.disconnectSafely(connection);
            Utils.closeSafely(in, os, wr);
        }
    }

    /**
     * Same sequence as runPostRequest, with the PATCH method.
     */
    public HttpResponse runPatchRequest() throws IOException, JSONException, NoSuchAlgorithmException, KeyManagementException {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream os = null;
        OutputStreamWriter wr = null;

        try {
            final URL url = new URL(sUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setConnectTimeout(nConnectTimeout);
            connection.setReadTimeout(nReadTimeout);
            // The method name comes from HttpMethod.PATCH.toString(), and setRequestMethod throws
            // ProtocolException for a name the connection does not accept. That exception reaches
            // call() and becomes a failure callback.
            connection.setRequestMethod(HttpMethod.PATCH.toString());
            connection.setRequestProperty("User-Agent",
                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "es");
            connection.setRequestProperty("Cache-Control", "no-cache");

            if (sPostRequest == null) {
                connection.setRequestProperty("Content-Type", "text/plain");
                addHeaders(connection, this.jsonPostRequestHeaders);
                applySecurityConfig(connection);
            } else {
                connection.setRequestProperty("Content-Length",
                        String.valueOf(sPostRequest.getBytes().length));
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                addHeaders(connection, this.jsonPostRequestHeaders);
                // Runs after the headers, because pinning connects the socket.
                applySecurityConfig(connection);

                os = connection.getOutputStream();
                wr = new OutputStreamWriter(os);

                wr.write(sPostRequest);
                wr.flush();
            }

            connection.setDefaultUseCaches(false);
            nHttpStatusCode = connection.getResponseCode();

            int readed;
            final byte[] buffer = new byte[255];
            in = connection.getInputStream();
            final ByteArrayBuffer baf = new ByteArrayBuffer(0);
            while (-1 != (readed = in.read(buffer))) {
                baf.append(buffer, 0, readed);
            }

            final byte rawData[] = baf.toByteArray();

            final String strReply = new String(rawData);
            final Map<String, List<String>> headerFields = connection.getHeaderFields();

            if (nHttpStatusCode >= 200 && nHttpStatusCode < 300) {
                // Only 200 to 299 give a success result.
                return new HttpResponse(strReply, headerFields);
            } else {
                throw new IOException(strReply);
            }
        } finally {
            Utils.disconnectSafely(connection);
            Utils.closeSafely(in, os, wr);
        }
    }

    /**
     * Copies every key of the JSON object onto the connection as a request header, read through
     * getString. A null object adds nothing, and any JSONException from getString propagates and
     * ends the request as a failure.
     */
    private void addHeaders(final HttpURLConnection connection, final JSONObject jsonPostRequestHeaders) throws JSONException {
        if (jsonPostRequestHeaders == null) return;

        final Iterator<String> itrKeys = jsonPostRequestHeaders.keys();

        while (itrKeys.hasNext()) {
            final String sKey = itrKeys.next();
            final String sValue = jsonPostRequestHeaders.getString(sKey);

            connection.setRequestProperty(sKey, sValue);
        }
    }

    /**
     * Affects only HTTPS connections; a plain HTTP URL skips every check here. With pinned
     * certificates, the handshake still uses the connection's default trust settings, so the
     * pinned list narrows that trust rather than replacing it.
     */
    private void applySecurityConfig(final HttpURLConnection connection) throws KeyManagementException, NoSuchAlgorithmException, IOException {
        if (connection instanceof HttpsURLConnection) {
            // Asking for both unsafe certificates and a pinned list is rejected before anything
            // connects.
            if (bAllowUnsafeCertificates && this.lstCertificates.size() > 0) {
                throw new IllegalArgumentException("Arguments allowUnsafeCertificates and certificates cannot be used together");
            }

            if (this.lstCertificates.size() > 0) {
                // Connecting here fixes the request headers, which is why every caller sets them
                // before this call.
                connection.connect();
                Certificate[] certChain = ((HttpsURLConnection) connection).getServerCertificates();
                if (certChain == null || certChain.length <= 0) {
                    throw new SecurityException("Server returned an empty certificate chain");
                }

                List<Certificate> receivedCertificates = Arrays.asList(certChain);
                // Every certificate the server sends must appear in the list, compared by equals.
                // For example, a server that sends a leaf and an intermediate fails when the list
                // holds only the leaf.
                if (!this.lstCertificates.containsAll(receivedCertificates)) {
                    throw new SecurityException("Server certificate validation failed");
                }
            } else if (bAllowUnsafeCertificates) {
                // Reached only when no certificates are pinned and unsafe certificates are
                // allowed. Nothing has connected yet on this path.
                SslTools.doTrustAllHosts(connection);
            }
        }
    }

    /**
     * Routes an error raised by a callback to the last edit view when it is an IXoneActivity,
     * otherwise to the main entry, and prints the stack trace when neither exists. A null
     * exception is ignored.
     */
    private void handleError(final Exception ex) {
        if (ex == null) return;

        final FragmentActivity lastEditView = app.getLastEditView();
        if (lastEditView instanceof IXoneActivity) {
            ((IXoneActivity) lastEditView).handleError(ex);
        } else {
            final IMainEntry objMainEntry = app.getMainEntry();
            if (objMainEntry != null) {
                objMainEntry.handleError(ex);
            } else {
                ex.printStackTrace();
            }
        }
    }

}
