/*
 * Stand-in for the BLE library the app bundles (a repackaged fork of Nordic Semiconductor's
 * Android-BLE-Library 2.x, not served by any registry under this package). This host has no
 * Bluetooth LE stack: every request fails as with Bluetooth switched off.
 */
package com.pelvera.android.blelibrary.core.data;

public class MutableData extends Data {
    public MutableData() {
        super();
    }

    public boolean setValue(byte[] value) {
        mValue = value;
        return true;
    }

    /** Writes the number in the given format (little-endian) at offset, growing the value. */
    public boolean setValue(int value, int formatType, int offset) {
        int nLength = formatType & 0xF;
        if (mValue == null || mValue.length < offset + nLength) {
            byte[] grown = new byte[offset + nLength];
            if (mValue != null)
                System.arraycopy(mValue, 0, grown, 0, mValue.length);
            mValue = grown;
        }
        for (int i = 0; i < nLength; i++)
            mValue[offset + i] = (byte) ((value >> (8 * i)) & 0xFF);
        return true;
    }
}
