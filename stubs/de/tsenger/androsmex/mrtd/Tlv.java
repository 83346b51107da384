package de.tsenger.androsmex.mrtd;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Part of the androsmex stand-in: finds the value of a tag in the BER-TLV data of a data group.
 */
final class Tlv {

    private Tlv() {
    }

    /** The value of the first element with this tag (searched depth-first), or null. */
    static byte[] find(byte[] data, int nTag) {
        return data == null ? null : find(data, 0, data.length, nTag);
    }

    private static byte[] find(byte[] data, int nStart, int nEnd, int nTag) {
        int i = nStart;
        while (i < nEnd) {
            boolean bConstructed = (data[i] & 0x20) != 0;
            int nFound = data[i++] & 0xFF;
            if ((nFound & 0x1F) == 0x1F && i < nEnd)
                nFound = (nFound << 8) | (data[i++] & 0xFF);
            if (i >= nEnd)
                return null;
            int nLength = data[i++] & 0xFF;
            if (nLength > 0x80) {
                int nBytes = nLength & 0x7F;
                nLength = 0;
                for (int b = 0; b < nBytes && i < nEnd; b++)
                    nLength = (nLength << 8) | (data[i++] & 0xFF);
            }
            int nValueEnd = Math.min(i + nLength, nEnd);
            if (nFound == nTag)
                return Arrays.copyOfRange(data, i, nValueEnd);
            if (bConstructed) {
                byte[] inner = find(data, i, nValueEnd, nTag);
                if (inner != null)
                    return inner;
            }
            i = nValueEnd;
        }
        return null;
    }

    static String text(byte[] data, int nTag) {
        byte[] value = find(data, nTag);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
