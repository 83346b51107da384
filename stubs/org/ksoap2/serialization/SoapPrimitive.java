// Stand-in for ksoap2-android (not served by a registry): a simple value of a SOAP message.
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String sValue;

	public SoapPrimitive(String sValue) {
		this.sValue = sValue;
	}

	@Override
	public String toString() {
		return sValue;
	}
}
