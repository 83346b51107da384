package com.pelvera.android.securelib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader of the encrypted app files (".sec"). Those files are kept from a reader by a key that
 * this code does not hold, so no decoder is written: reading one fails with an IOException that
 * names the file.
 */
public class CryptoFiles {

    private CryptoFiles() {
    }

    public static InputStream getDecryptedInputStream(File file, byte[] masterPass) throws IOException {
        throw new IOException("Cannot read encrypted file " + file.getAbsolutePath()
                + ": encrypted app files are not supported by this build");
    }
}
