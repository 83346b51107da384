/*
 * Passes an incoming JSON message to a WebSocketProccesor and stores the outcome in a
 * ResultObject. If call returns, its value is set as the result; if it throws, the stack trace is
 * printed and the exception is stored instead.
 */
package com.pelvera.live.transports;

import com.pelvera.live.data.ResultObject;
import com.pelvera.live.interfaces.WebSocketProccesor;

import org.json.JSONObject;

public final class MessageConnectCallback<T> {

    private final ResultObject<T> result;
    private final WebSocketProccesor<T> webSocketProccesor;

    public MessageConnectCallback(ResultObject<T> result
            , WebSocketProccesor<T> webSocketProccesor){

        this.result = result;
        this.webSocketProccesor = webSocketProccesor;
    }

    public void onMessage(JSONObject json){

        try {

            this.result.setResult(this.webSocketProccesor.call(json));

        } catch (Exception e) {

            e.printStackTrace();
            this.result.setException(e);
        }
    }
}
