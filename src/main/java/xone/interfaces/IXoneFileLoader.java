/*
 * Lets the runtime open an application's files: LoadFile returns a file's content as a stream, and
 * getIncludeFilePath resolves the path of a script include; each takes a flag saying whether
 * decryption is allowed.
 */
package xone.interfaces;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Loads the files of an application, encrypted or not.
 */
public interface IXoneFileLoader {
    InputStream LoadFile(String sPath, boolean bAllowCrypto) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException;

    /**
     * XoneApplication.WrapLoadIncludeFile passes the app's encrypt flag and treats a non-null
     * result as the include being found.
     */
    String getIncludeFilePath(String sPath, boolean bAllowCrypto) throws FileNotFoundException;
}
