/*
 * Stand-in for the BLE library the app bundles (a repackaged fork of Nordic Semiconductor's
 * Android-BLE-Library 2.x, not served by any registry under this package). This host has no
 * Bluetooth LE stack: every request fails as with Bluetooth switched off.
 */
package com.pelvera.android.blelibrary.core.data;

import java.nio.charset.StandardCharsets;

/**
 * A characteristic value: its bytes, and readers for numbers (little-endian, as GATT sends them)
 * and UTF-8 text.
 */
public class Data {
    public static final int FORMAT_UINT8 = 0x11;
    public static final int FORMAT_UINT16 = 0x12;
    public static final int FORMAT_UINT32 = 0x14;
    public static final int FORMAT_SINT8 = 0x21;
    public static final int FORMAT_SINT16 = 0x22;
    public static final int FORMAT_SINT32 = 0x24;

    protected byte[] mValue;

    public Data() {
    }

    public Data(byte[] value) {
        mValue = value;
    }

    public byte[] getValue() {
        return mValue;
    }

    public int size() {
        return mValue == null ? 0 : mValue.length;
    }

    /** The text from offset to the end; null when there is none. */
    public String getStringValue(int offset) {
        if (mValue == null || offset > mValue.length)
            return null;
        return new String(mValue, offset, mValue.length - offset, StandardCharsets.UTF_8);
    }

    /** The number of the given format at offset; null when the value is too short. */
    public Integer getIntValue(int formatType, int offset) {
        int nLength = formatType & 0xF;
        if (mValue == null || offset + nLength > mValue.length)
            return null;
        long lValue = 0;
        for (int i = nLength - 1; i >= 0; i--)
            lValue = (lValue << 8) | (mValue[offset + i] & 0xFF);
        if ((formatType & 0xF0) == 0x20) {
            int nBits = nLength * 8;
            if ((lValue & (1L << (nBits - 1))) != 0)
                lValue -= 1L << nBits;
        }
        return (int) lValue;
    }
}
