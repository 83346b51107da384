package xone.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 text without line breaks (android.util.Base64, NO_WRAP).
 */
public class Base64 {

    public static String encodeBytes(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * The whole content of the file, encoded.
     */
    public static String encodeFromFile(String sFilePath) throws IOException {
        File file = new File(sFilePath);
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int nOffset = 0;
            int nRead;
            while (nOffset < data.length && (nRead = in.read(data, nOffset, data.length - nOffset)) > 0)
                nOffset += nRead;
            if (nOffset < data.length)
                throw new IOException("Cannot read whole file " + sFilePath);
        } finally {
            in.close();
        }
        return encodeBytes(data);
    }

    /**
     * Line breaks and blanks in the text are ignored; text that is not Base64 throws IOException.
     */
    public static byte[] decode(String sData) throws IOException {
        try {
            return android.util.Base64.decode(sData, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data", e);
        }
    }
}
