/*
 * Exposes Android package queries and APK installation to scripts. Scripts reach the members in
 * two ways: through Invoke, which matches the member name without regard to case, or through
 * JavaScript properties that the constructor creates for each @ScriptAllowed method and routes
 * through RuntimeObjectTools.invokeJsMethod. The type-info table and the list of annotated methods
 * are built once, in static initialisation, and every instance shares them. installPackage checks
 * the file and the archive, compares the archive with any installed package of the same name, and
 * then hands the file to Utils.launchInstallationIntent.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.exceptions.SignatureException;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

@SuppressWarnings("unused")
@ScriptAllowed
public class XOnePackageManager extends BaseFunction implements IRuntimeObject
{
	/**
	 * Calling the object as a JavaScript function ignores every argument and returns a new
	 * instance bound to the same application context. The second constructor argument is passed as
	 * null, which the constructor accepts because it never reads it.
	 */
	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
			Scriptable thisObj, Object[] args) {
		
		return new XOnePackageManager(context, null);
	}
	
	/**
	 * Maps each lower-cased member name to its type info. createTypeInfoData fills it once, every
	 * instance shares it, and GetTypeInfo is the only reader.
	 */
	private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;
	private final static ArrayList<Method> lstScriptAllowedMethods;
    private final PackageManager packageManager;
	private final Context context;

	static {
		lstTypeInfoList = createTypeInfoData();
		lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOnePackageManager.class, ScriptAllowed.class);
	}

    /**
     * Both the stored context and the package manager come from the application context, so the
     * instance holds no reference to the context it was given. The app argument is ignored. The
     * properties are added last, after both final fields are set.
     */
    public XOnePackageManager(Context context, IXoneApp app)
    {
        this.context = context.getApplicationContext();
        packageManager = context.getApplicationContext().getPackageManager();
        addJavascriptFunctions();
    }

	/**
	 * Registers four members, and GetPackageInfo and InstallPackage each declare one parameter.
	 * Keys are lower-cased with Locale.US, so "GetPackageInfo" is stored as "getpackageinfo" and
	 * matches the lower-cased lookup in GetTypeInfo.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		final Hashtable<String, IRuntimeTypeInfo> ht = new Hashtable<>();
		XoneVBSTypeInfoHolder ti;
		
		ti =new XoneVBSTypeInfoHolder(
				"GetPackageInfo",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("PackageName", 1, false);
		ht.put(ti.getName().toLowerCase(Locale.US), ti);
        		
		ti =new XoneVBSTypeInfoHolder(
				"GetInstalledPackages",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ht.put(ti.getName().toLowerCase(Locale.US), ti);

		ti =new XoneVBSTypeInfoHolder(
				"GetInstalledPackageNames",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ht.put(ti.getName().toLowerCase(Locale.US), ti);

        ti =new XoneVBSTypeInfoHolder(
                "InstallPackage",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("PackagePath", 1, false);
        ht.put(ti.getName().toLowerCase(Locale.US), ti);

		return ht;
	}

	/**
	 * Each wrapper is stored under the Java method name, such as "getPackageInfo", so JavaScript
	 * callers must use that exact case, while Invoke accepts any case. The wrapper ignores thisObj
	 * and always calls into this instance.
	 */
	private void addJavascriptFunctions() {
		if (lstScriptAllowedMethods.size() <= 0)
			return;

		for (final Method method : lstScriptAllowedMethods) {
			final BaseFunction bf = new BaseFunction() {

				@Override
				public Object call(final org.mozilla.javascript.Context cx,
						final Scriptable scope,
						final Scriptable thisObj,
						final Object[] args) {
					return RuntimeObjectTools.invokeJsMethod(XOnePackageManager.this, method, args);
				}

			};

			ScriptableObject.putProperty(this, method.getName(), bf);
		}
	}
	
	/**
	 * The cast requires the application object to implement IXoneAndroidApp; if it does not, a
	 * ClassCastException is thrown.
	 */
	private IXoneAndroidApp getApp() { return (IXoneAndroidApp)context.getApplicationContext(); }

	@Override
	public Object GetPropertyManager(String name, Object[] args) throws XoneScriptException {
		return null;
	}

	/**
	 * Lower-cases the name with Locale.US, so "GETPACKAGEINFO" and "GetPackageInfo" both reach
	 * getPackageInfo. The flags argument is not used. Any unmatched name falls through to an
	 * IllegalArgumentException that names this object "PackageManager".
	 */
	@Override
	public Object Invoke(String name, int flags, Object[] args) throws Exception
	{
		
		String sLowerName = name.toLowerCase(Locale.US);
		switch (sLowerName) {
			case "getpackageinfo":
				return getPackageInfo(args);
			case "getinstalledpackages":
				return getInstalledPackages();
			case "getinstalledpackagenames":
				return getInstalledPackageNames();
            case "installpackage":
                return installPackage(args);
		}

		throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
	}

	/**
	 * Returns null for any name that has no entry in the table, whatever its case.
	 */
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String sItemName)
	{
		String slowerCaseItemName = sItemName.toLowerCase(Locale.US);
		if (!lstTypeInfoList.containsKey(slowerCaseItemName))
			return null;

		return lstTypeInfoList.get(slowerCaseItemName);
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}
	@Override
	public IRuntimeScope getScope() {
		return null;
	}

	@Override
	public String getName() {
		return "PackageManager";
	}

	/**
	 * The argument array goes through the Utils checks for null and for a count of one before its
	 * first element is converted to a string. Looking up the package is left to the
	 * ScriptPackageInfo constructor.
	 */
	@ScriptAllowed
	public ScriptPackageInfo getPackageInfo(final Object...args)
	{
		Utils.CheckNullParameters("GetPackageInfo", args);
		Utils.CheckIncorrectParamCount("GetPackageInfo", args, 1);

		String sPackageName = StringUtils.SafeToString(args[0]);
		return new ScriptPackageInfo(context, packageManager, sPackageName);
	}

	/**
	 * Each listed package gets a second lookup for its ApplicationInfo. If a package disappears
	 * between the listing and that lookup, NameNotFoundException propagates and the whole call
	 * fails instead of skipping that package. The array keeps the order of the list.
	 */
	@ScriptAllowed
	public NativeArray getInstalledPackages() throws PackageManager.NameNotFoundException {
		int i;
		List<PackageInfo> lstPackages = packageManager.getInstalledPackages(0);
		int iLength = lstPackages.size();
		Object [] arrPackages = new Object[iLength];
		PackageInfo packageInfo;
		ApplicationInfo appInfo;

		for (i = 0; i < iLength; i++)
		{
			packageInfo = lstPackages.get(i);
			appInfo = packageManager.getApplicationInfo(packageInfo.packageName, 0);
			arrPackages[i] = new ScriptPackageInfo(context, packageManager, appInfo, packageInfo);
		}

		return new NativeArray(arrPackages);
	}

	/**
	 * Only the names are copied, with no per-package lookup, so this cannot fail the way
	 * getInstalledPackages can. An empty list gives an empty array.
	 */
	@ScriptAllowed
	public NativeArray getInstalledPackageNames()
	{
		int i;
		List<PackageInfo> lstPackages = packageManager.getInstalledPackages(0);
		int iLength = lstPackages.size();
		Object [] arrPackages = new Object[iLength];

		for (i = 0; i < iLength; i++)
			arrPackages[i] = lstPackages.get(i).packageName;

		return new NativeArray(arrPackages);
	}

    @ScriptAllowed
    public Object installPackage(final Object...args) throws IOException
    {
        Utils.CheckNullParameters("InstallPackage", args);
        Utils.CheckIncorrectParamCount("InstallPackage", args, 1);

        // A null argument becomes null here, and TextUtils.isEmpty rejects both null and "".
        String sPath = StringUtils.SafeToString(args[0], null);
        if (TextUtils.isEmpty(sPath))
        {
            throw new IllegalArgumentException("InstallPackage" + "(): Empty package path");
        }

        IXoneAndroidApp xoneApp = getApp();
        // The script path is resolved through Utils against the app name and its execution path,
        // so a relative name can point into the app's own directories.
        File fApk = Utils.getFileFromAllDirectories(xoneApp.getAppName(),xoneApp.getExecutionPath(),sPath);
        if (!fApk.exists())
        {
            throw new FileNotFoundException("InstallPackage(): APK file " + fApk.getAbsolutePath() + " does not exist");
        }
        if (!fApk.isFile())
        {
            throw new FileNotFoundException("InstallPackage(): Path " + fApk.getAbsolutePath() + " is not an APK file");
        }
        if (!fApk.canRead())
        {
            throw new IOException("InstallPackage(): Insufficient permissions, APK file " + fApk.getAbsolutePath()+ " is not readable");
        }
        // A file that exists but has length 0 is rejected here, before the package manager is
        // asked to parse it.
        long lSize = fApk.length();
        if (lSize <= 0)
        {
            throw new IOException("InstallPackage(): Invalid file size " + lSize + " for APK file " + fApk.getAbsolutePath());
        }

        // Signatures are requested so that they can be compared with those of an installed package
        // of the same name.
        PackageInfo pi = packageManager.getPackageArchiveInfo(fApk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (pi == null)
        {
            // Only on API 21 does a null result lead to a retry without flags. On that path
            // pi.signatures can be null, which is why the signature check further down is skipped
            // in that case.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
            {
                // Retry without requesting signatures
                pi = packageManager.getPackageArchiveInfo(fApk.getAbsolutePath(),0);
                if (pi == null)
                {
                    throw new IllegalArgumentException("InstallPackage(): Cannot obtain package info for APK file " + fApk.getAbsolutePath());
                }
            }
            else
            {
                throw new IllegalArgumentException("InstallPackage(): Cannot obtain package info for APK file " + fApk.getAbsolutePath());
            }
        }
        // Rejects any archive whose application flags have the FLAG_TEST_ONLY bit set.
        if ((pi.applicationInfo.flags &= ApplicationInfo.FLAG_TEST_ONLY) != 0)
        {
            throw new IllegalArgumentException("InstallPackage" + "(): APK has been built with testOnly flag, cannot continue installation");
        }

        PackageInfo currentPackageInfo;
        try
        {
            // A NameNotFoundException is treated as a fresh install: currentPackageInfo stays
            // null, and the version and signature checks are skipped.
            currentPackageInfo = packageManager.getPackageInfo(pi.packageName, PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            currentPackageInfo = null;
        }

        if (currentPackageInfo != null) //Already installed
        {
            // Equal version codes are allowed. With version 5 installed, an archive with version 5
            // goes ahead, while one with version 4 throws.
            if (currentPackageInfo.versionCode > pi.versionCode)
            {
                throw new IllegalArgumentException("InstallPackage" + "(): APK version code is lower than installed APK, cannot continue installation");
            }

            // The signature check runs on every API level except 21, and on API 21 it still runs
            // when the archive's signatures were read.
            if ((Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) || (pi.signatures != null))
            {
                doApkSecuritySignatureCheck(currentPackageInfo, pi);
            }
        }
        // Installation is only started by an intent. This method returns null without waiting for
        // the result.
        Utils.launchInstallationIntent(context, fApk);

        return null;
    }

	/**
	 * Every signature of the installed package must equal some signature of the archive, but the
	 * archive may carry extra ones. With installed {A} and archive {A,B} the check passes; with
	 * installed {A,B} and archive {A} it throws at B. A null or empty array on either side throws
	 * SignatureException before any comparison.
	 */
	private static void doApkSecuritySignatureCheck(final PackageInfo sourcePackageInfo, final PackageInfo destPackageInfo)
	{
		final Signature[] lstSourcePackageSignatures = sourcePackageInfo.signatures;
		final Signature[] lstDestPackageSignatures = destPackageInfo.signatures;
		if ((lstSourcePackageSignatures == null) || (lstSourcePackageSignatures.length <= 0))
		{
			throw new SignatureException("Error, no signatures found on legit APK");
		}
		if ((lstDestPackageSignatures == null) || (lstDestPackageSignatures.length <= 0))
		{
			throw new SignatureException("Error, no signatures found on package to be checked");
		}

		int i,j;
		boolean match;
		Signature srcSignature, dstSignature;

		for (i = 0; i < lstSourcePackageSignatures.length; i++)
		{
			srcSignature = lstSourcePackageSignatures[i];
			match = false;
			for (j = 0; j < lstDestPackageSignatures.length; j++)
			{
				dstSignature = lstDestPackageSignatures[j];
				if (srcSignature.equals(dstSignature))
				{
					match = true;
					break;
				}
			}
			if(!match)
				throw new SignatureException("APK signature does not match, cannot continue installation");

		}
	}
}
