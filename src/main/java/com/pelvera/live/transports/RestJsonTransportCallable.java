/*
 * Runs one device message request synchronously. It registers a callback holding the ResultObject
 * under the message's transaction id, sends the message, then polls that object every 100 ms up to
 * MAX_TIMEOUT times (about 60 seconds). It returns the first non-null result, or an empty string
 * cast to T when time runs out.
 */
package com.pelvera.live.transports;

import com.pelvera.live.data.ResultObject;
import com.pelvera.live.messages.DeviceMessage;

import java.util.concurrent.Callable;

public class RestJsonTransportCallable<T> implements Callable<T>{
	private final RestJsonTransport restJsonTransport;
	private final DeviceMessage deviceMessage;

	public RestJsonTransportCallable(RestJsonTransport restJsonTransport, DeviceMessage<T> deviceMessage) {
		this.restJsonTransport = restJsonTransport;
		this.deviceMessage = deviceMessage;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T call() throws Exception {
		final ResultObject<T> result = new ResultObject<T>();
		restJsonTransport.getCallbacks().put(deviceMessage.getTransacid(), new MessageConnectCallback<T>(result, deviceMessage));
		restJsonTransport.send(deviceMessage);

		int nWaitAttempts = 0;
		while(nWaitAttempts < RestJsonTransport.MAX_TIMEOUT) {
			if (result.getResult() != null)
				return result.getResult();
			Thread.sleep(100);
			nWaitAttempts++;
		}
		return (T) "";
	}
}
