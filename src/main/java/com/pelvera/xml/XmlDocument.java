/*
 * Holds a parsed XML tree as a single root node and builds it from a byte stream. Deserialize
 * skips a leading byte order mark, probes the XML declaration for its encoding and rewinds. It
 * then drives a pull parser whose events parse forwards to a XoneXmlHandler, which produces the
 * root node. The stream must support rewinding: a FileInputStream is repositioned through its
 * channel, and any other stream is reset to the mark Deserialize sets. Parcelling writes and reads
 * only the root node.
 */
package com.pelvera.xml;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlDocument implements IXmlDocument, Parcelable {
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final int FILE_VERSION = 1;
    /**
     * The whole line must match, so a declaration followed on the same line by content, as in
     * <?xml version="1.0" encoding="utf-8"?><root>, does not match.
     */
    private static final String REGEX_MATCH_ENCODING = "^<\\?xml.+?encoding\\s*=\\s*[\"']([^\"']+)[\"'].*?\\?>";
    private static final String XML_START_MARK = "<?xml ";

    /**
     * Parcelable support
     */
    public static final Parcelable.Creator<XmlDocument> CREATOR = new Parcelable.Creator<XmlDocument>() {
        public XmlDocument createFromParcel(Parcel in) {
            return new XmlDocument(in);
        }

        public XmlDocument[] newArray(int size) {
            return new XmlDocument[size];
        }
    };

    private XmlNode rootNode;

    public XmlDocument() {}

    protected XmlDocument(Parcel in) {
        // Must read exactly what writeToParcel wrote, a single parcelable root node.
        rootNode = in.readParcelable(XmlNode.class.getClassLoader());
    }

    public static XmlDocument getInstance() {
        return new XmlDocument();
    }

    /**
     * Reads lines until the first non-blank one; if that is a matching declaration, its encoding
     * is returned uppercased, so utf-8 gives UTF-8, and otherwise UTF-8 is assumed. A line
     * starting with the mark but failing the regex is skipped and the next line examined. The
     * finally block rewinds even on error, since the buffered reader may have consumed far beyond
     * the declaration.
     */
    protected static String getXmlEncoding(InputStream is) throws IOException {
        String encName;
        try {
            // The reader is not closed; closing it would also close the caller's stream, which
            // parsing still needs.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while (true) {
                String str = reader.readLine();
                if (str != null) {
                    if (!str.trim().startsWith(XML_START_MARK)) {
                        // Blank lines before the declaration are skipped
                        if (str.trim().length() <= 0) {
                            continue;
                        }
                        encName = DEFAULT_CHARSET;
                        break;
                    }
                    Matcher matcher = Pattern.compile(REGEX_MATCH_ENCODING).matcher(str);
                    if (matcher.matches()) {
                        encName = matcher.group(1);
                        if (!TextUtils.isEmpty(encName)) {
                            encName = encName.toUpperCase();
                            break;
                        }
                    } else {
                        continue;
                    }
                } else {
                    encName = DEFAULT_CHARSET;
                    break;
                }
            }
            return encName;
        } finally {
            resetInputStream(is);
        }
    }

    /**
     * File streams go back to byte zero regardless of marks, so a skipped byte order mark is read
     * again. Other streams return to the last mark, and reset throws IOException after the debug
     * log when marks are unsupported.
     */
    private static void resetInputStream(InputStream is) throws IOException {
        if (is instanceof FileInputStream) {
            ((FileInputStream) is).getChannel().position(0L);
            return;
        }
        if (!is.markSupported()) {
            Utils.DebugLog("XoneAndroidFramework", "XmlDocument.getXmlEncoding(): Marks are not supported on " + is.getClass().getName());
        }
        is.reset();
    }

    @Override
    public XmlNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(IXmlNode value) {
        // The cast accepts only XmlNode instances; any other IXmlNode type throws
        // ClassCastException.
        rootNode = (XmlNode) value;
    }

    @Override
    public IXmlNode createNode(IXmlNode parent, String name) {
        // Returns a new node bound to this document; nothing here attaches it to rootNode.
        return new XmlNode(this, parent, name);
    }

    @Override
    public int Deserialize(Context context, String sRootPath, InputStream isData, boolean bUseTranslation) throws XmlPullParserException, IOException {
        XoneXmlHandler objectHandler = new XoneXmlHandler(context, this, sRootPath, bUseTranslation);

        String encoding;
        byte[] chartStart;

        final char FEFF = '\uFEFF';

        // The byte order mark character encoded in the platform default charset gives the byte
        // sequence compared against the start of the stream.
        chartStart = String.valueOf(FEFF).getBytes();

        // Skip the byte order mark if the stream starts with one
        byte[] tmp = new byte[chartStart.length];
        // The mark must come before the first read, so the rewind for streams without a byte order
        // mark and the reset in getXmlEncoding both return to the very start; the large limit
        // keeps the mark valid after reading ahead.
        isData.mark(Integer.MAX_VALUE);

        // An empty stream ends here with EOFException.
        if (isData.read(tmp) == -1) {
            throw new EOFException("End of input stream reached");
        }

        if (!Arrays.equals(tmp, chartStart)) {
            resetInputStream(isData);
        }

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);

        XmlPullParser parser1 = factory.newPullParser();

        encoding = getXmlEncoding(isData);
        // The probe rewinds to the start, so the byte order mark is skipped again
        if (Arrays.equals(tmp, chartStart)) {
            isData.read(tmp);
        }

        // The encoding is passed explicitly, so the parser does not rely on its own detection.
        parser1.setInput(isData, encoding);
        parse(parser1, objectHandler);
        rootNode = objectHandler.getRoot();
        return 0;
    }

    /**
     * Pulls tokens with nextToken, which also reports comments, whitespace and processing
     * instructions; those are ignored, while text and entity references are both forwarded as
     * character data. The loop stops at END_DOCUMENT without a matching handler call.
     */
    private static void parse(XmlPullParser xmlPullParser, XoneXmlHandler objectHandler) throws XmlPullParserException, IOException {
        int i = xmlPullParser.getEventType();
        while (i != XmlPullParser.END_DOCUMENT) {
            if (i == XmlPullParser.START_DOCUMENT) {
                objectHandler.startDocument();
            } else {
                if (i == XmlPullParser.START_TAG) {
                    // Because the factory is namespace-aware, this is the local name without any
                    // prefix.
                    String localName = xmlPullParser.getName();
                    XoneAttributesImpl attributes = new XoneAttributesImpl(xmlPullParser);
                    objectHandler.startElement(localName, attributes);
                } else if (i == XmlPullParser.END_TAG) {
                    objectHandler.endElement();
                } else if (i == XmlPullParser.TEXT || i == XmlPullParser.ENTITY_REF) {
                    char[] buffer = xmlPullParser.getText().toCharArray();
                    objectHandler.characters(new String(buffer));
                }
            }
            i = xmlPullParser.nextToken();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the tree is parcelled, with the root node written using the caller's flags.
        dest.writeParcelable(rootNode, flags);
    }

    public int getVersion() {
        return FILE_VERSION;
    }
}
