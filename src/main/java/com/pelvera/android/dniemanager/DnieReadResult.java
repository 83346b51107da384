/*
 * Holds what one DNIe read produced and exposes it to JavaScript as a callable object. The
 * constructor stores the datagroups, wraps each key and certificate chain in ScriptObjectWrapper,
 * and picks a document number. It then puts a JS function on itself for each method marked
 * ScriptAllowed, and each function forwards to the Java method through RuntimeObjectTools. Profile
 * getters read DG1 or DG11 directly, image getters decode JPEG 2000 data into a PNG file at a path
 * the script supplies, and validateCertificates checks the signature chain against the device's CA
 * store.
 */
package com.pelvera.android.dniemanager;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.dniemanager.jpeg2000.J2kStreamDecoder;
import com.pelvera.android.javascript.objects.ScriptObjectWrapper;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.StringUtils;

@ScriptAllowed
public class DnieReadResult extends BaseFunction {
    /**
     * Found once by reflection when the class loads; the list is shared by all instances and
     * drives addJavascriptFunctions.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(DnieReadResult.class, ScriptAllowed.class);
    private final DG1_Dnie profileData1;
    private final DG2 userImage;
    private final DG7 signatureImage;
    private final DG11 profileData2;
    /**
     * Keys and chains are wrapped even when null, so their script getters never return a bare
     * null.
     */
    private final ScriptObjectWrapper<Key> authenticationKey;
    private final ScriptObjectWrapper<Certificate[]> authenticationCertificateChain;
    private final ScriptObjectWrapper<Key> signatureKey;
    private final ScriptObjectWrapper<Certificate[]> signatureCertificateChain;
	private final String sDocumentNumber;


	public DnieReadResult(DG1_Dnie profileData1, DG2 userImage, DG7 signatureImage, DG11 profileData2,
        Key authenticationKey, Certificate[] authenticationCertificateChain,
        Key signatureKey, Certificate[] signatureCertificateChain) {
        this.profileData1 = profileData1;
        this.userImage = userImage;
        this.signatureImage = signatureImage;
        this.profileData2 = profileData2;
		this.authenticationKey = new ScriptObjectWrapper<>(authenticationKey);
        this.authenticationCertificateChain = new ScriptObjectWrapper<>(authenticationCertificateChain);
        this.signatureKey = new ScriptObjectWrapper<>(signatureKey);
        this.signatureCertificateChain = new ScriptObjectWrapper<>(signatureCertificateChain);
		
		// DG11's personal number is preferred, with DG1's document number as the fallback; with
		// neither read the number is null.
		if(this.profileData2 != null) this.sDocumentNumber = this.profileData2.getPersonalNumber();
		else if(this.profileData1 != null) this.sDocumentNumber = this.profileData1.getDocNumber();
		else this.sDocumentNumber = null;
		
        addJavascriptFunctions();
    }

    /**
     * Each allowed method becomes a property named after the Java method, for example a script
     * call to getName reaches getName() through invokeJsMethod with the script arguments. The
     * function ignores thisObj and always targets this result.
     */
    private void addJavascriptFunctions() {
        if(lstScriptAllowedMethods.size() <= 0) return;
        for(final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(DnieReadResult.this, method, args);
                }
            });
        }
    }

    @ScriptAllowed
    public String getDniNumber() {
        return sDocumentNumber;
    }

    @ScriptAllowed
    public String getDocumentType() {
        // The DG1 getters assume DG1 was read, meaning readProfileData was set and the card listed
        // that datagroup.
        return profileData1.getDocType();
    }

    @ScriptAllowed
    public String getName() {
    	return profileData1.getName();
    }

    @ScriptAllowed
    public String getSurname() {
        return profileData1.getSurname();
    }

    @ScriptAllowed
    public String getDateOfBirth() {
        return profileData1.getDateOfBirth();
    }

    @ScriptAllowed
    public String getDateOfExpiry() {
        return profileData1.getDateOfExpiry();
    }
    
    @ScriptAllowed
    public String getNationality() {
    	return profileData1.getNationality();
    }

    @ScriptAllowed
    public String getIssuer() {
        return profileData1.getIssuer();
    }
    
    @ScriptAllowed
    public String getOptionalData() {
    	return profileData1.getOptData();
    }

    @ScriptAllowed
    public String getSex() {
        return profileData1.getSex();
    }
    
    @ScriptAllowed
    public String getBirthPlace() {
    	// Like the DG1 getters, the DG11 getters need DG11 to have been read.
    	return this.profileData2.getBirthPlace();
    }

    @ScriptAllowed
    public String getAddress() {
        // Only the first address entry, index 0, is returned.
        return this.profileData2.getAddress(0);
    }

    @ScriptAllowed
    public String getCustodyInfo() {
        return this.profileData2.getCustodyInfo();
    }

    @ScriptAllowed
    public String getIcaoName() {
        return this.profileData2.getIcaoName();
    }

    @ScriptAllowed
    public String getOtherInfo() {
        return this.profileData2.getOtherInfo();
    }
    
    @ScriptAllowed
    public String getProfession() {
    	return this.profileData2.getProfession();
    }

    @ScriptAllowed
    public String getPhone() {
        return this.profileData2.getPhone();
    }

    @ScriptAllowed
    public String getTitle() {
        return this.profileData2.getTitle();
    }

    @ScriptAllowed
    public String getSummary() {
        return this.profileData2.getSummary();
    }
    
    /**
     * Takes exactly one non-null script argument, the target file path. Returns null when no face
     * image was read or when decoding or writing fails. Otherwise the JPEG 2000 data is decoded,
     * written as a PNG, and the file's absolute path is returned; the quality of 100 is ignored by
     * the lossless PNG format.
     */
    @ScriptAllowed
    public String getUserImage(Object... params) throws IllegalArgumentException {
    	Utils.CheckNullParameters("SetUserImage", params);
    	Utils.CheckIncorrectParamCount("SetUserImage", params, 1);
		String sTargetImagePath = StringUtils.SafeToString(params[0], null);
		
		// Checked before the path so that a missing image returns null even when the path is
		// empty.
		if(this.userImage == null) return null;
		if(TextUtils.isEmpty(sTargetImagePath)) {
            throw new IllegalArgumentException("SetUserImage" + "(): Target image path not set");
		}
		final File fileTargetImagePath = new File(sTargetImagePath);
		
		final byte[] artifactImageBytes = userImage.getImageBytes();
		InputStream input = null;
		FileOutputStream output = null;
		try {
			input = new ByteArrayInputStream(artifactImageBytes);
			// Opening the stream creates or truncates the target file before decoding, so a failed
			// decode can leave an empty file behind.
			output = new FileOutputStream(fileTargetImagePath);
			final Bitmap biImage = J2kStreamDecoder.decode(input);
			biImage.compress(Bitmap.CompressFormat.PNG,100,output);
		}catch(Exception e) {
		    e.printStackTrace();
		    return null;
		}finally{
			// Both streams are closed whether decoding succeeded or not.
			Utils.closeSafely(input,	output);
		}
		return fileTargetImagePath.getAbsolutePath();
    }
    
    /**
     * Same contract as getUserImage, applied to the DG7 signature image.
     */
    @ScriptAllowed
    public String getSignatureImage(Object... params) throws IllegalArgumentException {
    	Utils.CheckNullParameters("GetSignatureImage", params);
    	Utils.CheckIncorrectParamCount("GetSignatureImage", params, 1);
		String sTargetImagePath = StringUtils.SafeToString(params[0], null);
		if(this.signatureImage == null) return null;
		if(TextUtils.isEmpty(sTargetImagePath)) throw new IllegalArgumentException("GetSignatureImage" + "(): Target image path not set");
		final File fileTargetImagePath = new File(sTargetImagePath);
		final byte[] artifactImageBytes = this.signatureImage.getImageBytes();
		InputStream input = null;
		FileOutputStream output = null;
		try {
			input = new ByteArrayInputStream(artifactImageBytes);
			output = new FileOutputStream(fileTargetImagePath);
			final Bitmap bmimage = J2kStreamDecoder.decode(input);
			bmimage.compress(Bitmap.CompressFormat.PNG,100, output);
		}catch(Exception e) {
		    e.printStackTrace();
		    return null;
		}finally{
			Utils.closeSafely(input,	output);
		}
		return fileTargetImagePath.getAbsolutePath();
    }
    
    @ScriptAllowed
    public ScriptObjectWrapper<Key> getAuthenticationKey() {
    	return this.authenticationKey;
    }
    
    @ScriptAllowed
    public ScriptObjectWrapper<Key> getSignatureKey() {
    	return this.signatureKey;
    }

    @ScriptAllowed
    public ScriptObjectWrapper<Certificate[]> getAuthenticationCertificateChain() {
    	return this.authenticationCertificateChain;
    }

    @ScriptAllowed
    public ScriptObjectWrapper<Certificate[]> getSignatureCertificateChain() {
    	return this.signatureCertificateChain;
    }
    
    /**
     * Builds a cert path from the signature chain only, which must have been read, and validates
     * it with PKIX against every X.509 certificate in the Android system CA store. Returns null on
     * success and signals failure with CertPathValidatorException. Below API 24 it throws instead.
     */
    @ScriptAllowed
    public Object validateCertificates() throws InvalidAlgorithmParameterException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, CertPathValidatorException {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            throw new UnsupportedOperationException("ValidateCertificates(): Method not implemented on Android versions below Nougat");

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        final CertPath certPath = certFactory.generateCertPath(Arrays.asList(this.signatureCertificateChain.getObject()));
       
        CertPathValidator cpv = CertPathValidator.getInstance("PKIX");

        // AndroidCAStore takes null load arguments and holds the device's trusted CA certificates.
        KeyStore ks = KeyStore.getInstance("AndroidCAStore");
        ks.load(null, null);

        // The validator's own revocation checker, added to the parameters below.
        PKIXRevocationChecker rc = (PKIXRevocationChecker) cpv.getRevocationChecker();

        // Trust the system CA certificates
        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Only certificate entries become trust anchors, each with no name constraints.
            if (ks.isCertificateEntry(alias)) {
                java.security.cert.Certificate cert = ks.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    trustAnchors.add(new TrustAnchor((X509Certificate) cert, null));
                }
            }
        }
        PKIXParameters params = new PKIXParameters(trustAnchors);
        // The revocation checker is added with its default options, since none are set on it
        // above.
        params.addCertPathChecker(rc);

        cpv.validate(certPath,params);
    	return null;
    }
}
