/*
 * Carries each LiveTransport request as one SOAP 1.2 call through ksoap2's HttpTransportSE to the
 * endpoint fixed at construction. Each method runs the same steps: build a SoapObject named after
 * the operation, add string properties, set it as the envelope body, and call with the namespace
 * joined to the operation name as the SOAP action. It then reads envelope.getResponse() and turns
 * a SoapPrimitive into text, a boolean or a number. A null or non-primitive response falls back to
 * null, false, 0 or -1, depending on the method. Several methods take a PIN argument that is not
 * put into the request. start and stop only return this, and send has an empty body.
 */
package com.pelvera.live.transports;

import android.text.TextUtils;

import com.pelvera.live.interfaces.LiveTransport;
import com.pelvera.live.messages.BaseMessage;
import com.pelvera.live.tools.LiveUtils;

import java.io.IOException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import xone.utils.StringUtils;

/**
 * Define SOAP transport
 *
 */
public class LiveSoapTransport implements LiveTransport {

	//
	// Defines
	//
	private static final String	DEFAULT_NAMESPACE	    = "http://www.vendor.example/";
	/**
	 * Forty seconds expressed in milliseconds. Only the chunk download applies it.
	 */
	private static final int	DEFAULT_READ_TIMEOUT	= 40 * 1000;

	//
	// Variables
	//
	private final String sEndpointUrl;
    private final boolean bAllowUnsafeCertificates;

	//
	// LiveSoapTransport implementation
	//
	public LiveSoapTransport(String transportEndpoint, boolean allowUnsafeCerts) {
		
		// A null or empty endpoint is rejected here with NullPointerException, so no request
		// method has to check the URL.
		if(TextUtils.isEmpty(transportEndpoint)) {
			throw new NullPointerException("LiveSoapTransport(): Empty endpoint parameter");
		}
		
		sEndpointUrl = transportEndpoint;
        bAllowUnsafeCertificates = allowUnsafeCerts;
	}
	
	//
	// LiveTransport implementation
	//
	@Override public String doCheckLic2(String sPIN, String sDbLicense) throws IOException, XmlPullParserException {
		// Sends the PIN as stPIN and the license as stDBLicense. Returns the primitive's text, or
		// null when the response is null or a complex object.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "CheckLic2");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		final HttpTransportSE transport;
		Object objRet; 
		String sRet = null;
		
		request.addProperty("stPIN", sPIN);
		request.addProperty("stDBLicense", sDbLicense);
		envelope.bodyOut = request;
		
		// Each call builds its own transport, so no connection state is shared between requests.
		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.debug = false;
		// The SOAP action is the namespace constant followed directly by the operation name, which
		// relies on the constant ending in a slash.
		transport.call(DEFAULT_NAMESPACE + "CheckLic2", envelope);
		
		objRet = envelope.getResponse(); 
		
		if(objRet != null) { 
			// A complex (non-primitive) response leaves sRet null, the same as no response at all.
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) sRet = objRet.toString();
		}
		else { 
			sRet = null; 
		}
		return sRet;
	}	
	//
	// LiveTransport implementation
	//
	@Override public String doMultipleCheckLic(String sPIN) throws IOException, XmlPullParserException {
		// Same exchange as doCheckLic2, with only the PIN sent as stPIN. Returns the primitive's
		// text or null.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "MultipleCheckLic");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		final HttpTransportSE transport;
		Object objRet; 
		String sRet = null;
		
		request.addProperty("stPIN", sPIN);
		envelope.bodyOut = request;
		
		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.debug = false;
		transport.call(DEFAULT_NAMESPACE + "MultipleCheckLic", envelope);
		
		objRet = envelope.getResponse(); 
		
		if(objRet != null) { 
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) sRet = objRet.toString();
		}
		else { 
			sRet = null; 
		}
		return sRet;
	}	
	
	@Override public String doMultipleCheckLic2(String sPIN, int nSlot) throws IOException, XmlPullParserException {
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "MultipleCheckLic2");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		final HttpTransportSE transport;
		Object objRet; 
		String sRet = null;
		
		request.addProperty("stPIN", sPIN);
		// The slot goes out as its decimal text under stSLOT: slot 3 is sent as "3", and -1 as
		// "-1".
		request.addProperty("stSLOT", String.valueOf(nSlot));
		envelope.bodyOut = request;
		
		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.debug = false;
		transport.call(DEFAULT_NAMESPACE + "MultipleCheckLic2", envelope);
		
		objRet = envelope.getResponse(); 
		
		if(objRet != null) { 
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) sRet = objRet.toString();
		}
		else { 
			sRet = null; 
		}
		return sRet;
	}	
	//
	// LiveTransport implementation
	//
	@Override public boolean doGenerateInstall(String sPIN, String sDB) throws IOException, XmlPullParserException {
		// Sends the PIN and database name and returns whether the service reports the install as
		// generated.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "GenerateInstall");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		final HttpTransportSE transport;
		Object objRet; 
		
		request.addProperty("stPIN", sPIN);
		request.addProperty("stDB", sDB);
		envelope.bodyOut = request;
		
		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.debug = false;
		// Writes an explicit UTF-8 XML declaration before the envelope. The methods without this
		// call keep the transport's default prolog.
		transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		transport.call(DEFAULT_NAMESPACE + "GenerateInstall", envelope);
		
		objRet = envelope.getResponse(); 
		
		if(objRet != null) { 
			// Parsed by StringUtils.ParseBoolValue with false as the default. Only text that it
			// maps to true gives true; null and complex responses reach the final false.
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) return StringUtils.ParseBoolValue(objRet.toString(), false);
		}
		
		return false;
	}	
	
	//
	// LiveTransport implementation
	//
	@Override public boolean doEndUpdateFile(String sPIN, String sGui, String sLicense, String sVersion) throws IOException, XmlPullParserException {
		// Only gui, lic and Version are sent; sPIN is accepted but not transmitted. Success means
		// the primitive text equals "true" ignoring case, so "TRUE" gives true and "1" gives
		// false.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "EndUpdateFile");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		final HttpTransportSE transport;
		Object objRet; 

		request.addProperty("gui", sGui);
		request.addProperty("lic", sLicense);
		request.addProperty("Version", sVersion);
		envelope.bodyOut = request;
		
		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.call(DEFAULT_NAMESPACE + "EndUpdateFile", envelope);

		objRet = envelope.getResponse();
		
		if(objRet != null) {
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) return "true".equalsIgnoreCase(objRet.toString());
		}		
		return false;
	}	

	//
	// LiveTransport implementation
	//
	@Override public long doFileSize(String sPIN, String sGui, String sLicense) throws IOException, XmlPullParserException {
		// Asks for the size of the update file for this gui and license. Returns 0 only for a null
		// or complex response. Non-numeric text makes Long.parseLong throw NumberFormatException
		// to the caller.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "FileSize");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		final HttpTransportSE transport;
		Object objRet;

		request.addProperty("gui", sGui);
		request.addProperty("lic", sLicense);
		envelope.bodyOut = request;
		
		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.call(DEFAULT_NAMESPACE + "FileSize", envelope);

		objRet = envelope.getResponse();
		
		if(objRet != null) {
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) return Long.parseLong(objRet.toString());
		}		
		return 0;
	}
	
	//
	// LiveTransport implementation
	//
	@Override public int doGetChunkUpdateFile(String sPIN, long nOffset, long nChunkSize, String sGui, String sLicense, byte[] pOutContent) throws IOException, XmlPullParserException {
		// Requests nChunkSize bytes starting at nOffset, both sent as decimal text, and copies the
		// Base64-decoded payload into the start of pOutContent.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "GetChunkUpdateFile");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		final HttpTransportSE transport;
		Object objStrRet, objBinRet; 
		int nBufferLen = 0;
		byte[] decoded;


		request.addProperty("offSet", String.valueOf(nOffset));
		request.addProperty("nChunkSize", String.valueOf(nChunkSize));
		request.addProperty("gui", sGui);
		request.addProperty("lic", sLicense);
		envelope.bodyOut = request;

		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.debug = false;
		// This is the only method that sets a read timeout, using the 40 second constant.
		transport.setReadTimeout(DEFAULT_READ_TIMEOUT);

		LiveUtils.DebugLog("Starting data chunk download.");
		transport.call(DEFAULT_NAMESPACE + "GetChunkUpdateFile", envelope);
		LiveUtils.DebugLog("Finished data chunk download.");

		objStrRet = envelope.getResponse();
		objBinRet = envelope.getResponse();
		
		if(objStrRet != null) {
			if(objStrRet instanceof org.ksoap2.serialization.SoapPrimitive) {
				// The string response is treated as Base64 and decoded into a fresh array before
				// it is copied into the caller's buffer.
				decoded = Base64.decode(objStrRet.toString());

				// pOutContent must be at least as long as the decoded data; otherwise arraycopy
				// throws IndexOutOfBoundsException. Bytes past the decoded length are left as they
				// were.
				System.arraycopy(decoded, 0, pOutContent, 0,decoded.length);

				// The returned value is one less than the decoded length: 1024 decoded bytes
				// return 1023, and an empty payload returns -1.
				nBufferLen = (decoded.length - 1);
			}
			else if(objBinRet instanceof org.ksoap2.serialization.SoapPrimitive) {
				nBufferLen = Integer.parseInt(objBinRet.toString());
			}
		}
		
		// Stays 0 when the response is null.
		return nBufferLen;
	}	
	
	//
	// LiveTransport implementation
	//
	@Override public String doDeviceCancelProvisioningSecureTask(String sPIN, String sGui, String sLicense, String sIdTask) throws IOException, XmlPullParserException {
		// Sends gui, lic and the task id; the PIN is not sent. Returns the primitive's text, or
		// null for a null or complex response.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "DeviceCancelProvisioningSecureTask");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		final HttpTransportSE transport;
		String sRet = null;
		Object objRet;

		request.addProperty("gui", sGui);
		request.addProperty("lic", sLicense);
		request.addProperty("idtask", sIdTask);
		envelope.bodyOut = request;

		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.call(DEFAULT_NAMESPACE + "DeviceCancelProvisioningSecureTask", envelope);

		objRet = envelope.getResponse();

		if(objRet != null) {
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) sRet = objRet.toString();
		}

		return sRet;

	}
	
	//
	// LiveTransport implementation
	//
	@Override public String doDeviceIsReadyForProvisioningTask(String sPIN, String sGui, String sLicense, String sIdTask) throws IOException, XmlPullParserException {
		// Same request shape as the cancel call, but for the readiness operation. Returns the
		// service's text as is, or null.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "DeviceIsReadyForProvisioningTask");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		final HttpTransportSE transport;
		String sRet = null;
		Object objRet;

		request.addProperty("gui", sGui);
		request.addProperty("lic", sLicense);
		request.addProperty("idtask", sIdTask);
		envelope.bodyOut = request;

		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.call(DEFAULT_NAMESPACE + "DeviceIsReadyForProvisioningTask", envelope);

		objRet = envelope.getResponse();

		if(objRet != null) {
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) sRet = objRet.toString();
		}

		return sRet;
	}

    @Override public long doGetPendingProvisioning(String sPIN, String sGui, String sLicense) throws IOException, XmlPullParserException {
        // Returns the pending provisioning value parsed as a long. It is 0 when the response is
        // null or complex, and non-numeric text throws NumberFormatException.
        final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "GetPendingProvisioning");
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        final HttpTransportSE transport;

        Object objRet;

        request.addProperty("gui", sGui);
        request.addProperty("lic", sLicense);
        envelope.bodyOut = request;

        transport = new HttpTransportSE(sEndpointUrl, null);
        transport.call(DEFAULT_NAMESPACE + "GetPendingProvisioning", envelope);

        objRet = envelope.getResponse();

        if(objRet != null) {
            if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) return Long.parseLong(objRet.toString());
        }

        return 0;
    }

	//
	// LiveTransport implementation
	//
	@Override public boolean doIsUpdateReady(String sPIN, String sGui, String sLicense) throws IOException, XmlPullParserException {
		// Asks whether an update is ready for this gui and license. Gives true only when the
		// primitive text is "true" ignoring case; anything else, null, or a complex response gives
		// false.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "IsUpdateReady");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

		String sRet = null;

		final HttpTransportSE transport;
		Object objRet; 
		
		request.addProperty("gui", sGui);
		request.addProperty("lic", sLicense);
		envelope.bodyOut = request;
		
		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.debug = false;
		transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		transport.call(DEFAULT_NAMESPACE + "IsUpdateReady", envelope);
		
		objRet = envelope.getResponse(); 
		
		if(objRet != null) { 
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) sRet = objRet.toString();
		}
		else { 
			sRet = null; 
		}
		
		if(sRet != null) {
			return "true".equalsIgnoreCase(sRet);
		}
		
		return false;
	}

	//
	// LiveTransport implementation
	//
	@Override public boolean doSendReportLog(String sPIN, String sGui, String sLicense, String sDescription) throws IOException, XmlPullParserException {


		// Sends the description with gui and lic and applies the same case-insensitive "true" test
		// for success.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "SendReportLog");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

		Object objRet;
		final HttpTransportSE transport;
		String sRet = null;

		request.addProperty("sDescription", sDescription);
		request.addProperty("gui", sGui);
		request.addProperty("lic", sLicense);
		envelope.bodyOut = request;

		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.debug = false;
		transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		transport.call(DEFAULT_NAMESPACE + "SendReportLog", envelope);

		objRet = envelope.getResponse();

		if(objRet != null) {
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) sRet = objRet.toString();
		}
		else {
			sRet = null;
		}

		if(sRet != null) {
			return "true".equalsIgnoreCase(sRet);
		}

		return false;
	}

	//
	// LiveTransport implementation
	//
	@Override public boolean doSendReportError(String sIMEI, String sCode, String sDescription, String sPIN, String sDBLicense, String sLibToUpdate) throws IOException, XmlPullParserException {


		// Wire names differ from parameter names: sPIN goes out as gui, sDBLicense as lic, and
		// sLibToUpdate as Version, along with sCode, sDescription and sIMEI. Success is the same
		// case-insensitive "true" test.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "SendReportError");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

		Object objRet;
		final HttpTransportSE transport;
		String sRet = null;

		request.addProperty("sCode", sCode);
		request.addProperty("sDescription", sDescription);
		request.addProperty("sIMEI", sIMEI);
		request.addProperty("gui", sPIN);
		request.addProperty("lic", sDBLicense);
		request.addProperty("Version", sLibToUpdate);
		envelope.bodyOut = request;

		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.debug = false;
		transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		transport.call(DEFAULT_NAMESPACE + "SendReportError", envelope);

		objRet = envelope.getResponse();

		if(objRet != null) {
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) sRet = objRet.toString();
		}
		else {
			sRet = null;
		}

		if(sRet != null) {
			return "true".equalsIgnoreCase(sRet);
		}

		return false;
	}
	//
	// LiveTransport implementation
	//
	@Override public String doUpdateVersion(String sPIN, String sGui,
			String sLicense) throws IOException, XmlPullParserException {

		// Returns the service's version text for this gui and license, or null when the response
		// is null or complex.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "UpdateVersion");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

		Object objRet;
		final HttpTransportSE transport;
		String sRet = null;

		request.addProperty("gui", sGui);
		request.addProperty("lic", sLicense);
		envelope.bodyOut = request;

		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.call(DEFAULT_NAMESPACE + "UpdateVersion", envelope);

		objRet = envelope.getResponse();

		if(objRet != null) {
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) sRet = objRet.toString();
		}

		return sRet;

	}
	
	//
	// LiveTransport implementation
	//
	@Override public int doNewDeviceId(String pIMEI, String pDeviceId) throws IOException, XmlPullParserException {

		// Registers an IMEI and device id pair. -1 is returned when the response is null or
		// complex. Non-numeric text makes Integer.parseInt throw NumberFormatException.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "NewDeviceId");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

		Object objRet;
		final HttpTransportSE transport;
		int nRet = -1;

		request.addProperty("stIMEI", pIMEI);
		request.addProperty("stDEVICEID", pDeviceId);
		envelope.bodyOut = request;

		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.debug = false;
		transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		transport.call(DEFAULT_NAMESPACE + "NewDeviceId", envelope);

		objRet = envelope.getResponse();

		if(objRet != null) {
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) nRet = Integer.parseInt(objRet.toString());
		}

		return nRet;

	}

	@Override
	public int doNewDeviceAndroidId(String AndroidID, String License, String PushToken, String DeviceInfo)
			throws Exception {
		// Sends the Android id, license, push token and device info as four string properties. It
		// returns -1 or the parsed integer by the same rules as doNewDeviceId.
		final SoapObject request = new SoapObject(DEFAULT_NAMESPACE, "NewDeviceAndroidId");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

		Object objRet;
		final HttpTransportSE transport;
		int nRet = -1;

		request.addProperty("AndroidID", AndroidID);
		request.addProperty("License", License);
		request.addProperty("PushToken", PushToken);
		request.addProperty("DeviceInfo", DeviceInfo);
		envelope.bodyOut = request;

		transport = new HttpTransportSE(sEndpointUrl, null);
		transport.debug = false;
		transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		transport.call(DEFAULT_NAMESPACE + "NewDeviceAndroidId", envelope);

		objRet = envelope.getResponse();

		if(objRet != null) {
			if(objRet instanceof org.ksoap2.serialization.SoapPrimitive) nRet = Integer.parseInt(objRet.toString());
		}

		return nRet;
	}
	
	//
	// LiveTransport implementation
	//
	@Override public LiveTransport start() {
		// No setup is needed, because every request builds its own transport; returning this lets
		// callers chain start and stop.
		return this;
	}

	@Override public LiveTransport stop() {
		return this;
	}

	@Override
	public void send(BaseMessage message) {

	}
}
