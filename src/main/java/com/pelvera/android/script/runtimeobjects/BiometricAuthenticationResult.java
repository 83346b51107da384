/*
 * Exposes an elliptic-curve key pair to Rhino JavaScript as a callable object. Its script methods
 * can export the public key as Base64, hand out the private key wrapped, sign Base64 data or files
 * with SHA256withECDSA, and check such signatures against an EC public key passed in. The
 * annotated methods are gathered by reflection once per class load. Each instance then registers
 * one JavaScript property per method, and that property forwards its arguments through
 * RuntimeObjectTools.invokeJsMethod. File arguments are resolved against the application's name
 * and execution path, so the application context must implement IXoneAndroidApp.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvera.android.javascript.objects.ScriptObjectWrapper;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.StringUtils;

@ScriptAllowed
public class BiometricAuthenticationResult extends BaseFunction {

    /**
     * Built once when the class loads and shared by all instances; addJavascriptFunctions turns
     * each entry into a property of the same name.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods;

    static {
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(BiometricAuthenticationResult.class, ScriptAllowed.class);
    }

    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private final Context appContext;

    /**
     * Rhino calls this when script invokes the object as a function; it returns a new wrapper over
     * the same two keys and context rather than this instance.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new BiometricAuthenticationResult(this.appContext, publicKey, privateKey);
    }

    public BiometricAuthenticationResult(Context context, PublicKey publicKey, PrivateKey privateKey) {
        super();

        // Only the application context is kept; getApp casts it to IXoneAndroidApp, so the
        // file-based methods throw ClassCastException if the application does not implement that
        // interface.
        this.appContext = context.getApplicationContext();
        this.publicKey = publicKey;
        this.privateKey = privateKey;

        addJavascriptFunctions();
    }

    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) this.appContext;
    }

    /**
     * With an empty list no properties are added; otherwise each property is an anonymous function
     * capturing its Method, so script "obj.verify(a, b, c)" reaches verify on this outer instance.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {

                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(BiometricAuthenticationResult.this, method, args);
                }
            });
        }
    }

    @ScriptAllowed
    public String getPublicKeyFormat() {
        return publicKey.getFormat();
    }

    @ScriptAllowed
    public String getPublicKeyAlgorithm() {
        return publicKey.getAlgorithm();
    }

    @ScriptAllowed
    public String getPublicKey() {
        // NO_WRAP gives one line without newlines, and verify decodes with the same flag, so this
        // string can be passed straight back as verify's first argument.
        return new String (
                Base64.encode(
                    publicKey.getEncoded(),
                    Base64.NO_WRAP
                )
        );
    }

    @ScriptAllowed
    public ScriptObjectWrapper getPrivateKey() {
        // The key is returned as an opaque wrapper rather than as encoded bytes.
        return new ScriptObjectWrapper<PrivateKey>(privateKey);
    }

    /**
     * Arguments are the Base64 encoded public key in X.509 form, the Base64 signature, and the
     * Base64 original data, in that order; a mismatch throws SignatureException, so a normal
     * return is always true.
     */
    @ScriptAllowed
    public boolean verify(Object... args) throws Exception {
        final String METHOD_NAME = "Verify";

        Utils.CheckNullParameters(METHOD_NAME, args);
        Utils.CheckIncorrectParamCount(METHOD_NAME, args, 3);

        final String publicKeyString = StringUtils.SafeToString(args[0]);
        final String signedDataString = StringUtils.SafeToString(args[1]);
        final String unsignedDataString = StringUtils.SafeToString(args[2]);

        if (TextUtils.isEmpty(publicKeyString)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty public key parameter");
        }

        if (TextUtils.isEmpty(signedDataString)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty signed data parameter");
        }

        if (TextUtils.isEmpty(unsignedDataString)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty unsigned data parameter");
        }

        // Malformed Base64 makes decode throw IllegalArgumentException before any key is built.
        final byte[] publicKeyBytes = Base64.decode(publicKeyString, Base64.NO_WRAP);
        final byte[] signedDataBytes = Base64.decode(signedDataString, Base64.NO_WRAP);
        final byte[] unsignedDataBytes = Base64.decode(unsignedDataString, Base64.NO_WRAP);

        // This local shadows the field: the check uses the key supplied by the caller, not the
        // instance's key, and a non-EC key makes generatePublic throw InvalidKeySpecException.
        final PublicKey publicKey = KeyFactory
                .getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(publicKeyBytes));

        // initVerify, then update with the data, then verify with the signature bytes is the
        // required order. Example: sig = signWithPrivateKey(d) followed by verify(getPublicKey(),
        // sig, d) returns true.
        final Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(unsignedDataBytes);
        if (!verifier.verify(signedDataBytes)) {
            throw new SignatureException(METHOD_NAME + "(): Signature verification failed");
        }

        return true;
    }

    /**
     * Same contract as verify, except that the second and third arguments are paths; the signature
     * file holds raw signature bytes, as written by signFileWithPrivateKey, not Base64.
     */
    @ScriptAllowed
    public boolean verifyFile(Object... args) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, InvalidKeyException{
        final String METHOD_NAME = "VerifyFile";

        Utils.CheckNullParameters(METHOD_NAME, args);
        Utils.CheckIncorrectParamCount(METHOD_NAME, args, 3);

        final String publicKeyString = StringUtils.SafeToString(args[0]);
        final String signedDataPathString = StringUtils.SafeToString(args[1]);
        final String unsignedDataPathString = StringUtils.SafeToString(args[2]);

        if (TextUtils.isEmpty(publicKeyString)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty public key parameter");
        }

        if (TextUtils.isEmpty(signedDataPathString)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty signed file path parameter");
        }

        if (TextUtils.isEmpty(unsignedDataPathString)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty unsigned file path parameter");
        }

        final IXoneAndroidApp app = getApp();
        // Both paths are resolved the same way, relative to the application's name and execution
        // path.
        final File signedData = Utils.getFile(
                app.getAppName(),
                app.getExecutionPath(),
                signedDataPathString,
                false,
                1
        );

        // The signature file is checked before the data file, so when both are missing the error
        // names the signature file.
        if (!signedData.exists()) {
            throw new FileNotFoundException("Error, file " + signedData.getAbsolutePath() + " not found");
        }

        if (!signedData.isFile()) {
            throw new IOException("Error, path " + signedData.getAbsolutePath() + " is not a file");
        }

        final File unsignedData = Utils.getFile(
                app.getAppName(),
                app.getExecutionPath(),
                unsignedDataPathString,
                false,
                1
        );

        if (!unsignedData.exists()) {
            throw new FileNotFoundException("Error, file " + unsignedData.getAbsolutePath() + " not found");
        }

        if (!unsignedData.isFile()) {
            throw new IOException("Error, path " + unsignedData.getAbsolutePath() + " is not a file");
        }

        final byte[] publicKeyBytes = Base64.decode(publicKeyString, Base64.NO_WRAP);
        final byte[] signedDataBytes = Utils.readFileToByteArray(signedData);
        final byte[] unsignedDataBytes = Utils.readFileToByteArray(unsignedData);

        // Again shadows the field; only the key passed as the first argument is used.
        final PublicKey publicKey = KeyFactory
                .getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(publicKeyBytes));

        final Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(unsignedDataBytes);
        if (!verifier.verify(signedDataBytes)) {
            throw new SignatureException(METHOD_NAME + "(): File signature verification failed");
        }

        return true;
    }

    /**
     * The single argument is Base64 data; its decoded bytes are signed with the instance's private
     * key and the signature is returned as one-line Base64. ECDSA signatures are randomized, so
     * signing the same data twice normally yields different strings, and both will verify.
     */
    @ScriptAllowed
    public String signWithPrivateKey(Object... args) throws Exception{
        final String METHOD_NAME = "SignWithPrivateKey";

        Utils.CheckNullParameters(METHOD_NAME, args);
        Utils.CheckIncorrectParamCount(METHOD_NAME, args, 1);

        final String dataString = StringUtils.SafeToString(args[0]);
        if (TextUtils.isEmpty(dataString)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty data parameter");
        }

        final byte[] dataBytes = Base64.decode(dataString, Base64.NO_WRAP);

        final Signature signature = Signature.getInstance("SHA256withECDSA");
        // A private key that does not suit SHA256withECDSA makes initSign throw
        // InvalidKeyException.
        signature.initSign(privateKey);
        signature.update(dataBytes);
        final byte[] signatureBytes = signature.sign();

        return new String(
                Base64.encode(
                        signatureBytes,
                        Base64.NO_WRAP
                )
        );
    }

    /**
     * Arguments are the input path and the output path; the raw signature bytes, not Base64, are
     * written to the output file, and an empty string is returned on success.
     */
    @ScriptAllowed
    public String signFileWithPrivateKey(Object... args) throws Exception {
        final String METHOD_NAME = "SignFileWithPrivateKey";
        Utils.CheckNullParameters(METHOD_NAME, args);
        Utils.CheckIncorrectParamCount(METHOD_NAME, args, 2);

        final String unsignedDataPathString = StringUtils.SafeToString(args[0]);
        final String signedDataPathString = StringUtils.SafeToString(args[1]);

        if (TextUtils.isEmpty(unsignedDataPathString)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty file path parameter");
        }

        final IXoneAndroidApp app = getApp();
        final File unsignedData = Utils.getFile(
                app.getAppName(),
                app.getExecutionPath(),
                unsignedDataPathString,
                false,
                1
        );

        if (!unsignedData.exists()) {
            throw new FileNotFoundException("Error, file " + unsignedData.getAbsolutePath() + " not found");
        }

        if (!unsignedData.isFile()) {
            throw new IOException("Error, path " + unsignedData.getAbsolutePath() + " is not a file");
        }

        // The output file is not required to exist; FileOutputStream with append false creates it
        // or truncates it.
        final File signedData = Utils.getFile(
                app.getAppName(),
                app.getExecutionPath(),
                signedDataPathString,
                false,
                1
        );

        final byte[] dataBytes = Utils.readFileToByteArray(unsignedData);

        final Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);
        signature.update(dataBytes);
        final byte[] signatureBytes = signature.sign();

        // The finally block closes the stream even when write throws, and that exception still
        // propagates to the script.
        final FileOutputStream outputStream = new FileOutputStream(signedData, false);
        try {
            outputStream.write(signatureBytes);
        } finally {
            Utils.closeSafely(outputStream);
        }

        // The value carries no information; success is signalled only by the absence of an
        // exception.
        return "";
    }
}
