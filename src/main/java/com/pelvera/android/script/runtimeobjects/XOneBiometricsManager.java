/*
 * Exposes biometric authentication to Rhino scripts through a callable object. A script first
 * calls setCallback with an object holding onSuccess and onFailure functions and optional prompt
 * texts. It then calls listen or launch. On first use, these check for a secure lock screen and
 * usable biometrics, then load or create an EC signing key pair in the Android Keystore under an
 * alias derived from the application name. The BiometricPrompt is shown on the last edit view from
 * the UI thread, with results delivered on a one-thread executor. The public
 * invokeOnSuccessCallback, invokeOnFailureCallback and handleError methods report outcomes back to
 * the script, running callbacks with the global "self" captured at setCallback time.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.callbacks.XOneBiometricsManagerAuthenticationCallback;
import com.pelvera.android.script.runnables.AuthenticateRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

/**
 * Acts both as a Rhino function, whose call() builds a fresh manager, and as an IRuntimeObject
 * dispatched by name through Invoke.
 */
@ScriptAllowed
public class XOneBiometricsManager extends BaseFunction implements IRuntimeObject
{
    /**
     * Every ScriptAllowed method on this class, gathered once per class load and installed as a JS
     * property on each instance by addJavascriptFunctions.
     */
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneBiometricsManager.class, ScriptAllowed.class);
    /**
     * Type info keyed by lowercase name, so lookups in GetTypeInfo must lowercase first.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    private static final String TAG = "BiometricsManager";

    private final IXoneApp appData;
    private final Context appContext;
    /**
     * Keystore alias, shared by every manager of the same application, so a key pair created once
     * is reused by later instances.
     */
    private final String sKeyName;

    /**
     * The global "self" captured in setCallback and restored around each script callback.
     */
    private IXoneObject selfObject;
    private Function jsOnSuccess;
    private Function jsOnFailure;
    /**
     * The public key is null until init() succeeds.
     */
    private PublicKey publicKey;
    private PrivateKey privateKey;

    /**
     * The four prompt texts are filled only by setCallback; until then they stay null when listen
     * builds the prompt.
     */
    private String sTitle;
    private String sDescription;
    private String sSubtitle;
    private String sNegativeButtonText;

    /**
     * Created lazily by getExecutor and reused by every prompt this instance builds.
     */
    private ExecutorService executorInstance;

    /**
     * Set only at the end of a successful init(), so a failed check or key step is retried on the
     * next listen or launch.
     */
    private boolean bInitialized;

    public XOneBiometricsManager(Context c, IXoneApp appData)
    {
        this.appContext = c.getApplicationContext();
        this.appData = appData;
        // For example, an application named "Sales" uses the alias "Sales_biometric_key".
        this.sKeyName = appData.getApplicationName() + "_biometric_key";

        // Must run after the fields above are set, because each installed function calls back into
        // this instance.
        addJavascriptFunctions();
    }

    @Override
    public XOneBiometricsManager call(
            org.mozilla.javascript.Context cx,
            Scriptable scope,
            Scriptable thisObj,
            Object[] args)
    {
        // A script-side call builds a new, unconfigured manager with the same context and app
        // data; the receiver's callbacks and keys are not carried over.
        return new XOneBiometricsManager(getContext(), appData);
    }


    @Override
    public Object Invoke(String name, int lib, Object[] args)
            throws IOException, CertificateException, NoSuchAlgorithmException,
            UnrecoverableKeyException, InvalidKeyException,
            InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchProviderException {
        // Lowercasing with Locale.US makes the dispatch case-insensitive, so "SetCallback",
        // "setcallback" and "SETCALLBACK" all match.
        String sFunctionName = name.toLowerCase(Locale.US);

        if (sFunctionName.equals("setcallback".toLowerCase(Locale.US))) {
            return setCallback(args);
        }

        if (sFunctionName.equals("listen".toLowerCase(Locale.US))) {
            return listen(args);
        }

        // Only setCallback and listen are reachable through this name dispatch; the other
        // ScriptAllowed methods are reached through the JS properties installed at construction.
        throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args)
    {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        // Returns null both for unknown names and for methods that have no entry in
        // lstTypeInfoList.
        String sFunctionName = name.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sFunctionName))
        {
            return lstTypeInfoList.get(sFunctionName);
        }
        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    /**
     * Expects exactly one argument: a JS object whose onSuccess and onFailure are functions. A
     * non-object argument fails the NativeObject cast with a ClassCastException. Both callbacks
     * are required, while each prompt text falls back to its default. Returns this so that calls
     * can be chained, for example setCallback({...}).listen().
     */
    @ScriptAllowed
    public XOneBiometricsManager setCallback(Object... args)
    {
        String sFunctionName = "SetCallback";
        Utils.CheckNullParameters(sFunctionName, args);
        Utils.CheckIncorrectParamCount(sFunctionName, args, 1);

        NativeObject o = (NativeObject) args[0];

        this.jsOnSuccess = RhinoUtils.SafeGetFunction(o, "onSuccess");
        this.jsOnFailure = RhinoUtils.SafeGetFunction(o, "onFailure");

        // The callback fields are assigned before they are checked, so a rejected call still
        // replaces any previously stored callbacks.
        if (this.jsOnSuccess == null)
        {
            throw new IllegalArgumentException(sFunctionName + "(): onSuccess callback not set");
        }
        if (this.jsOnFailure == null)
        {
            throw new IllegalArgumentException(sFunctionName + "(): onFailure callback not set");
        }

        sTitle = RhinoUtils.SafeGetString(o, "title", getDefaultTitle());
        sDescription = RhinoUtils.SafeGetString(o, "description", getDefaultDescription());
        sSubtitle = RhinoUtils.SafeGetString(o, "subtitle", getDefaultSubtitle());
        sNegativeButtonText = RhinoUtils.SafeGetString(o, "negativeButtonText", getDefaultNegativeButtonText());

        // Freezes the current "self" so the callbacks later see the object that was active when
        // they were registered, not whatever is global when authentication finishes.
        selfObject = getSelfObject();

        return this;
    }

    @ScriptAllowed
    public XOneBiometricsManager listen(Object... args)
            throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException,
            KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException,
            IOException
    {
        String sFunctionName = "Listen";
        IXoneActivity activity = getActivity();
        // The current activity must be a FragmentActivity because BiometricPrompt attaches to one;
        // any other activity, or none, is rejected here.
        if (!(activity instanceof FragmentActivity))
        {
            throw new NullPointerException(sFunctionName + "(): No last edit view found");
        }
        // init() may throw if the lock screen is not secure, biometrics are unavailable or not
        // enrolled, or keystore access fails; the exception propagates to the script.
        if (!bInitialized) {
            init();
        }
        BiometricPrompt.PromptInfo.Builder pib = new BiometricPrompt.PromptInfo.Builder();
        pib.setTitle(sTitle);
        pib.setDescription(sDescription);
        pib.setSubtitle(sSubtitle);
        pib.setNegativeButtonText(sNegativeButtonText);

        // The authentication callback receives this manager and runs on the executor thread, not
        // the UI thread.
        final BiometricPrompt bp = new BiometricPrompt(
                (FragmentActivity) activity,
                getExecutor(),
                new XOneBiometricsManagerAuthenticationCallback(this));
        final BiometricPrompt.PromptInfo promptInfo = pib.build();

        // authenticate must be called on the main thread, so off-thread callers post it to the
        // activity through AuthenticateRunnable.
        if (Utils.isUiThread())
        {
            bp.authenticate(promptInfo);
        }
        else
        {
            activity.runOnUiThread(new AuthenticateRunnable(activity, bp, promptInfo));
        }

        return this;
    }

    /**
     * Follows the same steps as listen: activity check, lazy init, prompt build, and UI-thread
     * dispatch.
     */
    @ScriptAllowed
    public XOneBiometricsManager launch()
            throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException,
            KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException,
            IOException
    {
        String sFunctionName = "Launch";
        IXoneActivity activity = getActivity();
        if (!(activity instanceof FragmentActivity))
        {
            throw new NullPointerException(sFunctionName + "(): No last edit view found");
        }
        if (!bInitialized) {
            init();
        }

        BiometricPrompt.PromptInfo.Builder pib = new BiometricPrompt.PromptInfo.Builder();
        pib.setTitle(sTitle);
        pib.setDescription(sDescription);
        pib.setSubtitle(sSubtitle);
        pib.setNegativeButtonText(sNegativeButtonText);

        final BiometricPrompt bp = new BiometricPrompt(
                (FragmentActivity) activity,
                getExecutor(),
                new XOneBiometricsManagerAuthenticationCallback(this));
        final BiometricPrompt.PromptInfo promptInfo = pib.build();

        if (Utils.isUiThread())
        {
            bp.authenticate(promptInfo);
        }
        else
        {
            activity.runOnUiThread(new AuthenticateRunnable(activity, bp, promptInfo));
        }

        return this;
    }

    /**
     * Returns false instead of throwing. Below API 23 the result is always false. On API 29 and up
     * it requires BiometricManager to report success. Between those levels it requires detected
     * fingerprint hardware and enrolled fingerprints.
     */
    @ScriptAllowed
    public boolean isHardwareAvailable()
    {
        if (isUnsupportedAndroidVersion()) {
            return false;
        }
        return isBiometricsAvailable();
    }

    /**
     * Uses the same test as isHardwareAvailable, so on API 29 and up enrolment and hardware are
     * reported together as a single condition.
     */
    @ScriptAllowed
    public boolean hasEnrolledFingerprints()
    {
        if (isUnsupportedAndroidVersion()) {
            return false;
        }
        return isBiometricsAvailable();
    }

    @ScriptAllowed
    @Deprecated
    public XOneBiometricsManager launchFingerprintSettings()
    {
        return launchSecuritySettings();
    }

    @ScriptAllowed
    public XOneBiometricsManager launchSecuritySettings()
    {
        final Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        // Starts the settings screen from the last edit view rather than from the application
        // context.
        getApp().getLastEditView().startActivity(intent);

        return this;
    }

    private static boolean isUnsupportedAndroidVersion() {
        // API 23 (M) is the lowest level accepted by every biometric path in this class.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lst = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetCallback", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Registers a single parameter named "callback" with type code 8.
        ti.AddParam("callback", 8, false);
        lst.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("Listen", RuntimeTypeInfoType.RTTI_FUNCTION);
        lst.put(ti.getName().toLowerCase(Locale.US), ti);

        return lst;
    }

    private void addJavascriptFunctions() {
        if (XOneBiometricsManager.lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (final Method method : lstScriptAllowedMethods) {
            // Each wrapper ignores the Rhino context and this-object and forwards only the
            // argument array to the reflected method.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context context, Scriptable scriptable, Scriptable scriptable1, Object[] objects) {
                    return RuntimeObjectTools.invokeJsMethod(XOneBiometricsManager.this, method, objects);
                }
            });
        }
    }

    private void init()
            throws KeyStoreException, UnrecoverableKeyException, CertificateException,
            NoSuchAlgorithmException, IOException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        final KeyStore ks;
        // Uses the Android Keystore provider, so keys are created and kept by the platform.
        ks = KeyStore.getInstance("AndroidKeyStore");

        // The lock-screen check runs before the biometric check, so a device with neither reports
        // the lock-screen error first.
        requireSecureKeyguard();
        checkIfBiometricsAvailable();

        // A keystore must be loaded before use; AndroidKeyStore takes a null load parameter.
        ks.load(null);
        // A null certificate means no entry exists under the alias yet, which chooses key
        // generation instead of reuse.
        Certificate certificate = ks.getCertificate(getKeyName());
        if (certificate != null)
        {
            this.publicKey = certificate.getPublicKey();
            // Passing a null password is how Android Keystore entries are read.
            this.privateKey = (PrivateKey) ks.getKey(getKeyName(), null);
        }
        else
        {
            KeyPairGenerator keyPairGenerator;
            KeyPair keyPair;

            // Generates an EC key inside the Android Keystore so the private key material is held
            // by the keystore.
            keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

            // The key is limited to signing with SHA-256 on the P-256 curve (secp256r1).
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(getKeyName(), KeyProperties.PURPOSE_SIGN);
            builder.setDigests(KeyProperties.DIGEST_SHA256);
            builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
            keyPairGenerator.initialize(builder.build());

            keyPair = keyPairGenerator.generateKeyPair();
            this.publicKey = keyPair.getPublic();
            this.privateKey = keyPair.getPrivate();
        }

        bInitialized = true;
    }

    private void checkIfBiometricsAvailable() {

        // Throws instead of returning false so that listen and launch stop before any key work is
        // done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            throw new UnsupportedOperationException("Biometric authentication is not supported on this device");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Check the current device's capabilities
            BiometricManager manager = getSystemService(Context.BIOMETRIC_SERVICE);
            if (manager == null)
            {
                throw new IllegalStateException("Cannot obtain BiometricManager instance");
            }

            // Only BIOMETRIC_SUCCESS lets init continue; every other code, including unlisted
            // ones, becomes an IllegalStateException carrying the code.
            int canAuthenticate = manager.canAuthenticate();

            switch (canAuthenticate)
            {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    throw new IllegalStateException("Biometrics hardware is unavailable");
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    throw new IllegalStateException("No biometric method has been enrolled yet on this device");
                default:
                    throw new IllegalStateException("Unknown result: " + canAuthenticate);
            }
        } else
        {
            // On API 23 to 28 the fingerprint API is used, checking hardware first and then
            // enrolment.
            FingerprintManager manager = getSystemService(Context.FINGERPRINT_SERVICE);
            if (manager == null)
            {
                throw new IllegalStateException("Cannot obtain FingerprintManager instance");
            }
            if (!manager.isHardwareDetected()) {
                throw new IllegalStateException("Fingerprint hardware is unavailable");
            }
            if (!manager.hasEnrolledFingerprints()) {
                throw new IllegalStateException("No fingerprints have been enrolled yet on this device");
            }
        }
    }

    /**
     * A boolean mirror of checkIfBiometricsAvailable that returns false wherever that method would
     * throw.
     */
    private boolean isBiometricsAvailable() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Check the current device's capabilities
            final BiometricManager manager = getSystemService(Context.BIOMETRIC_SERVICE);
            if (manager == null)
            {
                return false;
            }
            return manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }

        final FingerprintManager manager = getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null)
        {
            return false;
        }
        if (!manager.isHardwareDetected()) {
            return false;
        }
        return manager.hasEnrolledFingerprints();
    }

    private void requireSecureKeyguard() {
        final KeyguardManager keyguardManager = getSystemService(Context.KEYGUARD_SERVICE);

        if (keyguardManager == null) {
            throw new IllegalStateException("Cannot obtain KeyguardManager instance");
        }

        // A secure keyguard means a PIN, pattern or password is set.
        if (!keyguardManager.isKeyguardSecure()) {
            throw new IllegalStateException("Secure lock screen hasn't set up. Go to 'Settings -> Security -> Biometrics' to set up a biometric authentication method");
        }
    }

    private String getKeyName()
    {
        return this.sKeyName;
    }

    private Context getContext()
    {
        return appContext;
    }

    private IXoneAndroidApp getApp()
    {
        // Assumes the application object implements IXoneAndroidApp; any other application class
        // fails this cast.
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    /**
     * An unchecked cast: the caller's target type must match the service name, otherwise a
     * ClassCastException surfaces at the assignment.
     */
    private <T> T getSystemService(String name)
    {
        return (T) getContext().getSystemService(name);
    }

    private String getString(int stringResourceId)
    {
        return getResources().getString(stringResourceId);
    }

    private Resources getResources()
    {
        return getContext().getResources();
    }

    private String getDefaultTitle()
    {
        String sTitle = getApp().getAppName();
        // TextUtils.isEmpty treats null and "" alike, so either yields the fallback title "XOne".
        return TextUtils.isEmpty(sTitle) ? "XOne" : sTitle;
    }

    private String getDefaultDescription()
    {
        return "";
    }

    private String getDefaultSubtitle()
    {
        return "";
    }

    private String getDefaultNegativeButtonText()
    {
        // Uses the platform's localized Cancel string.
        return getString(android.R.string.cancel);
    }

    private ExecutorService getExecutor() {
        if (executorInstance != null) {
            return executorInstance;
        }

        // Core size 0, at most one thread, and an unbounded queue: callbacks run one at a time in
        // order, and the idle thread ends immediately because the keep-alive is 0.
        executorInstance = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        return executorInstance;
    }

    /**
     * Routes an error to the current edit view. Null is ignored. With no view, the stack trace is
     * printed. An XoneFailWithMessageException is shown with its code under the title "Error", and
     * any other throwable goes to the view's generic handler.
     */
    public void handleError(Throwable throwable) {
        if (throwable == null)
        {
            return;
        }

        IXoneActivity lastEditView = (IXoneActivity) getApp().getLastEditView();
        if (lastEditView == null)
        {
            throwable.printStackTrace();
            return;
        }

        if (throwable instanceof XoneFailWithMessageException)
        {
            XoneFailWithMessageException xoneFailWithMessageException = (XoneFailWithMessageException) throwable;
            lastEditView.HandleErrors(xoneFailWithMessageException.getCode(), "Error", xoneFailWithMessageException.getMessage());
        } else {
            lastEditView.handleError(throwable);
        }
    }

    /**
     * The key getters return null until init() has run once on this instance.
     */
    public PublicKey getPublicKey()
    {
        return this.publicKey;
    }

    public PrivateKey getPrivateKey()
    {
        return this.privateKey;
    }

    private IXoneActivity getActivity()
    {
        return (IXoneActivity) getApp().getLastEditView();
    }

    private IXoneObject getSelfObject()
    {
        // A missing or non-IXoneObject "self" yields null, which invokeCallback then installs as
        // "self" during the callback.
        Object value = XOneJavascript.getGlobalScope().get("self");

        if (value instanceof IXoneObject) {
            return (IXoneObject) value;
        }
        return null;
    }

    public void invokeOnSuccessCallback()
    {
        if (jsOnSuccess == null)
        {
            return;
        }

        // Passes a single result object built from the context and the current key pair.
        invokeCallback(jsOnSuccess, new BiometricAuthenticationResult(appContext, getPublicKey(), getPrivateKey()));
    }

    public void invokeOnFailureCallback(int errorCode, CharSequence errString)
    {
        if (jsOnFailure == null)
        {
            return;
        }

        // The script's onFailure receives two arguments: the numeric error code and the message.
        invokeCallback(jsOnFailure, errorCode, errString);
    }

    private void invokeCallback(Function function, Object ... args) {
        if (function == null)
        {
            return;
        }

        ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        // Without a global scope there is no "self" to swap, so the function runs as is.
        if (globalScope == null) {
            XOneJavascript.run(function, args);
            return;
        }

        // The previous "self" is saved so the callback cannot leave the global scope pointing at
        // the captured object.
        Object oldSelf = ScriptableObject.getProperty(globalScope, "self");
        ScriptableObject.putProperty(globalScope, "self", selfObject);
        try
        {
            XOneJavascript.run(function, args);
        }
        finally
        {
            // Restoring in finally keeps the previous "self" even when the script callback throws.
            ScriptableObject.putProperty(globalScope, "self", oldSelf);
        }
    }
}
