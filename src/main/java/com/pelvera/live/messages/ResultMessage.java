/*
 * Reply for an incoming request. It echoes the request's msgid and transac, and carries either a
 * success flag with an optional Bundle of values, or the failing exception's class name and
 * message. Its toJsonObject replaces the base one, so no cmd or transacid is written.
 */
package com.pelvera.live.messages;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultMessage extends BaseMessage {
	
	protected String sMessageId;
	protected String sTransactionId;
	
	/**
	 * Defaults to success; only the Throwable constructors set it to false.
	 */
	protected boolean bResult = true;
	protected CharSequence sStatus = null;
	
	protected Bundle bundleResult;
	
	protected String sExceptionClass;
	protected String sExceptionMessage;
	
	/**
	 * A null request leaves both ids null, and put then omits them; a request lacking msgid or
	 * transac throws JSONException.
	 */
	public ResultMessage(JSONObject jsonIn) throws JSONException
	{
		if (jsonIn != null)
		{
			sMessageId = jsonIn.getString("msgid");
			sTransactionId = jsonIn.getString("transac");
		}
	}
	
	public ResultMessage(String sMessageId, String sTransactionId) 
	{
		this.sMessageId = sMessageId;
		this.sTransactionId = sTransactionId;
	}
	
	public ResultMessage(Throwable rT)
	{
		bResult = false;
		sExceptionClass = rT.getClass().getSimpleName();
		sExceptionMessage = rT.getMessage();
	}
	
	/**
	 * Copies only msgid, so error replies carry no transac key.
	 */
	public ResultMessage(JSONObject jsonIn, Throwable rT) throws JSONException
	{
		this(rT);
		
		if (jsonIn != null)
		{
			sMessageId = jsonIn.getString("msgid");
		}		
	}
	
	public ResultMessage(JSONObject jsonIn, Bundle bundle) throws JSONException
	{
		this(jsonIn);
		bundleResult = bundle;
	}	
	
	public ResultMessage(String sMessageId, String sTransactionId, Bundle bundle) 
	{
		this(sMessageId, sTransactionId);
		bundleResult = bundle;		
	}	
	
	/**
	 * Null fields are skipped by put, so a success reply without a bundle holds only result, msgid
	 * and transac.
	 */
	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject(); 
		
		put(json, "result", bResult);
		put(json, "status", sStatus);
		put(json, "exceptionClass", sExceptionClass);
		put(json, "exceptionMessage", sExceptionMessage);
		put(json, bundleResult);
		put(json, "msgid", sMessageId);
		put(json, "transac", sTransactionId);

		return json;
	}
}
