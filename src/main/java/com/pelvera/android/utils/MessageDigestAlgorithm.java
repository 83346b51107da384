/*
 * Names the hash algorithms a caller can request and parses free text into one of them. The
 * toString of each constant returns its own name, and getValue matches input against these names.
 */
package com.pelvera.android.utils;

import android.text.TextUtils;

import java.util.Locale;

public enum MessageDigestAlgorithm{
    MD5 {
        @Override
        public String toString() {
            return "MD5";
        }
    },
    SHA1 {
        @Override
        public String toString() {
            return "SHA1";
        }
    },
    SHA2 {
        @Override
        public String toString() {
            return "SHA2";
        }
    },
    SHA3 {
        @Override
        public String toString() {
            return "SHA3";
        }
    },
    SHA256 {
        @Override
        public String toString() {
            return "SHA256";
        }
    },
    SHA384 {
        @Override
        public String toString() {
            return "SHA384";
        }
    },
    SHA512 {
        @Override
        public String toString() {
            return "SHA512";
        }
    },
    BCRYPT {
        @Override
        public String toString() {
            return "BCRYPT";
        }
    },
    NONE {
        @Override
        public String toString() {
            return "NONE";
        }
    };

    /**
     * Input is trimmed and upper-cased with Locale.US before an exact match, so " sha256 " gives
     * SHA256 while "SHA-256" matches nothing. Null, empty or blank input gives NONE.
     */
    public static MessageDigestAlgorithm getValue(String sAlgorithm) {

        if (!TextUtils.isEmpty(sAlgorithm))
            sAlgorithm = sAlgorithm.trim();

        if (TextUtils.isEmpty(sAlgorithm))
            return NONE;

        final String sValue = sAlgorithm.toUpperCase (Locale.US);

        if (sValue.compareTo(MD5.toString()) == 0)
            return MD5;

        if (sValue.compareTo(SHA1.toString()) == 0)
            return SHA1;

        if (sValue.compareTo(SHA2.toString()) == 0)
            return SHA2;

        if (sValue.compareTo(SHA3.toString()) == 0)
            return SHA3;

        if (sValue.compareTo(SHA256.toString()) == 0)
            return SHA256;

        if (sValue.compareTo(SHA384.toString()) == 0)
            return SHA384;

        if (sValue.compareTo(SHA512.toString()) == 0)
            return SHA512;

        if (sValue.compareTo(BCRYPT.toString()) == 0)
            return BCRYPT;

        // Any other text throws, including "none", because NONE is returned only for empty input
        // and is not among the compared names.
        throw new UnsupportedOperationException("Unknown hash type " + sValue);
    }
}
