/*
 * Stand-in for tess-two's TessBaseAPI (com.rmtheis:tess-two, whose native library is built for Android devices
 * only): hands each call on to Tesseract through the served JavaCPP presets (org.bytedeco:tesseract and
 * leptonica), with the members the program calls. As in tess-two, init takes the folder that holds tessdata.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.leptonica.PIX;
import org.bytedeco.leptonica.global.leptonica;
import org.bytedeco.tesseract.global.tesseract;

import java.io.File;

public class TessBaseAPI {
    public static final String VAR_CHAR_WHITELIST = "tessedit_char_whitelist";

    /** The levels of the page's layout that an iterator walks. */
    public static final class PageIteratorLevel {
        public static final int RIL_BLOCK = tesseract.RIL_BLOCK;
        public static final int RIL_TEXTLINE = tesseract.RIL_TEXTLINE;
        public static final int RIL_WORD = tesseract.RIL_WORD;
    }

    private final org.bytedeco.tesseract.TessBaseAPI api = new org.bytedeco.tesseract.TessBaseAPI();
    private PIX image;

    /** @param datapath the folder holding tessdata/LANGUAGE.traineddata */
    public boolean init(String datapath, String language) {
        return api.Init(new File(datapath, "tessdata").getPath(), language) == 0;
    }

    public boolean setVariable(String var, String value) {
        // tess-two's engine kept the spaces between words whatever the whitelist; Tesseract 5 drops them
        // unless the whitelist holds a space
        if (VAR_CHAR_WHITELIST.equals(var) && value != null && value.indexOf(' ') < 0)
            value += " ";
        return api.SetVariable(var, value);
    }

    public void setImage(File file) {
        PIX pix = leptonica.pixRead(file.getPath());
        if (pix == null)
            throw new RuntimeException("Failed to read image file " + file);
        setPix(pix);
    }

    /** The bitmap's grey levels. */
    public void setImage(Bitmap bitmap) {
        int nWidth = bitmap.getWidth(), nHeight = bitmap.getHeight();
        int[] pixels = new int[nWidth * nHeight];
        bitmap.getPixels(pixels, 0, nWidth, 0, 0, nWidth, nHeight);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++)
            grey[i] = (byte) ((((pixels[i] >> 16) & 0xFF) + ((pixels[i] >> 8) & 0xFF) + (pixels[i] & 0xFF)) / 3);
        api.SetImage(grey, nWidth, nHeight, 1, nWidth);
    }

    private void setPix(PIX pix) {
        api.SetImage(pix);
        releaseImage();
        image = pix;
    }

    public String getUTF8Text() {
        return text(api.GetUTF8Text());
    }

    public int meanConfidence() {
        return api.MeanTextConf();
    }

    public ResultIterator getResultIterator() {
        org.bytedeco.tesseract.ResultIterator iterator = api.GetIterator();
        return iterator == null ? null : new ResultIterator(iterator);
    }

    public void end() {
        api.End();
        releaseImage();
        api.close();
    }

    private void releaseImage() {
        if (image != null)
            leptonica.pixDestroy(image);
        image = null;
    }

    static String text(BytePointer text) {
        if (text == null)
            return null;
        try {
            return text.getString(java.nio.charset.StandardCharsets.UTF_8);
        } finally {
            tesseract.TessDeleteText(text);
        }
    }
}
