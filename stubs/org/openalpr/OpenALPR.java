/*
 * Stand-in for the OpenALPR Android licence-plate engine (native, not served by any registry). It
 * reads no plate model: it hands the image to the served Tesseract engine (tess-two), limited to
 * upper-case letters and digits, and answers in OpenALPR's JSON form,
 * {"results":[{"plate":"...","confidence":...}]}, with an empty results array when no text is read.
 * Tesseract's data is looked for in <dataDir>/tessdata (English, "eng").
 */
package org.openalpr;

import android.content.Context;

import com.googlecode.tesseract.android.TessBaseAPI;

import org.json.JSONObject;

import java.io.File;

public class OpenALPR {
    private static final String PLATE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final String dataDir;

    private OpenALPR(String dataDir) {
        this.dataDir = dataDir;
    }

    public static class Factory {
        /** The country's configuration is not read by this stand-in. */
        public static OpenALPR create(Context context, String dataDir, String country) {
            return new OpenALPR(dataDir);
        }
    }

    /** @return JSON with the text read from the image as the only plate, or with no results */
    public String recognize(File image) {
        TessBaseAPI tesseract = new TessBaseAPI();
        if (!tesseract.init(dataDir, "eng")) {
            throw new IllegalStateException("No Tesseract data in " + dataDir);
        }
        try {
            tesseract.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, PLATE_CHARACTERS);
            tesseract.setImage(image);
            String plate = tesseract.getUTF8Text();
            plate = plate == null ? "" : plate.replaceAll("\\s", "");
            if (plate.isEmpty()) {
                return "{\"results\":[]}";
            }
            return "{\"results\":[{\"plate\":" + JSONObject.quote(plate) + ",\"confidence\":" + tesseract.meanConfidence() + "}]}";
        } finally {
            tesseract.end();
        }
    }
}
