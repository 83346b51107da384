/*
 * Provides a device-side client that talks to a remote "live" service over a single WebSocket and
 * turns each request/response exchange into a blocking typed call. Each do* method wraps its
 * arguments in a DeviceMessage and hands it to executeRequest, which runs a
 * WebSocketTransportCallable on the live executor. The callable registers a MessageConnectCallback
 * under the message's transacid in mapCallbacks, sends the JSON, and polls for a result. Replies
 * arrive in onStringAvailable, which routes them by transacid, and closing the socket fails every
 * pending callback. The volatile bConnected and bConnecting flags are written by the connect and
 * close callbacks and read by start, stop and the callable.
 */
package com.pelvera.live.transports;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.spdy.SpdyMiddleware;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.live.interfaces.LiveTransport;
import com.pelvera.live.messages.BaseMessage;
import com.pelvera.live.messages.CheckLic2;
import com.pelvera.live.messages.DeviceCancelProvisioningSecureTask;
import com.pelvera.live.messages.DeviceIsReadyForProvisioningTask;
import com.pelvera.live.messages.DeviceMessage;
import com.pelvera.live.messages.EndUpdateFile;
import com.pelvera.live.messages.FileSize;
import com.pelvera.live.messages.GenerateInstall;
import com.pelvera.live.messages.GetChunkUpdateFile;
import com.pelvera.live.messages.GetPendingProvisioning;
import com.pelvera.live.messages.IsUpdateReady;
import com.pelvera.live.messages.MultipleCheckLic;
import com.pelvera.live.messages.MultipleCheckLic2;
import com.pelvera.live.messages.NewDeviceAndroidId;
import com.pelvera.live.messages.NewDeviceId;
import com.pelvera.live.messages.SendReportError;
import com.pelvera.live.messages.SendReportLog;
import com.pelvera.live.messages.UpdateVersion;
import com.pelvera.live.ssl.FilterDiffieHellmanSslConfigurator;
import com.pelvera.live.ssl.UnsafeHostnameVerifier;
import com.pelvera.live.ssl.UnsafeTrustManager;
import com.pelvera.live.tools.LiveUtils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public class WebSocketTransport implements LiveTransport, AsyncHttpClient.WebSocketConnectCallback, WebSocket.StringCallback, CompletedCallback {

    private static final String MAPPED_TAG = "mapped";
    private static final String URL_TAG = "url";
    private static final String PROTOCOL_TAG = "protocol";
    private static final String TKEY_TAG = "tkey";

    private static final String RESULT_TAG = "result";

    /**
     * Written from the library's callback threads and read from request threads, hence volatile;
     * start() only sets bConnecting, and bConnected becomes true only in the connect callback.
     */
    private volatile boolean bConnected;
    private volatile boolean bConnecting;
    private final String sUri;
    private final boolean bAllowUnsafeCertificates;

    private final Context context;
    private volatile WebSocket ws;

    private static final Set<AsyncHttpClient> sSslHackedClients = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<AsyncHttpClient, Boolean>()));

    /**
     * Also bounds the response polling in WebSocketTransportCallable, where each step sleeps 100
     * ms, so a response may take up to 600 x 100 ms = 60 s.
     */
    public final static int MAX_TIMEOUT = 600; //sleep 50 milliseconds x 600 = 30secs
    static {
        UUID.randomUUID();
    }

    /**
     * Pending requests keyed by transacid; an entry is removed when its reply arrives or when the
     * socket closes, so each callback fires at most once.
     */
    private final ConcurrentHashMap<String, MessageConnectCallback> mapCallbacks = new ConcurrentHashMap<>();

    public WebSocketTransport(final Context _context, final String _sUri, final boolean _bAllowUnsafeCertificates) {
        context = _context.getApplicationContext();
        sUri = _sUri;
        bConnected = false;
        bConnecting = false;
        bAllowUnsafeCertificates = _bAllowUnsafeCertificates;
        LiveUtils.DebugLog("WebSocketTransportV2: New instance created.");
    }

    public boolean isConnected(){
        return bConnected;
    }
    public boolean isConnecting(){
        return bConnecting;
    }

    @Override
    public void send(final BaseMessage _message) throws Exception {
        if (_message == null) return;
        if (ws == null || !ws.isOpen()){
            start();            //try to start...
            Thread.sleep(5000); //...and give it...
        }                       //...one chance!

        JSONObject jObj = _message.toJsonObject();
        // In remote-broker mode the message also carries routing data: "mapped" is true and "url"
        // is the mapped address when one is set, otherwise "mapped" is false and "url" is the
        // remote destination.
        if (LiveUtils.getRemoteBroker(context)){
            String sMapped = LiveUtils.getRemoteMapped(context);
            jObj.put(MAPPED_TAG, !TextUtils.isEmpty(sMapped));
            if (!TextUtils.isEmpty(sMapped)){
                jObj.put(URL_TAG, sMapped);
            }else{
                jObj.put(URL_TAG,  LiveUtils.getRemoteDest(context));
            }
            jObj.put(PROTOCOL_TAG, "live");
        }
        // Logged data must not contain the token
        final String sLogData = jObj.toString();
        final String sToken = LiveUtils.getTKey(context);
        jObj.put(TKEY_TAG, sToken);
        final String sMessage = jObj.toString();

        if (ws != null && ws.isOpen()) {
            LiveUtils.DebugLog("WebSocketTransportV2: send() invoked. JSON data: " + sLogData);
            ws.send(sMessage);
        }else{
            LiveUtils.DebugLog("WebSocketTransportV2: send() has failed! Websocket is not open yet. JSON data: " + sLogData);
        }
    }

    @Override
    public WebSocketTransport stop() throws InterruptedException {
        if (ws == null){
            LiveUtils.DebugLog("WebSocketTransportV2: stop() invoked, no instance was created yet. Ignoring.");
            return WebSocketTransport.this;
        }else if (!ws.isOpen() && !isConnecting()){
            LiveUtils.DebugLog("WebSocketTransportV2: stop() invoked but websocket is not connected or connecting. Ignoring.");
            return WebSocketTransport.this;
        }

        // A socket that is still connecting gets close() as well, so a half-open connection is
        // also torn down.
        if (ws.isOpen()){
            LiveUtils.DebugLog("WebSocketTransportV2: stop() invoked. Websocket was connected.");
            ws.close();
        }
        if (isConnecting()){
            LiveUtils.DebugLog("WebSocketTransportV2: stop() invoked. Websocket was trying to connect.");
            ws.close();
        }

        int nCount = 0;
        // Waits at most MAX_TIMEOUT x 50 ms = 30 s for the close to take effect; both flags are
        // reset afterwards even if the socket is still open.
        while (ws.isOpen() && nCount < MAX_TIMEOUT){
            nCount++;
            Thread.sleep(50);
            LiveUtils.DebugLog("WebSocketTransportV2: stop(), websocket not stopped yet. Sleeping thread for 50 milliseconds.");
        }
        if (ws.isOpen()){
            LiveUtils.DebugLog("WebSocketTransportV2: stop() error, could not stop websocket before timeout!");
        }
        bConnected = false;
        bConnecting = false;
        return WebSocketTransport.this;
    }

    ////////////////////////
    // Client mode callbacks
    ////////////////////////
    @Override
    public void onCompleted(Exception _exception, WebSocket _webSocket) {
        if (_exception != null) {
            LiveUtils.DebugLog("WebSocketTransportV2: Error opening websocket.");
            _exception.printStackTrace();
            bConnected = false;
            bConnecting = false;
            return;
        }
        bConnected = true;
        bConnecting = false;
        LiveUtils.DebugLog("WebSocketTransportV2: Socket opened correctly.");
        _webSocket.setStringCallback(WebSocketTransport.this);
        _webSocket.setClosedCallback(WebSocketTransport.this);
    }

    @Override
    public void onStringAvailable(String _s) {
        try{
            LiveUtils.DebugLog("WebSocketTransportV2: onStringAvailable() invoked. Message: " + _s);
            JSONObject jObj = new JSONObject(_s);
            final String sTransacid = JsonUtils.SafeGetString(jObj, "transacid");
            if (!TextUtils.isEmpty(sTransacid)){
                MessageConnectCallback activeCallback = mapCallbacks.remove(sTransacid);
                if (activeCallback != null){
                    activeCallback.onMessage(jObj);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onCompleted(Exception _exception) {
        try{
            String sError;
            if (_exception != null){
                _exception.printStackTrace();
                sError = "WebSocketTransportV2: onClose() invoked with exception. " + Utils.getThrowableMessage(_exception);
            }else{
                sError = "WebSocketTransportV2: onClose() invoked.";
            }
            cleanAllCallbacksAfterClose(sError);
            LiveUtils.DebugLog(sError);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            bConnected = false;
            bConnecting = false;
        }
    }

    @Override
    public WebSocketTransport start() throws Exception {
        LiveUtils.DebugLog("WebSocketTransportV2: start() invoked.");
        // The check-and-set of the flags is synchronized so that two concurrent callers cannot
        // both proceed to open a connection; the second one returns early.
        synchronized (WebSocketTransport.this) {
            if (isConnected()){
                LiveUtils.DebugLog("WebSocketTransportV2: Websocket instance is already connected. Skipping.");
                return WebSocketTransport.this;
            }
            if (isConnecting()){
                LiveUtils.DebugLog("WebSocketTransportV2: Websocket instance is already trying to connect. Skipping.");
                return WebSocketTransport.this;
            }
            bConnected = false;
            bConnecting = true;
        }

        Uri uri = Uri.parse(sUri);
        String sScheme = uri.getScheme();
        if (TextUtils.isEmpty(sScheme)){
            throw new NullPointerException("Cannot determine scheme");
        }

        // The upgrade request is an HTTP GET, so ws becomes http and wss becomes https; any other
        // scheme is passed through unchanged, and a URI with no scheme throws.
        if (sScheme.compareToIgnoreCase("wss") == 0) {
            uri = uri.buildUpon().scheme("https").build();
        }else if (sScheme.compareToIgnoreCase("ws") == 0) {
            uri = uri.buildUpon().scheme("http").build();
        }
        AsyncHttpGet get = new AsyncHttpGet(uri);
        get.setTimeout(30000);

        AsyncHttpClient client;
        // Unsafe-certificate mode builds a separate client on the default server instead of using
        // the shared default instance, so the replaced SSL settings apply only to this connection.
        if (bAllowUnsafeCertificates){
            client = new AsyncHttpClient(AsyncServer.getDefault());
            trustAllCertificates(client);
        }else{
            client = AsyncHttpClient.getDefaultInstance();
        }
        applySslHacksIfNeeded(client);

        // future.get() blocks until the handshake finishes or fails; an ExecutionException is
        // unwrapped so callers see the original cause.
        Future<WebSocket> future = client.websocket(get, null, WebSocketTransport.this);
        try{
            ws = future.get();
        }catch(ExecutionException ex){
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException){
                throw (RuntimeException)cause;
            }else if (cause instanceof Exception){
                throw (Exception)cause;
            }else{
                throw ex;
            }
        }
        return WebSocketTransport.this;
    }

    /**
     * Adds FilterDiffieHellmanSslConfigurator only for one specific manufacturer and model pair,
     * and only when LiveUtils.isGooglePlayServicesAvailable returns false. sSslHackedClients is a
     * weak-keyed set, so add() returns false for a client already configured and the configurator
     * is never attached twice.
     */
    private void applySslHacksIfNeeded(final AsyncHttpClient _client){
        String sManufacturer = Build.MANUFACTURER;
        sManufacturer = TextUtils.isEmpty(sManufacturer) ? "" : sManufacturer;

        String sBuilderModel = Build.MODEL;
        sBuilderModel = TextUtils.isEmpty(sBuilderModel) ? "" : sBuilderModel;

        if (sManufacturer.compareTo("Zebra Technologies") == 0){
            if (sBuilderModel.compareTo("TC55") == 0){
                if (!LiveUtils.isGooglePlayServicesAvailable(context) && sSslHackedClients.add(_client)) {
                    _client.getSSLSocketMiddleware().addEngineConfigurator(new FilterDiffieHellmanSslConfigurator());
                }
            }
        }
    }

    /**
     * Replaces the client's SSL context, trust managers and hostname verifier with the
     * UnsafeTrustManager and UnsafeHostnameVerifier classes; start() calls this only when
     * bAllowUnsafeCertificates is set.
     */
    private void trustAllCertificates(final AsyncHttpClient _client) throws NoSuchAlgorithmException, KeyManagementException {
        SpdyMiddleware socketMiddleware = _client.getSSLSocketMiddleware();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new UnsafeTrustManager()}, new SecureRandom());
        socketMiddleware.setSSLContext(sslContext);
        socketMiddleware.setTrustManagers(new TrustManager[] { new UnsafeTrustManager() });
        socketMiddleware.setHostnameVerifier(new UnsafeHostnameVerifier());
    }

    /**
     * Every pending callback receives the same object, {"result": false, "error": message}.
     * remove() returns null for an entry that onStringAvailable took concurrently, so no callback
     * gets both a reply and this failure. Removing entries while iterating is allowed because
     * ConcurrentHashMap's key set iterator is weakly consistent.
     */
    private void cleanAllCallbacksAfterClose(CharSequence _errorMsg) throws JSONException {
        if (mapCallbacks.size() == 0) return;

        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put(RESULT_TAG, false);
        jsonMsg.put("error", _errorMsg);

        for (String sKey : mapCallbacks.keySet()){
            MessageConnectCallback activeCallback = mapCallbacks.remove(sKey);
            if (activeCallback != null){
                activeCallback.onMessage(jsonMsg);
            }
        }
    }

    /**
     * Waits at most one minute for the callable; a TimeoutException from future.get propagates to
     * the caller, and an ExecutionException is unwrapped to its cause as in start().
     */
    private <T> T executeRequest(final DeviceMessage<T> _message) throws Exception {
        WebSocketTransportCallable<T> callable = new WebSocketTransportCallable<>(WebSocketTransport.this, _message);
        Future<T> future = XOneExecutor.getLiveExecutorService().submit(callable);
        T result = null;
        try {
            result = future.get(1, TimeUnit.MINUTES);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Exception) {
                throw (Exception) cause;
            } else {
                throw ex;
            }
        }
        return result;
    }

    @Override
    public String doCheckLic2(String tvdId, String licKey) throws Exception {
        return this.executeRequest(new CheckLic2(tvdId, licKey));
    }

    @Override
    public String doMultipleCheckLic(final String _sKey) throws Exception {
        return this.executeRequest(new MultipleCheckLic(_sKey));
    }

    @Override
    public String doMultipleCheckLic2(String tvdId, int _timeOut) throws Exception {
        return this.executeRequest(new MultipleCheckLic2(tvdId, _timeOut));
    }

    @Override
    public boolean doGenerateInstall(final String _id, final String _licKey) throws Exception {
        return this.executeRequest(new GenerateInstall(_id, _licKey));
    }

    @Override
    public boolean doEndUpdateFile(final String _tvdId, final String _licKey, final String _file, final String _vc) throws Exception {
        return this.executeRequest(new EndUpdateFile(_tvdId, _licKey, _file, _vc));
    }

    @Override
    public long doFileSize(final String _file, final String _tvdId, final String _licKey) throws Exception {
        return this.executeRequest(new FileSize(_file, _tvdId, _licKey));
    }

    @Override
    public int doGetChunkUpdateFile(final String _file, final long _lngOffset, final long _lngSize, final String _tvdId, final String _licKey, final byte[] _b) throws Exception {
        final String sBase64 = this.executeRequest(new GetChunkUpdateFile(_file, _lngOffset, _lngSize, _tvdId, _licKey));
        if (TextUtils.isEmpty(sBase64)) return -1;
        final byte[] b = Base64.decode(sBase64, Base64.DEFAULT);
        System.arraycopy(b,0, _b, 0, b.length);
        return (b.length - 1);
    }

    @Override
    public String doDeviceCancelProvisioningSecureTask(final String _tvdId, final String _sTaskId, final String _licKey, final String _sAndroidId) throws Exception {
        return this.executeRequest(new DeviceCancelProvisioningSecureTask(_tvdId, _sTaskId, _licKey, _sAndroidId));
    }

    @Override
    public String doDeviceIsReadyForProvisioningTask(final String _tvdId, final String _sTaskId, final String _licKey, final String _sAndroidId) throws Exception {
        return this.executeRequest(new DeviceIsReadyForProvisioningTask(_tvdId, _sTaskId, _licKey, _sAndroidId));
    }

    @Override
    public long doGetPendingProvisioning(final String _tvdId, final String _licKey, final String _strCgbId) throws Exception {
        return this.executeRequest(new GetPendingProvisioning(_tvdId, _licKey, _strCgbId));
    }

    @Override
    public boolean doIsUpdateReady(final String _tvdId, final String _licKey, final String _file) throws Exception {
        return this.executeRequest(new IsUpdateReady(_tvdId, _licKey, _file));
    }

    @Override
    public boolean doSendReportLog(final String _tvdId, final String _licKey, final String _layout, final String _location) throws Exception {
        return this.executeRequest(new SendReportLog(_tvdId, _licKey, _layout, _location));
    }

    @Override
    public boolean doSendReportError(final String _tvdId, final String _licKey, final String _layout, final String _location, final String _pkg, final String _error) throws Exception {
        return this.executeRequest(new SendReportError(_tvdId, _licKey, _location, _pkg, _layout, _error));
    }

    @Override
    public String doUpdateVersion(final String _tvdId, final String _licKey, final String _packageName) throws Exception {
        return this.executeRequest(new UpdateVersion(_tvdId, _licKey, _packageName));
    }

    @Override
    public int doNewDeviceId(final String _licKey, final String _tvdId) throws Exception {
        return this.executeRequest(new NewDeviceId(_licKey, _tvdId));
    }

    @Override
    public int doNewDeviceAndroidId(final String _licKey, final String _tvdId, final String _device, final String _androidId) throws Exception {
        return this.executeRequest(new NewDeviceAndroidId(_licKey, _tvdId, _device, _androidId));
    }

    /**
     * Exposes the live map itself; WebSocketTransportCallable registers its callback here before
     * sending.
     */
    public ConcurrentHashMap<String, MessageConnectCallback> getCallbacks(){
        return mapCallbacks;
    }
}
