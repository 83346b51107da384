/*
 * Stand-in for tess-two's ResultIterator (see TessBaseAPI): walks Tesseract's results through the served
 * JavaCPP presets, with the members the program calls.
 */
package com.googlecode.tesseract.android;

import android.graphics.Rect;

public class ResultIterator {
    private final org.bytedeco.tesseract.ResultIterator iterator;

    ResultIterator(org.bytedeco.tesseract.ResultIterator iterator) {
        this.iterator = iterator;
    }

    public void begin() {
        iterator.Begin();
    }

    /** @return the text at this level, null where there is none */
    public String getUTF8Text(int level) {
        return TessBaseAPI.text(iterator.GetUTF8Text(level));
    }

    public boolean isAtBeginningOf(int level) {
        return iterator.IsAtBeginningOf(level);
    }

    public Rect getBoundingRect(int level) {
        int[] left = new int[1], top = new int[1], right = new int[1], bottom = new int[1];
        iterator.BoundingBox(level, left, top, right, bottom);
        return new Rect(left[0], top[0], right[0], bottom[0]);
    }

    public boolean next(int level) {
        return iterator.Next(level);
    }

    public void delete() {
        iterator.close();
    }
}
