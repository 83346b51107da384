/*
 * Exposes the store SDK's in-app purchasing to both VBScript and JavaScript scripts. VBScript
 * reaches it through Invoke, which dispatches on the lowercased method name, and through
 * GetTypeInfo, which reads a static table of declared functions. JavaScript reaches every
 * @ScriptAllowed method through the properties set up by addJavascriptFunctions. Each store
 * request is fired through PurchasingService, and the calling thread then polls a response field
 * once per second for up to RESPONSE_TIMEOUT seconds. Those fields are filled by a single static
 * listener that is registered once and pointed at the most recently constructed instance, so the
 * asynchronous callback and the blocking wait meet in shared instance state.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.StringUtils;

@ScriptAllowed
public class AmazonAppStore extends BaseFunction implements IRuntimeObject
{
	/**
	 * Calling the object as a function from JavaScript builds a fresh instance on the same context
	 * and runtime, and that constructor points the shared listener at the new instance.
	 */
	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {

		return new AmazonAppStore(context, scriptRuntime);
	}

	public static final String AMAZON_APP_STORE_PACKAGE_NAME = "com.amazon.venezia";
	/**
	 * Number of one-second polls a wait method makes before giving up, so a request waits at most
	 * about 60 seconds.
	 */
	public static final int RESPONSE_TIMEOUT = 60;

	public static final String AMAZON_APP_STORE_DOWNLOAD_LINK = "https://amznadsi-a.akamaihd.net/public/AmazonApps-release.apk";

	private Context context;
	private IScriptRuntime scriptRuntime;
	/**
	 * Response slots written by the listener callbacks; the matching wait method consumes each one
	 * and clears it back to null. Null means no response has arrived yet.
	 */
	private ProductDataResponse productDataResponse;
	private PurchaseResponse purchaseResponse;
	private PurchaseUpdatesResponse purchaseUpdatesResponse;
	private UserDataResponse userDataResponse;

    /**
     * Built once when the class loads; keys are lowercased function names so GetTypeInfo lookups
     * ignore case.
     */
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(AmazonAppStore.class, ScriptAllowed.class);

	public AmazonAppStore(Context Context, IScriptRuntime scriptRuntime)
	{
		// Stores the application context instead of the given one; the package lookup and the
		// listener registration use it.
		this.context = Context.getApplicationContext();
		this.scriptRuntime = scriptRuntime;

		// Registration happens before any request method can run, because the wait loops depend on
		// the listener writing into this instance.
		registerPurchaseListener();
        addJavascriptFunctions();
	}

    @Override
    public String getName()
    {
        return AmazonAppStore.class.getSimpleName();
    }

    @Override
    public IRuntimeScope getScope()
    {
        // Null when the object was built without a runtime.
        return scriptRuntime == null ? null : scriptRuntime.getCurrentScope();
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {

        Hashtable<String, IRuntimeTypeInfo> result = new Hashtable<>();

        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("IsAmazonAppStoreInstalled", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("RequestAmazonAppStoreInstallation", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("IsSandboxMode", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetUserData", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("ValidateSKUs", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Declares the single SKU-list parameter that ValidateSKUs takes.
        typeInfo.AddParam("productskus", 7, false);
        result.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("Purchase", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("productsku", 1, false);
        result.put(typeInfo.getName().toLowerCase(), typeInfo);

        return result;
    }

    private void addJavascriptFunctions()
    {
        // Nothing to bind when reflection found no annotated methods.
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        // Each annotated method becomes a JavaScript property under its exact Java name, for
        // example isSandboxMode. Its function forwards the raw script arguments to
        // RuntimeObjectTools.invokeJsMethod on this instance.
        for (final Method method : lstScriptAllowedMethods)
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(AmazonAppStore.this, method, args);
                }
            });
    }

    @Override
	public Object Invoke(String methodName, int invocationFlags, Object[] arguments) throws Exception
	{
        // Lowercasing makes VBScript calls case-insensitive, so IsSandboxMode and ISSANDBOXMODE
        // both match the issandboxmode branch below.
        final String sMethodName = methodName.toLowerCase();

		if (sMethodName.compareTo("isamazonappstoreinstalled") == 0)
			return isAmazonAppStoreInstalled();

        if (sMethodName.compareTo("requestamazonappstoreinstallation") == 0)
            return requestAmazonAppStoreInstallation();

        if (sMethodName.compareTo("issandboxmode") == 0)
            return isSandboxMode();

        if (sMethodName.compareTo("getuserdata") == 0)
            return getUserData();

        if (sMethodName.compareTo("validateskus") == 0)
            return validateSkus(arguments);

        if (sMethodName.compareTo("purchase") == 0)
            return purchase(arguments);

		// Unknown names fail with an exception instead of returning null.
		throw new UnsupportedOperationException(getName() + ": Function/method/property " + methodName + " not implemented.");
	}

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name)
    {
        final String sMethodName = name.toLowerCase();

        // Returns null for names not in the table.
        if (lstTypeInfoList.containsKey(sMethodName))
            return lstTypeInfoList.get(sMethodName);

        return null;
    }

	@ScriptAllowed
	public boolean isAmazonAppStoreInstalled()
	{
		try
		{
			// Reuses the throwing check and turns its NameNotFoundException, or any other
			// exception, into false.
			isAmazonAppStoreInstalled("IsAmazonAppStoreInstalled");
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

    @ScriptAllowed
    public int requestAmazonAppStoreInstallation() throws Exception
	{
        // The target path is fixed in the public Downloads directory, and any earlier copy there
        // is removed before downloading to the same name.
        final File fDestinationFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AmazonAppStore.apk");
        fDestinationFile.delete();

        // Synchronous download: the installer intent below is launched only after this call
        // returns.
        Utils.downloadFileSync(AMAZON_APP_STORE_DOWNLOAD_LINK, fDestinationFile.getAbsolutePath());
        Utils.launchInstallationIntent(context, fDestinationFile);

        // Returns 0 once the installer has been launched; it does not report whether installation
        // finished.
        return 0;
	}

    @ScriptAllowed
    public static boolean isSandboxMode()
	{
		// Compares the enum constant's name with the mode string reported by LicensingService; any
		// other mode, or a null result, yields false.
		return AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode());
	}

    @ScriptAllowed
    public NativeObjectWrapper getUserData() throws PackageManager.NameNotFoundException, InterruptedException
	{
		// Throws NameNotFoundException naming GetUserData when the store package is missing,
		// before any request is issued.
		isAmazonAppStoreInstalled("GetUserData");

        // getUserData() issues the asynchronous request. Its request id is only logged, and the
        // answer arrives through onUserDataResponse.
        Utils.DebugLog("XoneAndroidFramework", "GetUserData() requestId: " + PurchasingService.getUserData().toString());

		return waitForUserDataResponse("GetUserData");
	}

    @Deprecated
    @ScriptAllowed
    public NativeObjectWrapper validateSKUs(Object... arguments) throws PackageManager.NameNotFoundException, InterruptedException
    {
        // Kept under the older name and forwards unchanged to validateSkus.
        return validateSkus(arguments);
    }

    @ScriptAllowed
    public NativeObjectWrapper validateSkus(Object... arguments) throws PackageManager.NameNotFoundException, InterruptedException
	{
        isAmazonAppStoreInstalled("ValidateSKUs");
        Utils.CheckNullParameters("ValidateSKUs", arguments);
        Utils.CheckIncorrectParamCount("ValidateSKUs", arguments, 1);

        // VBScript arrays arrive as XoneVBSVariable; any other argument type is rejected.
        if (!(arguments[0] instanceof XoneVBSVariable))
            throw new IllegalArgumentException("ValidateSKUs" + "(): Function parameter must be an array");

        Vector<Object> vSKUs = ((XoneVBSVariable)arguments[0]).GetContents();

        if (vSKUs == null)
            throw new IllegalArgumentException("ValidateSKUs" + "(): Function parameter must be an array");

        if (vSKUs.size() == 0)
            throw new IllegalArgumentException("ValidateSKUs" + "(): Array must not be empty");

        // The set removes duplicates, so the contents {"a","b","a"} produce a request for the two
        // SKUs a and b.
        final HashSet<String> setSKUs = new HashSet<>(vSKUs.size());
        String sSKU;

        for (int i = 0; i < vSKUs.size(); i++)
        {
            // Each element is converted to text; an element whose text is empty aborts the whole
            // call before any request is sent.
            sSKU = StringUtils.SafeToString(vSKUs.get(i));

            if (TextUtils.isEmpty(sSKU))
                throw new IllegalArgumentException("ValidateSKUs" + "(): Empty SKUs in array");

            setSKUs.add(sSKU);
        }

        // Fires the product data request; the wait below collects the result through
        // onProductDataResponse.
        PurchasingService.getProductData(setSKUs);

        return waitForProductDataResponse("ValidateSKUs");
	}

    @ScriptAllowed
    public NativeObjectWrapper purchase(Object... arguments) throws InterruptedException, PackageManager.NameNotFoundException
	{
        final String sMethodName = "Purchase";
        isAmazonAppStoreInstalled(sMethodName);

		Utils.CheckNullParameters(sMethodName, arguments);
        Utils.CheckIncorrectParamCount(sMethodName, arguments, 1);

        final String sProduct = StringUtils.SafeToString(arguments[0]);

		// An argument that converts to empty text is refused before the store is contacted.
		if (TextUtils.isEmpty(sProduct))
			throw new IllegalArgumentException(sMethodName + "(): sProductSKU == null");

		// Starts the store's purchase flow; the call then blocks below until onPurchaseResponse
		// delivers the outcome or 60 seconds pass.
		PurchasingService.purchase(sProduct);

		return waitForPurchaseResponse(sMethodName);
	}

	/**
	 * Polls once per second. With RESPONSE_TIMEOUT at 60, a response stored 3.5 seconds after the
	 * call is seen on the check after the fourth sleep. If none arrives, the loop ends with
	 * timeoutCount 60 and throws a timeout exception.
	 */
	private NativeObjectWrapper waitForUserDataResponse(String methodName) throws InterruptedException
	{
		int timeoutCount;

		for (timeoutCount = 0; timeoutCount < RESPONSE_TIMEOUT && userDataResponse == null; timeoutCount++)
		{
			TimeUnit.SECONDS.sleep(1);
		}

		// Both conditions are needed, because a response that lands during the last sleep leaves
		// timeoutCount at 60 with the field set, and that response is still returned.
		if (timeoutCount == RESPONSE_TIMEOUT && userDataResponse == null)
			throw new IllegalStateException(methodName + "(): Timeout");

		NativeObjectWrapper result = new NativeObjectWrapper(context, scriptRuntime, userDataResponse);

		// Clearing the slot makes the next request wait for a new response instead of returning
		// this one again.
		userDataResponse = null;

		return result;
	}

	/**
	 * Same polling scheme as waitForUserDataResponse, over the purchase response slot.
	 */
	private NativeObjectWrapper waitForPurchaseResponse(String methodName) throws InterruptedException
	{
		int timeoutCount;

		for (timeoutCount = 0; timeoutCount < RESPONSE_TIMEOUT && purchaseResponse == null; timeoutCount++)
		{
			TimeUnit.SECONDS.sleep(1);
		}

		if (timeoutCount == RESPONSE_TIMEOUT && purchaseResponse == null)
			throw new IllegalStateException(methodName + "(): Timeout");

		NativeObjectWrapper result = new NativeObjectWrapper(context, scriptRuntime, purchaseResponse);

		purchaseResponse = null;

		return result;
	}

	private NativeObjectWrapper waitForPurchaseUpdatesResponse(String methodName)throws InterruptedException
	{
		int timeoutCount;

		for (timeoutCount = 0; timeoutCount < RESPONSE_TIMEOUT && purchaseUpdatesResponse == null; timeoutCount++)
		{
			TimeUnit.SECONDS.sleep(1);
		}

		if (timeoutCount == RESPONSE_TIMEOUT && purchaseUpdatesResponse == null)
			throw new IllegalStateException(methodName + "(): Timeout");

		NativeObjectWrapper result = new NativeObjectWrapper(context, scriptRuntime, purchaseUpdatesResponse);

		purchaseUpdatesResponse = null;

		return result;
	}

	/**
	 * Same polling scheme, over the product data slot, clearing it after wrapping the response.
	 */
	private NativeObjectWrapper waitForProductDataResponse(String methodName)throws InterruptedException
	{
		int timeoutCount;

		for (timeoutCount = 0; timeoutCount < RESPONSE_TIMEOUT && productDataResponse == null; timeoutCount++)
		{
			TimeUnit.SECONDS.sleep(1);
		}

		if (timeoutCount == RESPONSE_TIMEOUT && productDataResponse == null)
			throw new IllegalArgumentException(methodName + "(): Timeout");

		NativeObjectWrapper result = new NativeObjectWrapper(context, scriptRuntime, productDataResponse);

		productDataResponse = null;

		return result;
	}

	/**
	 * Asks PackageManager for the store package's application info and rethrows a miss with the
	 * calling function's name in the message, for example GetUserData().
	 */
	private void isAmazonAppStoreInstalled(String sMethod) throws PackageManager.NameNotFoundException
	{
		try
		{
			context.getPackageManager().getApplicationInfo(AMAZON_APP_STORE_PACKAGE_NAME, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new PackageManager.NameNotFoundException(sMethod + "(): Amazon App Store is not installed");
		}
	}

	/**
	 * Shared by every instance in the process. The SDK is given this one listener, and the last
	 * setStoreObject call decides which instance receives callbacks.
	 */
	private static XOneAmazonAppStorePurchaseListener purchaseListener;

	private void registerPurchaseListener()
	{
		// Creation and registration happen once per process; later instances skip straight to
		// retargeting.
		if (purchaseListener == null)
		{
			purchaseListener = new XOneAmazonAppStorePurchaseListener();
			// The SDK accepts its listener on the main thread only; scripts run on others.
			if (Looper.myLooper() == Looper.getMainLooper())
				PurchasingService.registerListener(context, purchaseListener);
			else
				XOneExecutor.runOnUiThreadAndWait(() -> PurchasingService.registerListener(context, purchaseListener));

			// Logs the SDK mode once, at registration time.
			if (isSandboxMode())
				Utils.DebugLog("XoneAndroidFramework", "AmazonAppStore sandbox mode enabled");
			else
				Utils.DebugLog("XoneAndroidFramework", "AmazonAppStore sandbox mode disabled");
		}

		// Every constructed instance takes over the callbacks, so responses go to the newest
		// instance even while an older one is still waiting.
		purchaseListener.setStoreObject(this);
	}

	/**
	 * Forwards each SDK callback into the matching response field of the current store object,
	 * where the polling methods pick it up.
	 */
	private static class XOneAmazonAppStorePurchaseListener implements PurchasingListener
	{
		public final String TAG = XOneAmazonAppStorePurchaseListener.class.getSimpleName();

		private AmazonAppStore storeObject = null;

		public void setStoreObject(AmazonAppStore storeObject)
		{
			this.storeObject = storeObject;
		}

		public void onProductDataResponse(ProductDataResponse productDataResponse)
		{
			Utils.DebugLog(TAG, "onProductDataResponse()");
			storeObject.productDataResponse = productDataResponse;
		}

		public void onPurchaseResponse(PurchaseResponse purchaseResponse)
		{
			Utils.DebugLog(TAG, "onPurchaseResponse()");
			storeObject.purchaseResponse = purchaseResponse;
		}

		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
		{
			Utils.DebugLog(TAG, "onPurchaseUpdatesResponse()");
			storeObject.purchaseUpdatesResponse = purchaseUpdatesResponse;
		}

		public void onUserDataResponse(UserDataResponse userDataResponse)
		{
			Utils.DebugLog(TAG, "onUserDataResponse()");
			storeObject.userDataResponse = userDataResponse;
		}
	};

    @Override
    public Object GetPropertyManager(String propertyName, Object[] arguments)
            throws XoneScriptException {
        // No properties are exposed beyond the functions.
        return null;
    }

    @Override
    public String getDefaultMethod() {
        // The object has no default method.
        return "";
    }
}
