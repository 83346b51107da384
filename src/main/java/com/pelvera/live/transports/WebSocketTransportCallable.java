/*
 * Performs one request/response exchange on a WebSocketTransport as a Callable: it connects if
 * needed, registers a callback keyed by the message's transacid, sends the message, and polls a
 * shared ResultObject until a result or exception appears.
 */
package com.pelvera.live.transports;

import com.pelvera.live.data.ResultObject;
import com.pelvera.live.messages.DeviceMessage;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

public class WebSocketTransportCallable<T> implements Callable<T> {

    private final WebSocketTransport wsTransport;
    private final DeviceMessage deviceMessage;
    public WebSocketTransportCallable(final WebSocketTransport _wsTransport, final DeviceMessage<T> _deviceMessage){
        wsTransport = _wsTransport;
        deviceMessage = _deviceMessage;
    }

    @Override
    public T call() throws Exception {
        ResultObject<T> resultObject = new ResultObject<>();
        // Waits up to 600 x 50 ms = 30 s while the transport is connecting; if it is still not
        // connected, send() makes its own start attempt.
        if (!wsTransport.isConnected()) {
            wsTransport.start();

            int nTimeout = 0;
            while (wsTransport.isConnecting() && nTimeout < WebSocketTransport.MAX_TIMEOUT) {
                Thread.sleep(50);
                nTimeout++;
            }
        }

        // The callback is registered before send() so that a reply arriving immediately still
        // finds its entry.
        wsTransport.getCallbacks().put(deviceMessage.getTransacid(), new MessageConnectCallback(resultObject, deviceMessage));
        wsTransport.send(deviceMessage);

        int nTimeOut = 0;
        // Polls every 100 ms for up to 600 rounds (60 s); a non-null result wins, and an exception
        // stored by the callback is rethrown.
        while (nTimeOut < WebSocketTransport.MAX_TIMEOUT){
            nTimeOut++;
            T result = resultObject.getResult();
            if (result != null) return result;
            Exception ex = resultObject.getException();
            if (ex != null) throw ex; //rethrow
            Thread.sleep(100);
        }

        // The exception is checked once more after the last sleep; if neither a result nor an
        // exception was stored, a TimeoutException naming the message class is thrown.
        Exception exception = resultObject.getException();
        if (exception != null){
            throw exception;
        }else{
            throw new TimeoutException("Cannot obtain response from message " + deviceMessage.getClass().getSimpleName());
        }
    }
}
