package com.pelvera.db.soa;

/**
 * The SOA broker answered with an HTTP status other than 200; holds the status and the error
 * body it sent.
 */
public class SoaHttpResponseCodeException extends Exception {

	private final int nResponseCode;
	private final String sErrorBody;

	public SoaHttpResponseCodeException(int nResponseCode, String sErrorBody) {
		super("SOA broker answered HTTP " + nResponseCode + (sErrorBody == null ? "" : ": " + sErrorBody));
		this.nResponseCode = nResponseCode;
		this.sErrorBody = sErrorBody;
	}

	public static void throwNew(int nResponseCode, String sErrorBody) throws SoaHttpResponseCodeException {
		throw new SoaHttpResponseCodeException(nResponseCode, sErrorBody);
	}

	public int getResponseCode() {
		return nResponseCode;
	}

	public String getErrorBody() {
		return sErrorBody;
	}
}
