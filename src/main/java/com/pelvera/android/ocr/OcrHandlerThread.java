package com.pelvera.android.ocr;

import com.pelvera.android.threading.HandlerThreadCompat;

/**
 * The thread on which XOneOCR receives the scan results.
 */
public class OcrHandlerThread extends HandlerThreadCompat {

    public OcrHandlerThread() {
        super("OcrHandlerThread");
    }
}
