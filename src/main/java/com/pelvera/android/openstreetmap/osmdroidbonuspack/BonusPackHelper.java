package com.pelvera.android.openstreetmap.osmdroidbonuspack;

import java.io.IOException;

public class BonusPackHelper {

    /* String for logging data from the bonus pack in the logcat. */
    public static final String LOG_TAG ="BONUSPACK";

    /**
     * Get the content of the page corresponding to this url
     */
    public static String requestStringFromUrl(String url, String userAgent)
            throws IOException {
        HttpConnection connection = new HttpConnection();
        // With a null user agent, the connection keeps its own default.
        if(userAgent!=null)
            connection.setUserAgent(userAgent);


        // The user agent has to be set before this request is sent.
        String result;
        try {
            connection.doGet(url);

            result = connection.getContentAsString();
        } finally {
            connection.close();
        }

        return result;
    }
}
