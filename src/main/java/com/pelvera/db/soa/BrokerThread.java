/*
 * Runs one SOAP call over HTTP on a background thread. It builds a SOAP 1.2 envelope, either from
 * a ready-made SoapObject or from a namespace, method name and name/value pairs, and serializes it
 * to XML. It then wraps that XML with the connection's session and routing values in a JSON
 * message and sends it to the endpoint, over a certificate-pinned HTTPS connection when pinning is
 * on. The reply is JSON whose "data" field holds SOAP XML, which the same envelope parses into
 * soapResponse. Callers poll isFinished or isFinish, then read getBuffer and clearLastException.
 */
package com.pelvera.db.soa;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.soa.messages.WrapperMessage;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.sslpinning.PinningTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import xone.utils.ByteArrayBuffer;

public class BrokerThread extends BaseThread {

	public boolean finish = false;

	private static final String TAG = "DownloadThread";

	private SOAConnection _cnn;
	private String _soapMethod;
	private String _httpMethod;
	private Proxy _proxy;
	private Context _context;
	private Object _db = null;
	private List<Pair<String, Object>> _request_body;
	/**
	 * Volatile so that a polling thread sees the value run writes. It stays false if run returns
	 * early because the thread was interrupted.
	 */
	private volatile boolean bFinished;

	private boolean bIsCertificatePinningEnabled;
	/**
	 * Stays null unless pinning is enabled and a certificate path was given.
	 */
	private String sLocalCertPath = null;
	private String sUsername;
	private String sPassword;

    private final List<Pair<String, String>> lstHeaders;

	private Object soapResponse;
	private Exception lastException;
	/**
	 * Holds the failure from the last run until clearLastException hands it out.
	 */
	private Exception mException;

	private SoapObject _soaObject;
	private String _SOANameSpace;
	private String _SOAAction;

	private String _SOAEndPointUrl;

	/**
	 * Static, so it is shared by every instance and is set only by a constructor that resolves a
	 * certificate path.
	 */
	private static IXoneAndroidApp app;

	/**
	 * For a body given as name/value pairs. _soaObject stays null, so run builds the SoapObject
	 * from _SOANameSpace and _soapMethod.
	 */
	public BrokerThread(SOAConnection cnn, Context context,
			Proxy proxy, String SOAEndPointUrl, String SOANameSpace, String SOAAction,
			String method, List<Pair<String, Object>> request_body, boolean bIsCertificatePinningEnabled, 
			String sHttpMethod, List<Pair<String, String>> lstHeaders, String sCertificatePath) {
		super("DownloadThread");

		_cnn = cnn;
		_request_body = request_body;
		_soapMethod = method;
		_httpMethod = sHttpMethod;
		_proxy = proxy;
		_context=context;
		this.lstHeaders = lstHeaders;
		_SOANameSpace = SOANameSpace;
		_SOAAction = SOAAction;
		_SOAEndPointUrl = SOAEndPointUrl;

		this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
		if (bIsCertificatePinningEnabled && !TextUtils.isEmpty(sCertificatePath)) {
			app = (IXoneAndroidApp) Utils.getApplicationContext();
			String sIdPath = app.appData().getAppPath();
			// Adds a slash only when one is missing, so "/app" and "/app/" both give
			// "/app/certificates/" before the file name.
			sIdPath += sIdPath.endsWith("/") ? "" : "/";
			sIdPath += "certificates/";
			sLocalCertPath = sIdPath + sCertificatePath;
		}
	}

	/**
	 * For a prebuilt SoapObject plus basic-auth credentials. _SOANameSpace and _request_body stay
	 * null here, which is why run checks _soaObject first.
	 */
	public BrokerThread(SOAConnection cnn, Context context, 
			Proxy proxy, String SOAEndPointUrl, String SOAAction, SoapObject SoaObject,
			String method, boolean bIsCertificatePinningEnabled, String sHttpMethod,
			List<Pair<String, String>> lstHeaders, String sCertificatePath,
			String sUsername, String sPassword) {
		super("DownloadThread");

		_cnn = cnn;
		_soapMethod = method;
		_httpMethod = sHttpMethod;
		_soaObject = SoaObject;
		_proxy = proxy;
		_context=context;
		this.lstHeaders = lstHeaders;
		_SOAEndPointUrl = SOAEndPointUrl;
		_SOAAction = SOAAction;

		this.sUsername = sUsername;
		this.sPassword = sPassword;

		this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
		if (bIsCertificatePinningEnabled && !TextUtils.isEmpty(sCertificatePath)) {
			app = (IXoneAndroidApp) Utils.getApplicationContext();
			String sIdPath = app.appData().getAppPath();
			sIdPath += sIdPath.endsWith("/") ? "" : "/";
			sIdPath += "certificates/";
			sLocalCertPath = sIdPath + sCertificatePath;
		}
	}	

	@Override
	public Object getBuffer()
	{
		return soapResponse;
	}

	public boolean isFinished()
	{
		return bFinished;
	}

	/**
	 * Writes the XML declaration and then the envelope into one byte buffer, flushing the
	 * serializer before adding CRLF so that the line end follows the envelope. The whole buffer is
	 * decoded as UTF-8.
	 */
	private String createRequestData(SoapEnvelope env) throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>".getBytes());
		XmlSerializer xw = new KXmlSerializer();
		xw.setOutput(bos, null);
		env.write(xw);
		xw.flush();
		bos.write('\r');
		bos.write('\n');
		bos.flush();

		return bos.toString("UTF-8");
	}

	@Override
	public void run() {
		StringReader is = null;
		InputStream urlStream = null;
		HttpURLConnection urlConnection = null;
		SoapSerializationEnvelope env = null;
		soapResponse = null;
		SoapObject request_body = null;

		OutputStream bodyOutputStream = null;
		OutputStreamWriter bodyWriter = null;

		try {
			URL url = new URL(_SOAEndPointUrl);

			Utils.DebugLog(TAG, "URL: " + url.toString());
			Utils.DebugLog(TAG, "Soap Method: " + _soapMethod);

			if (_soaObject != null)
			{
				request_body = _soaObject;
			}
			else
			{
				request_body = new SoapObject(_SOANameSpace,_soapMethod);
				// In this branch _request_body must be non-null. Otherwise the exception lands in
				// the generic catch and is kept in mException.
				for(Pair<String,Object> prop : _request_body)
				{
					request_body.addProperty(prop.first,prop.second);
				}
			}

			// This envelope object is kept for later: it also parses the reply, so request and
			// response share one SOAP version and configuration.
			env = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			env.bodyOut = request_body;
			String bodyString = createRequestData(env);

			// Generamos el contenido del POST
			WrapperMessage message = new WrapperMessage(
					_cnn.getSessionId(),
					_cnn.getRemoteMapped(),
					_cnn.getRemoteDest(),
					bodyString,
					_SOAAction, null);

			if (!TextUtils.isEmpty(bodyString)) {
				Utils.DebugLog(TAG, "Request body: " + bodyString);
			}

			if (isCertificatePinningEnabled()) {
				// The pins come from the certificate file resolved in the constructor.
				String[] pins = PinningTools.getPinsFromCertificateFile(sLocalCertPath);
				urlConnection = PinningTools.getPinnedHttpsURLConnection(_context, pins, url, null);
			} else {
				urlConnection = (HttpURLConnection) (_proxy != null ? url.openConnection(_proxy) : url.openConnection());
			}

			// Handle interruption; the thread is not marked as finished
			if (Thread.interrupted())
				return;

			// Marks the thread finished without recording any exception.
			if (urlConnection == null) {
				// Error opening connection
				bFinished = true;
				return;
			}

			// Only POST is opened for output. Other methods send no body.
			if (_httpMethod.equals("POST")) urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod(_httpMethod);

			urlConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			urlConnection.setRequestProperty("Content-Language", "es");
			urlConnection.setRequestProperty("Cache-Control", "no-cache");
			// The caller's credentials go as HTTP basic authentication
			if (!TextUtils.isEmpty(sUsername))
				urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
						(sUsername + ":" + (sPassword == null ? "" : sPassword)).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

            // Caller headers go after the default ones, so setRequestProperty replaces a default
            // that has the same name.
            if (lstHeaders != null &&
                    lstHeaders.size() > 0)
            {
                for (int i=0; i < lstHeaders.size(); i++)
                {
                    urlConnection.setRequestProperty(
                            lstHeaders.get(i).first,
                            lstHeaders.get(i).second);
                }
            }

			urlConnection.setDefaultUseCaches(false);
			urlConnection.setConnectTimeout(60000);

			// Write message to request body
			String bodyJson = message.toJsonString();

			Utils.DebugLog(TAG, "Message JSON Body: " + bodyJson);

			if (_httpMethod.equals("POST"))
			{
				if (bodyString == null) {
					urlConnection.setRequestProperty("content-type", "text/plain");
				}
				else {
					// The length is the byte count of the JSON message in the default charset, not
					// of the SOAP XML. For example, a 120-character ASCII JSON string gives "120".
					urlConnection.setRequestProperty("content-length", String.valueOf(bodyJson.getBytes().length));
					urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
					bodyOutputStream = urlConnection.getOutputStream();
					bodyWriter = new OutputStreamWriter(bodyOutputStream);
					bodyWriter.write(bodyJson);
					bodyWriter.flush();
				}
			}

			// Get response data
			ByteArrayBuffer dataBuffer = new ByteArrayBuffer(0);

			// Sends the request and waits for the status line. Connection failures surface here as
			// IOExceptions.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				byte[] bytes = new byte[255];
				urlStream = urlConnection.getInputStream();
				int read;

				while ((read = urlStream.read(bytes)) != -1)
					dataBuffer.append(bytes, 0, read);
			} else {
				// Any status other than 200 passes the code and the server's error text to
				// SoaHttpResponseCodeException.throwNew.
				SoaHttpResponseCodeException.throwNew(responseCode, getConnectionErrorMessage(urlConnection));
				bFinished = true;
				return;
			}


			// The whole body is decoded with the default charset and trimmed. It must be a JSON
			// object with a "data" key, or the JSONException ends up in mException.
			String responseInText = new String(dataBuffer.buffer()).trim();
			JSONObject responseJson = new JSONObject(responseInText);
			String data = responseJson.getString("data");
			if (!TextUtils.isEmpty(data)) {
				Utils.DebugLog(TAG, data);
				XmlPullParser xpp = new KXmlParser();

				try {
					xpp
							.setFeature(
									"http://xmlpull.org/v1/doc/features.html#process-namespaces",
									true);
					is = new StringReader(data);
					xpp.setInput(is);
					// Parse errors are printed and recorded in mException. soapResponse stays
					// null.
					env.parse(xpp);
					// Left null when data is empty, so getBuffer returns null both for an empty
					// reply and for a failed parse.
					soapResponse = env.getResponseSoaDB();

				} catch (Exception exc) {
					exc.printStackTrace();
					mException = exc;
				} finally {
					// closing the resource
					if (is != null) {
						is.close();
					}
				}
			} else {
				Utils.DebugLog(TAG, "Empty response.");
			}

		} catch (InterruptedIOException iioe) {
			// No more work to do
			if (iioe instanceof SocketTimeoutException) mException = iioe;
		} catch (Exception e) {
			mException=e;
		} finally {
			// Runs on every path, including the early returns, so the connection and all streams
			// are released.
			Utils.disconnectSafely(urlConnection);
			Utils.closeSafely(urlStream, bodyOutputStream, bodyWriter);
		}
		// Reached after normal completion or a caught exception. The early-return paths skip it,
		// and the interrupted one leaves the flag false.
		bFinished = true;
	}

	/**
	 * Reads the error stream to the end. When the server sent no error body, getErrorStream
	 * returns null, the read throws, and the method returns null.
	 */
	private String getConnectionErrorMessage(HttpURLConnection connection) {
		if (connection == null) return null;

		InputStream errorStream = null;
		try {
			byte[] bytes = new byte[255];
			errorStream = connection.getErrorStream();
			ByteArrayBuffer dataBuffer = new ByteArrayBuffer(0);
			int read;

			while ((read = errorStream.read(bytes)) != -1)
				dataBuffer.append(bytes, 0, read);

			return new String(dataBuffer.toByteArray());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Utils.closeSafely(errorStream);
		}
		return null;
	}

	public boolean isCertificatePinningEnabled() {
		return bIsCertificatePinningEnabled;
	}

	@Override
	public boolean isFinish() {
		return bFinished;
	}

	/**
	 * Returns the stored exception and clears it, so a second call returns null until run fails
	 * again.
	 */
	@Override
	public Exception clearLastException() {
		Exception exception = mException;
		mException = null;
		return exception;
	}

}
