/*
 * Sends device messages as JSON POST bodies to one HTTP endpoint and turns their asynchronous
 * replies into blocking results. Each do* method wraps its arguments in a message and passes it to
 * executeRequest, which runs a RestJsonTransportCallable on the live executor. The callable
 * registers a MessageConnectCallback in mapCallbacks under the message's transaction id and then
 * calls send. SendCallback later removes the callback whose id matches the reply's "transacid" and
 * hands it the reply. When an identity server URL is configured, start fetches an access token
 * that send adds as the Authorization header, and replies update the connection flags.
 */
package com.pelvera.live.transports;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.ExceptionUtils;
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
import com.pelvera.live.services.R;
import com.pelvera.live.tools.LiveUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public class RestJsonTransport implements LiveTransport {
	private final Context context;
	private final SendCallback sendCallback;
	private final boolean bAllowUnsafeCertificates;
	
	private final Uri uri;
	private final String sIdsUrl, sIdsApi, sIdsGrantType, sIdsClientId, sIdsClientSecret;
	private boolean bIsConnecting, bIsConnected;
	/**
	 * Pending callbacks keyed by transaction id. RestJsonTransportCallable adds each entry before
	 * sending, and SendCallback removes it when a reply carrying the same "transacid" arrives.
	 */
	private final ConcurrentHashMap<String, MessageConnectCallback> mapCallbacks = new ConcurrentHashMap<String, MessageConnectCallback>();
	
	private String sIdsTokenEndpoint;
	private String sAccessToken, sAccessTokenError;
	/**
	 * Number of 100 ms polls the callable makes before giving up: 600 × 100 ms = 60 seconds, the
	 * same limit executeRequest uses for Future.get.
	 */
	public static final int MAX_TIMEOUT = 60 * 10;
	
	public RestJsonTransport(Context context, Uri uri, boolean bAllowUnsafeCertificates) {
		this.context = context.getApplicationContext();
		setConnected(false);
		setConnecting(false);

		final String sUriScheme;
		if((sUriScheme = uri.getScheme()) == null)
			throw new NullPointerException("RestJsonTransport(): Error, cannot obtain scheme from Uri object");

		if(sUriScheme.startsWith("rest"))
			this.uri = Uri.parse(uri.toString().replaceFirst("rest", "http"));
		else
			this.uri = uri;

		// Identity server settings are read once here. An empty sIdsUrl turns token fetching off
		// (see useIds). sIdsTokenEndpoint is not final because getTokenFromIds may fill it from
		// the discovery document.
		sIdsUrl = LiveUtils.getIdsUrl(getContext());
		sIdsTokenEndpoint = LiveUtils.getIdsTokenEndpoint(getContext());
		sIdsClientId = LiveUtils.getIdsClientId(getContext());
		sIdsApi = LiveUtils.getIdsScope(getContext());
		sIdsGrantType = LiveUtils.getIdsGrantType(getContext());
		sIdsClientSecret = LiveUtils.getIdsClientSc(getContext());

		this.sendCallback = new SendCallback(this);
		this.bAllowUnsafeCertificates = bAllowUnsafeCertificates;
	}

	
	/**
	 * With an identity server configured, the token is fetched before anything else, and any
	 * failure clears both flags before it propagates. Otherwise, or after a successful fetch, an
	 * idle transport is marked as connecting.
	 */
	public RestJsonTransport start() throws JSONException, InterruptedException {
		if(useIds()) {
			try {
				getTokenFromIds();
			} catch(Exception e) {
				setConnected(false);
				setConnecting(false);
				throw e;
			}
		}
		
		if(!isConnected() && !isConnecting()) {
			setConnected(false);
			setConnecting(true);
		}
		
		return this;
	}

	public RestJsonTransport stop() {
		return this;
	}
	
	public String doCheckLic2(String appName, String appKey) throws Exception {
		final CheckLic2 msg = new CheckLic2(appName, appKey);
		return executeRequest(msg);
	}
	
	public String doMultipleCheckLic(String sRequest) throws Exception {
		final MultipleCheckLic msg = new MultipleCheckLic(sRequest);
		return executeRequest(msg);
	}
	
	public String doMultipleCheckLic2(String sRequest, int nFlags) throws Exception {
		final MultipleCheckLic2 msg = new MultipleCheckLic2(sRequest, nFlags);
		return executeRequest(msg);
	}
	
	public boolean doGenerateInstall(String reqtype, String installInfo) throws Exception {
		final GenerateInstall msg = new GenerateInstall(reqtype, installInfo);
		return executeRequest(msg);
	}
	
	public boolean doEndUpdateFile(String sNameFile, String sSrcFile, String sHashFile, String sRequest) throws Exception {
		final EndUpdateFile msg = new EndUpdateFile(sNameFile, sSrcFile, sHashFile, sRequest);
		return executeRequest(msg);
	}
	
	public long doFileSize(String sFileName, String sNamePath, String sRequest) throws Exception {
		final FileSize msg = new FileSize(sFileName, sNamePath, sRequest);
		return executeRequest(msg);
	}

	/**
	 * The reply is a Base64 string that is decoded into dataBuffer from index 0, so dataBuffer
	 * must hold at least the decoded length or arraycopy throws IndexOutOfBoundsException.
	 */
	public int doGetChunkUpdateFile(String sNameFile, long lBeginAt, long lBytes, String sSrcFile, String sRequest, byte [] dataBuffer) throws Exception {
		final GetChunkUpdateFile msg = new GetChunkUpdateFile(sNameFile, lBeginAt, lBytes, sSrcFile, sRequest);
		final String sChunkData = executeRequest(msg);
		// An empty reply gives -1. Otherwise the result is the decoded length minus one, so 4
		// decoded bytes return 3.
		if(TextUtils.isEmpty(sChunkData)) return -1;

		final byte[] data = Base64.decode(sChunkData, Base64.DEFAULT);
		System.arraycopy(data, 0, dataBuffer, 0, data.length);
		return data.length - 1;
	}
	
	public String doDeviceCancelProvisioningSecureTask(String sRequest, String idTask, String taskErrorCode, String payload) throws Exception {
		final DeviceCancelProvisioningSecureTask msg = new DeviceCancelProvisioningSecureTask(sRequest, idTask, taskErrorCode, payload);
		return executeRequest(msg);
	}
	
	public String doDeviceIsReadyForProvisioningTask(String sRequest, String deployStatus, String processId, String publicDevice) throws Exception {
		final DeviceIsReadyForProvisioningTask msg = new DeviceIsReadyForProvisioningTask(sRequest, deployStatus, processId, publicDevice);
		return executeRequest(msg);
	}
	
	public long doGetPendingProvisioning(String sRequest, String sBoxName, String sUserName) throws Exception {
		final GetPendingProvisioning msg = new GetPendingProvisioning(sRequest, sBoxName, sUserName);
		return executeRequest(msg);
	}
	public boolean doIsUpdateReady(String sFileName, String sLiveVersion, String sRequest) throws Exception {
		final IsUpdateReady msg = new IsUpdateReady(sFileName, sLiveVersion, sRequest);
		return executeRequest(msg);
	}
	
	public boolean doSendReportLog(String sFileName, String sSrcFile, String sRequest, String sLogMsg) throws Exception {
		final SendReportLog msg = new SendReportLog(sFileName, sSrcFile, sRequest, sLogMsg);
		return executeRequest(msg);
	}

	public boolean doSendReportError(String sUUID, String sRequest, String sLogMsg, String sBoxName, String sFileName, String sLiveVersion) throws Exception {
		final SendReportError msg = new SendReportError(sUUID, sRequest, sBoxName, sFileName, sLogMsg, sLiveVersion);
		return executeRequest(msg);
	}
	
	public String doUpdateVersion(String sFileName, String sLiveVersion, String sRequest) throws Exception {
		final UpdateVersion msg = new UpdateVersion(sFileName, sLiveVersion, sRequest);
		return executeRequest(msg);
	}

	public int doNewDeviceId(String newDevName, String model) throws Exception {
		final NewDeviceId msg = new NewDeviceId(newDevName, model);
		return executeRequest(msg);
	}

	public int doNewDeviceAndroidId(String id, String name, String code, String model) throws Exception {
		final NewDeviceAndroidId msg = new NewDeviceAndroidId(id, name, code, model);
		return executeRequest(msg);
	}

	@Override
	public void send(BaseMessage msg) throws JSONException {
		if(msg == null) return;
		// Fields added below go into the message's JSON before it is posted.
		final JSONObject obj = msg.toJsonObject();

		// With a remote broker enabled, the body also says where to forward the message. "mapped"
		// is true and "url" holds the mapped address when one is configured, and otherwise "url"
		// holds the remote destination.
		if(LiveUtils.getRemoteBroker(getContext())) {
			final String sRemoteMapped = LiveUtils.getRemoteMapped(getContext());
			obj.put("mapped", !TextUtils.isEmpty(sRemoteMapped));
			if(!TextUtils.isEmpty(sRemoteMapped))
				obj.put("url", sRemoteMapped);
			else
				obj.put("url", LiveUtils.getRemoteDest(getContext()));
			obj.put("protocol", "live");
			obj.put("tkey", LiveUtils.getTKey(getContext()));
		}

		final AsyncHttpPost httpRequest = new AsyncHttpPost(uri);

		// The request timeout is 300000 ms (5 minutes), longer than the 60 seconds executeRequest
		// waits for the reply.
		httpRequest.setTimeout(5 * 60 * 1000);
		httpRequest.setBody(new JSONObjectBody(obj));
		// The header value is the "token_type access_token" string built by getTokenFromIds. The
		// header is left out while no token has been obtained.
		if(!TextUtils.isEmpty(sAccessToken))
			httpRequest.setHeader("Authorization", sAccessToken);
		
		// Fire-and-forget: send returns before the reply arrives, and the reply reaches the shared
		// sendCallback, which dispatches it by transaction id.
		getAsyncHttpClient().executeJSONObject(httpRequest, this.sendCallback);
	}

	/**
	 * Blocks the calling thread for up to 60 seconds. A timeout makes request.get throw
	 * TimeoutException, which is not caught here and reaches the caller.
	 */
	private <T> T executeRequest(DeviceMessage<T> msg)throws Exception {
		final RestJsonTransportCallable<T> callable = new RestJsonTransportCallable<T>(this, msg);
		final ExecutorService executorService = XOneExecutor.getLiveExecutorService();
		final Future<T> request = executorService.submit(callable);
		try {
			return request.get(60, TimeUnit.SECONDS);
		} catch(ExecutionException e) {
			//Unwrap original exception and rethrow it
			final Throwable cause = e.getCause();
			
			// The callable's own exception is rethrown in place of the ExecutionException wrapper,
			// so callers see the failure from send or the wait itself.
			if(cause instanceof RuntimeException)
				throw (RuntimeException)cause;
			else if(cause instanceof Exception) //Original exception is checked, please make sure to catch it!
				throw (Exception)cause;
			else
				throw e;
		}
	}
	
	private boolean useIds() {
		return !TextUtils.isEmpty(sIdsUrl);
	}
	
	/**
	 * The discovery path is appended directly to the URL, so the configured identity server URL
	 * has to end with "/" for the path to be formed. The call blocks until the 15-second request
	 * completes or fails.
	 */
	private static String getDiscoveryTokenEndpoint(CharSequence sUrl) {
		final AsyncHttpGet httpDiscovery = new AsyncHttpGet(sUrl + ".well-known/openid-configuration");
		
		httpDiscovery.setTimeout(15 * 1000);
		final Future<String> discovery = getAsyncHttpClient().executeString(httpDiscovery, null);
		
		try {
			final JSONObject discoveryObj = new JSONObject(discovery.get());
			return discoveryObj.getString("token_endpoint");
		} catch(Exception e) {
			// A failed request surfaces as an ExecutionException, and its cause is rethrown
			// unchecked. Any other failure, such as a document without "token_endpoint", is
			// rethrown unchecked as is.
			if(e instanceof ExecutionException) {
				final Throwable cause = e.getCause();
				if(cause != null)
					throw ExceptionUtils.throwUnchecked(cause);
			}
			throw ExceptionUtils.throwUnchecked(e);
		}
	}
	
	/**
	 * Posts a form-encoded token request built from the configured client id, scope, grant type
	 * and client secret, and stores the result in sAccessToken for send to use.
	 */
	private void getTokenFromIds() throws InterruptedException, JSONException {
		if (TextUtils.isEmpty(sIdsTokenEndpoint)) {
			//Fall back to the OpenID discovery document
			LiveUtils.DebugLog("IDS token endpoint not found, proceeding with discovery method");
			sIdsTokenEndpoint = getDiscoveryTokenEndpoint(sIdsUrl);
		}
		// Discovery can still yield an empty value, and a token request cannot be built without an
		// endpoint.
		if(TextUtils.isEmpty(sIdsTokenEndpoint))
			throw new IllegalStateException("Cannot obtain token endpoint");

		LiveUtils.DebugLog("IDS token endpoint: " + sIdsTokenEndpoint);

		AsyncHttpPost httpTokenRequest = new AsyncHttpPost(sIdsTokenEndpoint);
		httpTokenRequest.setTimeout(15 * 1000);
		Multimap nvpNewToken = new Multimap();
		nvpNewToken.add("client_id", sIdsClientId);
		nvpNewToken.add("scope", sIdsApi);
		nvpNewToken.add("grant_type", sIdsGrantType);
		nvpNewToken.add("client_secret", sIdsClientSecret);
		httpTokenRequest.setBody(new UrlEncodedFormBody(nvpNewToken));
		Future<String> response = getAsyncHttpClient().executeString(httpTokenRequest, null);

		final String sResponse;
		try {
			sResponse = response.get();

			// Empty or non-JSON replies are recorded in sAccessTokenError and thrown as
			// SecurityException. These exceptions are not caught by the handlers below.
			if (TextUtils.isEmpty(sResponse)) {
				sAccessTokenError = "Empty response when requesting new access token!";
				LiveUtils.DebugLog(sAccessTokenError);
				throw new SecurityException(sAccessTokenError);
			}

			final JSONObject jsonResponse;

			try {
				jsonResponse = new JSONObject(sResponse);
			} catch(JSONException e) {
				sAccessTokenError = "Error getting new access token, returned response from server is not a JSON object. Server response: " + sResponse;
				LiveUtils.DebugLog(sAccessTokenError);
				throw new SecurityException(sAccessTokenError);
			}

			// With no "error" field, the header value joins the two fields with a space:
			// token_type "Bearer" and access_token "abc" give "Bearer abc".
			final String sErrorResponse = JsonUtils.SafeGetString(jsonResponse, "error", null);
			if(TextUtils.isEmpty(sErrorResponse))
				sAccessToken = jsonResponse.getString("token_type") + " " + jsonResponse.getString("access_token");
			else {
				LiveUtils.DebugLog("Error getting new access token: " + sErrorResponse);
				sAccessTokenError = sErrorResponse;
			}

			// sAccessToken keeps its value from an earlier successful call. An error reply
			// therefore throws here only when no token has ever been obtained.
			if(TextUtils.isEmpty(sAccessToken)) {
				if(!TextUtils.isEmpty(sAccessTokenError))
					throw new SecurityException(sAccessTokenError);
				else
					throw new SecurityException("Cannot obtain access token!");
			}
		} catch(InterruptedException e) {
			throw e;
		} catch(ExecutionException e) {
			// Unlike discovery, the ExecutionException itself is rethrown unchecked rather than
			// its cause.
			throw ExceptionUtils.throwUnchecked(e);
		}
	}

	/**
	 * One client with its own AsyncServer is shared by every instance and created lazily. The
	 * synchronized getter keeps concurrent first calls from creating two clients.
	 */
	private static AsyncHttpClient restJsonHttpClient = null;
	
	private static synchronized AsyncHttpClient getAsyncHttpClient() {
		if(restJsonHttpClient != null)
			return restJsonHttpClient;
		return restJsonHttpClient = new AsyncHttpClient(new AsyncServer());
	}

	public ConcurrentHashMap<String, MessageConnectCallback> getCallbacks() {
		return mapCallbacks;
	}
	
	/**
	 * Receives the outcome of every send. It updates the owning transport's connection flags and
	 * setup status, and delivers replies to waiting callables.
	 */
	private static class SendCallback extends AsyncHttpClient.JSONObjectCallback {
		private final RestJsonTransport restJsonTransport;
		
		public SendCallback(RestJsonTransport restJsonTransport) {
			super();
			this.restJsonTransport = restJsonTransport;
		}
		
		@Override
		public void onCompleted(Exception ex, AsyncHttpResponse source, JSONObject result) {
			try {
				if(ex != null) {
					// An HTTP 401 is reported as access denied, and any other failure reports the
					// exception message. Both paths clear the connected and connecting flags.
					if((source != null) && (source.code() == 401)) {
						LiveUtils.DebugLog("Unauthorized access by XOneLive version access control.");
						LiveUtils.updateSetupStatusReceiver(restJsonTransport.context,R.string.access_denied);
					} else {
						ex.printStackTrace();
						LiveUtils.updateSetupStatusReceiver(restJsonTransport.context,Utils.getThrowableMessage(ex));
					}
					restJsonTransport.setConnected(false);
					restJsonTransport.setConnecting(false);
				} else {
					// A reply without "transacid", or with an id no longer in the map, still marks
					// the transport as connected.
					if (result.has("transacid")) {
						final ConcurrentHashMap<String, MessageConnectCallback> mapCallbacks = restJsonTransport.getCallbacks();
						if(mapCallbacks.containsKey(result.getString("transacid"))) {
							final String sTransacId = result.getString("transacid");
							final MessageConnectCallback mcc = mapCallbacks.remove(sTransacId);
							// The callback can still be missing after containsKey if another reply
							// with the same id removes it first.
							if(mcc == null)
								throw new NullPointerException("RestJsonTransport.send(): Error, cannot obtain message callback" +
										((!TextUtils.isEmpty(sTransacId)) ? " for transaction id " + sTransacId : ". Empty transaction id"));
							// Hands the reply to the callback registered by
							// RestJsonTransportCallable, which is what ends that callable's
							// polling loop.
							mcc.onMessage(result);
						}
					}
					restJsonTransport.setConnected(true);
					restJsonTransport.setConnecting(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				restJsonTransport.setConnected(false);
				restJsonTransport.setConnecting(false);
				LiveUtils.updateSetupStatusReceiver(restJsonTransport.context,Utils.getThrowableMessage(e));
			}
		}

		@Override
		public void onConnect(AsyncHttpResponse response) {

		}

		@Override
		public void onProgress(AsyncHttpResponse response, long downloaded, long total) {

		}
	}
	
	private void setConnected(boolean bIsConnected) {
		this.bIsConnected = bIsConnected;
	}
	
	private void setConnecting(boolean bIsConnecting) {
		this.bIsConnecting = bIsConnecting;
	}
	
	/**
	 * True after the last reply succeeded, and false after a failed reply or a failed token fetch.
	 */
	public boolean isConnected() {
		return this.bIsConnected;
	}
	
	public boolean isConnecting() {
		return this.bIsConnecting;
	}
	
	public Context getContext() {
		return this.context;
	}
}
