// Stand-in for ksoap2-android (not served by a registry): the members its callers use, doing real
// SOAP 1.2 over HTTP. The envelope writes the request's body and reads the reply's.
package org.ksoap2;

import java.io.IOException;

public class SoapEnvelope {
	public static final int VER12 = 120;
	public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

	public final int version;
	/** The request: a SoapObject. */
	public Object bodyOut;
	/** The reply's first body element (a SoapObject), or the fault's text. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The reply's first value, or null when it has none; a fault is thrown. */
	public Object getResponse() throws IOException {
		if (bodyIn instanceof String)
			throw new IOException("SOAP fault: " + bodyIn);
		if (!(bodyIn instanceof org.ksoap2.serialization.SoapObject))
			return null;
		final org.ksoap2.serialization.SoapObject body = (org.ksoap2.serialization.SoapObject) bodyIn;
		return body.getPropertyCount() > 0 ? body.getProperty(0) : null;
	}
}
