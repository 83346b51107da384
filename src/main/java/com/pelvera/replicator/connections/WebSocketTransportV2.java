/*
 * Tries each candidate broker in turn. For each one it opens a WebSocket, sends the download
 * request, waits for the first text message and returns it parsed as JSON. Every socket opened is
 * closed whatever happens. If no URL gives an answer, the error of the last attempt is thrown.
 */
package com.pelvera.replicator.connections;

import android.content.Context;
import android.text.TextUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.pelvera.replicator.AppDescriptor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * File downloads through the replica broker over WebSocket: the request {"action":"download",
 * "file":NAME,"license":LICENSE} goes to the broker (the URL in the descriptor's
 * RemoteBrokerParams, else ws://HOST:ReplicaPort of each replica host), and its one JSON
 * answer, {"data":BASE64} or {"error":{"errorCode":N,"errorMsg":TEXT}}, is returned.
 */
public class WebSocketTransportV2 {
	private final Context context;
	private final AppDescriptor appDescriptor;
	private final String brokerParams;

	public WebSocketTransportV2(Context context, AppDescriptor appDescriptor, String brokerParams) {
		this.context = context.getApplicationContext();
		this.appDescriptor = appDescriptor;
		this.brokerParams = brokerParams;
	}

	public JSONObject downloadFile(String[] hosts, String fileName, int timeOut) throws Exception {
		final String request = new JSONObject().put("action", "download").put("file", fileName)
				.put("license", appDescriptor.getReplicaLicense()).toString();
		// A configured broker URL replaces the host list entirely; the hosts are used only when
		// none is set.
		String[] urls = !TextUtils.isEmpty(brokerParams) ? new String[] { brokerParams } : hosts;
		// Thrown as it is when there is no URL to try, since no attempt replaces it.
		Exception lastError = new IllegalStateException("No replica broker");
		for (String url : urls) {
			if (!url.startsWith("ws://") && !url.startsWith("wss://"))
				url = "ws://" + url + ":" + appDescriptor.getReplicaPort();
			final AtomicReference<String> answer = new AtomicReference<String>();
			final CountDownLatch done = new CountDownLatch(1);
			WebSocket socket = null;
			try {
				// timeOut seconds bounds the connection and, separately, the wait for an answer,
				// so one URL can take up to twice timeOut.
				socket = AsyncHttpClient.getDefaultInstance().websocket(url, null, null).get(timeOut, TimeUnit.SECONDS);
				// The callback is set before the request is sent, so an early answer is not
				// missed. The atomic reference and the latch hand the message from the client's
				// thread to this one.
				socket.setStringCallback(new WebSocket.StringCallback() {
					@Override
					public void onStringAvailable(String s) {
						answer.set(s);
						done.countDown();
					}
				});
				socket.send(request);
				if (done.await(timeOut, TimeUnit.SECONDS))
					return new JSONObject(answer.get());
				lastError = new IllegalStateException("No answer from " + url);
			} catch (Exception e) {
				lastError = e;
			} finally {
				if (socket != null)
					socket.close();
			}
		}
		throw lastError;
	}
}
