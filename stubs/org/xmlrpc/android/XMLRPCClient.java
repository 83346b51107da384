/*
 * Stand-in for org.xmlrpc.android.XMLRPCClient of the android-xmlrpc client library (the fork
 * with the (URI, boolean allowUnsafeCertificates) constructor and callEx), which no package
 * registry serves. A small working XML-RPC client: it encodes the call as an XML-RPC
 * methodCall, POSTs it over HttpURLConnection and decodes the methodResponse. Only the members
 * the program calls.
 *
 * Types: String <-> string, Integer <-> i4/int, Long <-> i8, Double <-> double, Boolean <->
 * boolean, byte[] <-> base64, Date <-> dateTime.iso8601, Map <-> struct (decoded as HashMap),
 * Object[] or List <-> array (decoded as Object[]), null <-> nil. A fault becomes an
 * XMLRPCException with its faultString.
 */
package org.xmlrpc.android;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class XMLRPCClient {
    private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

    private final URI uri;
    private final boolean allowUnsafeCertificates;

    public XMLRPCClient(URI uri, boolean allowUnsafeCertificates) {
        this.uri = uri;
        this.allowUnsafeCertificates = allowUnsafeCertificates;
    }

    public Object callEx(String method, Object[] params) throws XMLRPCException {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
            body.append(escape(method)).append("</methodName><params>");
            if (params != null) {
                for (Object param : params) {
                    body.append("<param>");
                    writeValue(body, param);
                    body.append("</param>");
                }
            }
            body.append("</params></methodCall>");
            byte[] request = body.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) uri.toURL().openConnection();
            if (allowUnsafeCertificates && connection instanceof HttpsURLConnection) {
                trustAll((HttpsURLConnection) connection);
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new XMLRPCException("HTTP status code: " + status + " != " + HttpURLConnection.HTTP_OK);
            }
            return readResponse(readAll(connection.getInputStream()));
        } catch (XMLRPCException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLRPCException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void trustAll(HttpsURLConnection connection) throws Exception {
        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers, null);
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((hostname, session) -> true);
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    // region encoding

    private static void writeValue(StringBuilder sb, Object value) {
        sb.append("<value>");
        if (value == null) {
            sb.append("<nil/>");
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            sb.append("<i4>").append(value).append("</i4>");
        } else if (value instanceof Long) {
            sb.append("<i8>").append(value).append("</i8>");
        } else if (value instanceof Double || value instanceof Float) {
            sb.append("<double>").append(value).append("</double>");
        } else if (value instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) value ? "1" : "0").append("</boolean>");
        } else if (value instanceof byte[]) {
            sb.append("<base64>").append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP)).append("</base64>");
        } else if (value instanceof Date) {
            sb.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date) value)).append("</dateTime.iso8601>");
        } else if (value instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append("<member><name>").append(escape(String.valueOf(entry.getKey()))).append("</name>");
                writeValue(sb, entry.getValue());
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else if (value instanceof Object[] || value instanceof List) {
            Object[] items = value instanceof List ? ((List<?>) value).toArray() : (Object[]) value;
            sb.append("<array><data>");
            for (Object item : items) {
                writeValue(sb, item);
            }
            sb.append("</data></array>");
        } else {
            sb.append("<string>").append(escape(String.valueOf(value))).append("</string>");
        }
        sb.append("</value>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // endregion

    // region decoding

    private static Object readResponse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        nextTag(parser, "methodResponse");
        parser.nextTag();
        if ("fault".equals(parser.getName())) {
            parser.nextTag();
            Object fault = readValue(parser);
            String message = fault instanceof Map ? String.valueOf(((Map<?, ?>) fault).get("faultString")) : String.valueOf(fault);
            // A fault surfaces as a plain XMLRPCException with the fault string in its message,
            // where android-xmlrpc throws its XMLRPCFault subclass carrying the fault code and
            // fault string.
            throw new XMLRPCException("XMLRPC Fault: " + message);
        }
        if (!"params".equals(parser.getName())) {
            throw new XMLRPCException("Bad tag <" + parser.getName() + "> in XMLRPC response");
        }
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.END_TAG) {
            return null;
        }
        parser.nextTag();
        return readValue(parser);
    }

    private static void nextTag(XmlPullParser parser, String name) throws Exception {
        while (parser.next() != XmlPullParser.START_TAG || !name.equals(parser.getName())) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XMLRPCException("No <" + name + "> in XMLRPC response");
            }
        }
    }

    /** On the START_TAG of <value>; returns on its END_TAG. */
    private static Object readValue(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        while (event == XmlPullParser.TEXT) {
            text.append(parser.getText());
            event = parser.next();
        }
        if (event == XmlPullParser.END_TAG) {
            return text.toString();
        }
        String type = parser.getName();
        Object value;
        switch (type) {
            case "struct": {
                HashMap<String, Object> map = new HashMap<String, Object>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String name = null;
                    Object member = null;
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        if ("name".equals(parser.getName())) {
                            name = parser.nextText();
                        } else {
                            member = readValue(parser);
                        }
                    }
                    map.put(name, member);
                }
                value = map;
                break;
            }
            case "array": {
                List<Object> items = new ArrayList<Object>();
                parser.nextTag();
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        items.add(readValue(parser));
                    }
                    parser.nextTag();
                }
                value = items.toArray();
                break;
            }
            case "nil":
                parser.nextTag();
                value = null;
                break;
            default:
                value = scalar(type, parser.nextText());
                break;
        }
        parser.nextTag();
        return value;
    }

    private static Object scalar(String type, String text) throws Exception {
        switch (type) {
            case "i4":
            case "int":
                return Integer.valueOf(text.trim());
            case "i8":
                return Long.valueOf(text.trim());
            case "double":
                return Double.valueOf(text.trim());
            case "boolean":
                return "1".equals(text.trim()) || "true".equalsIgnoreCase(text.trim());
            case "base64":
                return Base64.decode(text, Base64.DEFAULT);
            case "dateTime.iso8601":
                return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text.trim());
            default:
                return text;
        }
    }

    // endregion
}
