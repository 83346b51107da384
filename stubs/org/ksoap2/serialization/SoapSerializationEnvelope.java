// Stand-in for ksoap2-android (not served by a registry): see org.ksoap2.SoapEnvelope.
package org.ksoap2.serialization;

public class SoapSerializationEnvelope extends org.ksoap2.SoapEnvelope {
	public SoapSerializationEnvelope(int version) {
		super(version);
	}
}
