package com.pelvera.db.soa.messages;

import com.pelvera.live.messages.BaseMessage;

import org.json.JSONObject;

/**
 * The body posted to the SOA broker: the session, the remote mapping and destination it is run
 * against, the SOAP envelope as text and its action.
 */
public class WrapperMessage extends BaseMessage {

	private final String sSessionId;
	private final String sRemoteMapped;
	private final String sRemoteDest;
	private final String sBody;
	private final String sSoapAction;
	private final String sExtra;

	public WrapperMessage(String sSessionId, String sRemoteMapped, String sRemoteDest, String sBody, String sSoapAction, String sExtra) {
		this.sSessionId = sSessionId;
		this.sRemoteMapped = sRemoteMapped;
		this.sRemoteDest = sRemoteDest;
		this.sBody = sBody;
		this.sSoapAction = sSoapAction;
		this.sExtra = sExtra;
	}

	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		put(json, "sessionid", sSessionId);
		put(json, "remotemapped", sRemoteMapped);
		put(json, "remotedest", sRemoteDest);
		put(json, "body", sBody);
		put(json, "soapaction", sSoapAction);
		put(json, "extra", sExtra);
		return json;
	}
}
