// Stand-in for ksoap2-android (not served by a registry): the members its callers use, doing real
// SOAP 1.2 over HTTP. The envelope writes the request's body and reads the reply's.
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapEnvelope {
	public static final int VER12 = 120;
	public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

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

	/** Writes the envelope with bodyOut (a SoapObject of string values) as its body. */
	public void write(XmlSerializer xw) throws IOException {
		final SoapObject body = (SoapObject) bodyOut;
		xw.setPrefix("i", XSI);
		xw.setPrefix("d", XSD);
		xw.setPrefix("v", ENV12);
		xw.startTag(ENV12, "Envelope");
		xw.startTag(ENV12, "Header").endTag(ENV12, "Header");
		xw.startTag(ENV12, "Body");
		xw.setPrefix("n0", body.getNamespace());
		xw.startTag(body.getNamespace(), body.getName());
		for (int i = 0; i < body.getPropertyCount(); i++) {
			final Object value = body.getProperty(i);
			xw.startTag(null, body.getPropertyName(i));
			if (value == null)
				xw.attribute(XSI, "nil", "true");
			else
				xw.attribute(XSI, "type", "d:string").text(value.toString());
			xw.endTag(null, body.getPropertyName(i));
		}
		xw.endTag(body.getNamespace(), body.getName());
		xw.endTag(ENV12, "Body");
		xw.endTag(ENV12, "Envelope");
	}

	/** Reads a reply envelope: bodyIn gets the body's first element as a tree, or a fault's text. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
				if (parser.nextTag() == XmlPullParser.START_TAG)
					bodyIn = "Fault".equals(parser.getName()) ? text(read(parser)) : read(parser);
				return;
			}
		}
		throw new XmlPullParserException("No SOAP body in the reply");
	}

	/** An element with child elements becomes a SoapObject of them, any other its text (null when nil). */
	private static Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		final String sNamespace = parser.getNamespace(), sName = parser.getName();
		final boolean bNil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		final StringBuilder sbText = new StringBuilder();
		SoapObject obj = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (obj == null)
					obj = new SoapObject(sNamespace, sName);
				obj.addProperty(parser.getName(), read(parser));
			} else if (parser.getEventType() == XmlPullParser.TEXT)
				sbText.append(parser.getText());
		}
		return obj != null ? obj : bNil ? null : new SoapPrimitive(sbText.toString().trim());
	}

	private static String text(Object node) {
		if (!(node instanceof SoapObject))
			return String.valueOf(node);
		final SoapObject obj = (SoapObject) node;
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < obj.getPropertyCount(); i++)
			sb.append(i > 0 ? " " : "").append(text(obj.getProperty(i)));
		return sb.toString();
	}
}
