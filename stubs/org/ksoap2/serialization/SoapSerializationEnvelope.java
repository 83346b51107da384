// Stand-in for ksoap2-android (not served by a registry): see org.ksoap2.SoapEnvelope.
package org.ksoap2.serialization;

public class SoapSerializationEnvelope extends org.ksoap2.SoapEnvelope {
	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * The result of a SOA broker reply: the response's first element, a SoapObject with one
	 * SoapObject per row whose properties are the row's columns. A fault is thrown.
	 */
	public Object getResponseSoaDB() throws java.io.IOException {
		return getResponse();
	}
}
