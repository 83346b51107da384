/*
 * Gives scripts fingerprint authentication in two steps. setCallback stores the onSuccess,
 * onFailure and optional onHelp functions together with the script's current self. listen checks
 * the hardware, loads or creates the signing key pair once, cancels any pending request and starts
 * FingerprintManager.authenticate with an XOneFingerprintManagerAuthenticationCallback bound to
 * this object. That callback reaches back through the public invoke, getter and handleError
 * methods, so the functions, the keys and the cancellation signal are state shared between the
 * script's calls and the authentication callback. Each callback runs with the global self swapped
 * to the stored object.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.callbacks.XOneFingerprintManagerAuthenticationCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script object "fingerprintManager": fingerprint authentication through FingerprintManager.
 * setCallback({onSuccess, onFailure[, onHelp]}) and listen(): onSuccess gets a result built on the
 * app's EC key pair in the Android keystore (the alias that XOneBiometricsManager uses), onFailure
 * gets the error code and text, or nothing for a finger that does not match.
 */
@SuppressWarnings("deprecation")
public class XOneFingerprintManager extends BaseRuntimeObject
{
	private final IXoneApp appData;

	/**
	 * The callback fields are set by setCallback; while they are null, invokeCallback skips the
	 * call, so a listen before setCallback reports nothing.
	 */
	private Function jsOnSuccess;
	private Function jsOnFailure;
	private Function jsOnHelp;
	/**
	 * The script's self as it was when setCallback ran; it stands in for the global self during
	 * each callback.
	 */
	private IXoneObject selfObject;
	/**
	 * Non-null only from listen until cancel, so at most one authentication this object started is
	 * live.
	 */
	private CancellationSignal cancellationSignal;
	/**
	 * Both keys are null until the first listen calls loadKeys.
	 */
	private PublicKey publicKey;
	private PrivateKey privateKey;

	public XOneFingerprintManager(Context context, IXoneApp appData)
	{
		super(context, "FingerprintManager");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new XOneFingerprintManager(context, appData);
	}

	private FingerprintManager getFingerprintManager()
	{
		// getSystemService can answer null, for example on a device without the service; it is
		// turned into an exception so no caller gets a null manager.
		FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
		if (manager == null)
			throw new IllegalStateException("Cannot obtain FingerprintManager instance");
		return manager;
	}

	@ScriptAllowed
	public boolean isHardwareAvailable()
	{
		return getFingerprintManager().isHardwareDetected();
	}

	@ScriptAllowed
	public boolean hasEnrolledFingerprints()
	{
		return getFingerprintManager().hasEnrolledFingerprints();
	}

	@ScriptAllowed
	public XOneFingerprintManager setCallback(Object... args)
	{
		Utils.CheckNullParameters("SetCallback", args);
		Utils.CheckIncorrectParamCount("SetCallback", args, 1);
		// The argument must be a script object; anything else fails with ClassCastException.
		NativeObject o = (NativeObject) args[0];
		jsOnSuccess = RhinoUtils.SafeGetFunction(o, "onSuccess");
		jsOnFailure = RhinoUtils.SafeGetFunction(o, "onFailure");
		jsOnHelp = RhinoUtils.SafeGetFunction(o, "onHelp");
		if (jsOnSuccess == null)
			throw new IllegalArgumentException("SetCallback(): onSuccess callback not set");
		if (jsOnFailure == null)
			throw new IllegalArgumentException("SetCallback(): onFailure callback not set");
		// Uses the same lookup as the Wi-Fi scan; the result is null when the global self is not
		// an IXoneObject.
		selfObject = XOneWifiManager.getSelfObject();
		return this;
	}

	/**
	 * Waits for a finger; the callbacks of setCallback tell the result.
	 */
	@ScriptAllowed
	public XOneFingerprintManager listen() throws Exception
	{
		FingerprintManager manager = getFingerprintManager();
		if (!manager.isHardwareDetected())
			throw new IllegalStateException("Fingerprint hardware is unavailable");
		if (!manager.hasEnrolledFingerprints())
			throw new IllegalStateException("No fingerprints have been enrolled yet on this device");
		// loadKeys sets both keys together, so a non-null publicKey means the pair is already
		// loaded and the keystore is not read again.
		if (publicKey == null)
			loadKeys();
		// A second listen drops the earlier request first, so only the newest authentication keeps
		// a live signal.
		cancel();
		cancellationSignal = new CancellationSignal();
		// No CryptoObject is passed, so the sensor result is not tied to the key pair.
		manager.authenticate(null, cancellationSignal, 0, new XOneFingerprintManagerAuthenticationCallback(context, this), null);
		return this;
	}

	@ScriptAllowed
	public XOneFingerprintManager cancel()
	{
		// Safe to call before any listen: with no signal it only leaves the field null.
		if (cancellationSignal != null)
			cancellationSignal.cancel();
		cancellationSignal = null;
		return this;
	}

	/**
	 * The app's signing key pair (EC P-256, SHA-256) in the Android keystore, made the first time.
	 */
	private void loadKeys() throws Exception
	{
		// The alias depends only on the application name, so every instance shares one key pair.
		String sKeyName = appData.getApplicationName() + "_biometric_key";
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		// AndroidKeyStore must be loaded, with a null parameter, before it can be queried.
		ks.load(null);
		Certificate certificate = ks.getCertificate(sKeyName);
		// A certificate under the alias means the pair was made earlier; AndroidKeyStore keys have
		// no password, hence the null.
		if (certificate != null)
		{
			publicKey = certificate.getPublicKey();
			privateKey = (PrivateKey) ks.getKey(sKeyName, null);
			return;
		}
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
		KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(sKeyName, KeyProperties.PURPOSE_SIGN);
		builder.setDigests(KeyProperties.DIGEST_SHA256);
		builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
		keyPairGenerator.initialize(builder.build());
		// generateKeyPair also stores the pair in the keystore under sKeyName, so the next
		// loadKeys takes the certificate branch instead.
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		publicKey = keyPair.getPublic();
		privateKey = keyPair.getPrivate();
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public Function getScriptOnHelpCallback()
	{
		return jsOnHelp;
	}

	public void invokeOnSuccessCallback(BiometricAuthenticationResult result)
	{
		invokeCallback(jsOnSuccess, result);
	}

	public void invokeOnFailureCallback(int nErrorCode, CharSequence sError)
	{
		// The text is turned into a plain String for the script; a null message stays null.
		invokeCallback(jsOnFailure, nErrorCode, sError == null ? null : sError.toString());
	}

	/**
	 * A finger that does not match: no code, no text.
	 */
	public void invokeOnFailureCallback()
	{
		invokeCallback(jsOnFailure);
	}

	public void invokeOnHelpCallback(int nHelpCode, CharSequence sHelp)
	{
		invokeCallback(jsOnHelp, nHelpCode, sHelp == null ? null : sHelp.toString());
	}

	/**
	 * The callback runs with global "self" set to the object of setCallback, restored afterwards.
	 */
	private void invokeCallback(Function function, Object... args)
	{
		// A missing function, such as onHelp left out, is skipped silently.
		if (function == null)
			return;
		ScriptableObject scope = XOneJavascript.getGlobalScope();
		// Without a global scope there is no self to swap, so the function runs as it is.
		if (scope == null)
		{
			XOneJavascript.run(function, args);
			return;
		}
		// The old self is saved, and the finally puts it back even when the script throws, so the
		// stored object does not leak into whatever script runs next.
		Object oldSelf = ScriptableObject.getProperty(scope, "self");
		ScriptableObject.putProperty(scope, "self", selfObject);
		try
		{
			XOneJavascript.run(function, args);
		}
		finally
		{
			ScriptableObject.putProperty(scope, "self", oldSelf);
		}
	}

	/**
	 * Shown through the last edit view; with none only the stack trace is printed.
	 */
	public void handleError(Throwable throwable)
	{
		// Both casts are required: the context must be an IXoneAndroidApp and its last edit view
		// an IXoneActivity.
		IXoneActivity lastEditView = (IXoneActivity) ((IXoneAndroidApp) context).getLastEditView();
		if (lastEditView == null)
		{
			throwable.printStackTrace();
			return;
		}
		// This exception carries its own code and message, which go to HandleErrors along with the
		// text "Error"; any other throwable goes to handleError whole.
		if (throwable instanceof XoneFailWithMessageException)
		{
			XoneFailWithMessageException failure = (XoneFailWithMessageException) throwable;
			lastEditView.HandleErrors(failure.getCode(), "Error", failure.getMessage());
		}
		else
			lastEditView.handleError(throwable);
	}
}
