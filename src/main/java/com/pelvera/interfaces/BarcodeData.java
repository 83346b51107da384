package com.pelvera.interfaces;

/**
 * One scanned barcode: its text and the name of its format.
 */
public class BarcodeData {
    private final String sData;
    private final String sFormat;

    public BarcodeData(String sData, String sFormat) {
        this.sData = sData;
        this.sFormat = sFormat;
    }

    public String getData() {
        return sData;
    }

    public String getFormat() {
        return sFormat;
    }
}
