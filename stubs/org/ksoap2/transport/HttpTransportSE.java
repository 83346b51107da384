// Stand-in for ksoap2-android (not served by a registry): the members its callers use. call() posts
// the envelope as SOAP 1.2 over HTTP and parses the reply into envelope.bodyIn.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
	private final String sUrl;
	private final Proxy proxy;
	private String sXmlVersionTag = "";
	private int nReadTimeout = 20 * 1000;
	/**
	 * Read nowhere in this stub; in ksoap2, setting it keeps the request and reply XML in
	 * requestDump and responseDump.
	 */
	public boolean debug;

	public HttpTransportSE(String sUrl, Proxy proxy) {
		this.sUrl = sUrl;
		this.proxy = proxy;
	}

	public void setXmlVersionTag(String sTag) {
		sXmlVersionTag = sTag;
	}

	public void setReadTimeout(int nMillis) {
		nReadTimeout = nMillis;
	}

	public void call(String sSoapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		final byte[] request = writeEnvelope((SoapObject) envelope.bodyOut).getBytes(StandardCharsets.UTF_8);
		final HttpURLConnection connection = (HttpURLConnection) (proxy == null ? new URL(sUrl).openConnection() : new URL(sUrl).openConnection(proxy));
		try {
			connection.setConnectTimeout(nReadTimeout);
			connection.setReadTimeout(nReadTimeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// Always the SOAP 1.2 content type, whatever the envelope's version, where ksoap2
			// sends text/xml with a SOAPAction header for SOAP 1.1.
			connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + sSoapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request);
			}
			final int nCode = connection.getResponseCode();
			final InputStream in = nCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
				throw new IOException("HTTP request failed, HTTP status: " + nCode);
			try {
				readEnvelope(in, envelope);
			} catch (XmlPullParserException e) {
				if (nCode >= 400)
					throw new IOException("HTTP request failed, HTTP status: " + nCode);
				throw e;
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private String writeEnvelope(SoapObject body) {
		final StringBuilder sb = new StringBuilder(sXmlVersionTag);
		sb.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:v=\"")
				.append(SoapEnvelope.ENV12).append("\"><v:Header /><v:Body>");
		sb.append("<n0:").append(body.getName()).append(" xmlns:n0=\"").append(escape(body.getNamespace())).append("\">");
		for (int i = 0; i < body.getPropertyCount(); i++) {
			final Object value = body.getProperty(i);
			final String sName = body.getPropertyName(i);
			// Every non-null value goes out typed d:string, where ksoap2 writes the value's schema
			// type, such as d:int for an Integer.
			if (value == null)
				sb.append('<').append(sName).append(" i:nil=\"true\" />");
			else
				sb.append('<').append(sName).append(" i:type=\"d:string\">").append(escape(value.toString())).append("</").append(sName).append('>');
		}
		sb.append("</n0:").append(body.getName()).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Body's first element becomes a SoapObject of its children; a Fault becomes its text. */
	private static void readEnvelope(InputStream in, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		final KXmlParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new InputStreamReader(in, StandardCharsets.UTF_8));
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
				parser.nextTag();
				if (parser.getEventType() != XmlPullParser.START_TAG)
					return;
				if ("Fault".equals(parser.getName())) {
					// A Fault is kept as its text, where ksoap2 builds a SoapFault that
					// getResponse throws.
					envelope.bodyIn = readText(parser);
					return;
				}
				envelope.bodyIn = readObject(parser);
				return;
			}
		}
		throw new XmlPullParserException("No SOAP body in the reply");
	}

	private static SoapObject readObject(KXmlParser parser) throws IOException, XmlPullParserException {
		final SoapObject obj = new SoapObject(parser.getNamespace(), parser.getName());
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			final String sName = parser.getName();
			final String sNil = parser.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
			final StringBuilder sbText = new StringBuilder();
			SoapObject child = null;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.TEXT)
					sbText.append(parser.getText());
				else if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (child == null)
						child = new SoapObject(null, sName);
					final String sChildName = parser.getName();
					// Grandchildren become plain Strings, where ksoap2 gives SoapPrimitive or
					// SoapObject values at any depth.
					child.addProperty(sChildName, readText(parser));
				}
			}
			obj.addProperty(sName, "true".equals(sNil) ? null : (child != null ? child : new SoapPrimitive(sbText.toString())));
		}
		return obj;
	}

	/** All the text inside the current element; leaves the parser on its end tag. */
	private static String readText(KXmlParser parser) throws IOException, XmlPullParserException {
		final StringBuilder sb = new StringBuilder();
		int nDepth = 1;
		while (nDepth > 0) {
			final int nEvent = parser.next();
			if (nEvent == XmlPullParser.START_TAG)
				nDepth++;
			else if (nEvent == XmlPullParser.END_TAG)
				nDepth--;
			else if (nEvent == XmlPullParser.TEXT)
				sb.append(parser.getText());
			else if (nEvent == XmlPullParser.END_DOCUMENT)
				break;
		}
		return sb.toString().trim();
	}
}
