package com.pelvera.android.utils;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

import java.util.Locale;

public class HttpStatusCodes {

    /**
     * The standard English reason phrase of an HTTP status code ("Not Found" for 404), or
     * "Unknown status code N" for a code outside the catalogue.
     */
    public static String getStatusText(int nStatusCode) {
        String sReason = null;
        if (nStatusCode >= 100 && nStatusCode < 600)
            sReason = EnglishReasonPhraseCatalog.INSTANCE.getReason(nStatusCode, Locale.ENGLISH);
        return sReason != null ? sReason : "Unknown status code " + nStatusCode;
    }
}
