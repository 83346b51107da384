/*
 * Runs one GET per instance and relies on call order: setUserAgent, then doGet, which opens the
 * connection into the shared field, then getContentAsString to read the body, and close last.
 */
package com.pelvera.android.openstreetmap.osmdroidbonuspack;

import com.pelvera.android.openstreetmap.other.OpenStreetTools;
import com.pelvera.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET: the request is sent by doGet, a status other than 200 fails there, and the body
 * is read as UTF-8 text.
 */
public class HttpConnection {

    private String sUserAgent;
    /**
     * Set only by doGet; getContentAsString and close use it, so doGet must run first.
     */
    private HttpURLConnection connection;

    public void setUserAgent(String sUserAgent) {
        this.sUserAgent = sUserAgent;
    }

    public void doGet(String sUrl) throws IOException {
        connection = (HttpURLConnection) new URL(sUrl).openConnection();
        // Request headers must be set before the request is sent, so this comes before the status
        // check.
        if (sUserAgent != null)
            connection.setRequestProperty("User-Agent", sUserAgent);
        OpenStreetTools.validateHttpStatusCode(connection);
    }

    public String getContentAsString() throws IOException {
        final InputStream inputStream = connection.getInputStream();
        try {
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            // The body is read in 8 KB chunks into memory.
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
                content.write(buffer, 0, read);
            // The bytes are decoded once, at the end, so a multi-byte character split across two
            // chunks still decodes whole.
            return content.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            Utils.closeSafely(inputStream);
        }
    }

    public void close() {
        Utils.disconnectSafely(connection);
    }
}
