/*
 * Exposes one installed Android package's metadata (label, description, icon, version, SDK levels,
 * APK path, manifest meta-data flags) to the scripting runtime in two ways: by name through Invoke
 * and GetTypeInfo, and as JavaScript function properties that each constructor installs via
 * addJavascriptFunctions. Both constructors must end with valid ApplicationInfo and PackageInfo
 * objects, and every getter reads from those. Manifest meta-data is not loaded up front;
 * getMetaDataInternal fetches it on first use and caches it on the shared ApplicationInfo. The
 * static type-info table and the static list of annotated methods are built once per class and
 * shared by all instances.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.BundleUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class ScriptPackageInfo extends BaseFunction implements IRuntimeObject {
    /**
     * Keys are lower-cased with Locale.US so GetTypeInfo can match any casing, e.g. "GETICON" and
     * "GetIcon" both find the "geticon" entry.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Computed once per class; addJavascriptFunctions publishes each of these methods on every new
     * instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptPackageInfo.class, ScriptAllowed.class);
    private final Context context;
    private final PackageManager packageManager;
    private final ApplicationInfo applicationInfo;
    private final PackageInfo packageInfo;
    /**
     * Set only by the name-based constructor; the other constructor leaves it null and
     * getPackageName reads applicationInfo.packageName instead.
     */
    private final String sPackageName;

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        if (this.packageInfo != null)
            return new ScriptPackageInfo(this.context, this.packageManager, this.applicationInfo, this.packageInfo);

        if (TextUtils.isEmpty(this.sPackageName)) throw new NullPointerException();
        return new ScriptPackageInfo(this.context, this.packageManager, this.sPackageName);
    }

    public ScriptPackageInfo(final Context context, final PackageManager packageManager, final String sPackageName) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (packageManager == null) {
            throw new IllegalArgumentException("packageManager == null");
        }
        if (TextUtils.isEmpty(sPackageName)) {
            throw new IllegalArgumentException("sPackageName == null");
        }

        this.context = context;
        this.packageManager = packageManager;
        this.sPackageName = sPackageName;
        // Both lookups use flag 0, so applicationInfo.metaData stays empty here and is loaded
        // later by getMetaDataInternal.
        try {
            this.applicationInfo = packageManager.getApplicationInfo(sPackageName, 0);
            this.packageInfo = packageManager.getPackageInfo(sPackageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // The checked NameNotFoundException becomes an IllegalArgumentException, so a missing
            // package fails construction instead of returning a half-filled object.
            throw new IllegalArgumentException("Package " + sPackageName + " not found");
        }

        // Must run after the fields are set, because each installed wrapper calls back into this
        // instance.
        addJavascriptFunctions();
    }

    public ScriptPackageInfo(final Context context, final PackageManager packageManager, final ApplicationInfo applicationInfo, final PackageInfo packageInfo) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (packageManager == null) {
            throw new IllegalArgumentException("packageManager == null");
        }
        if (applicationInfo == null) {
            throw new IllegalArgumentException("applicationInfo == null");
        }
        if (packageInfo == null) {
            throw new IllegalArgumentException("packageInfo == null");
        }

        this.context = context;
        this.packageManager = packageManager;
        this.applicationInfo = applicationInfo;
        this.packageInfo = packageInfo;
        // No name is stored here; the package name comes from the supplied ApplicationInfo.
        this.sPackageName = null;

        addJavascriptFunctions();
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<>();

        XoneVBSTypeInfoHolder obj = new XoneVBSTypeInfoHolder("GetPackageName", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);

        obj = new XoneVBSTypeInfoHolder("GetLabel", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);

        obj = new XoneVBSTypeInfoHolder("GetDescription", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);

        obj = new XoneVBSTypeInfoHolder("GetIcon", RuntimeTypeInfoType.RTTI_FUNCTION);
        // GetIcon is the only entry that declares a parameter, matching the single target-path
        // argument getIcon requires.
        obj.AddParam("TargetPath", 1, false);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);

        obj = new XoneVBSTypeInfoHolder("GetVersionName", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);

        obj = new XoneVBSTypeInfoHolder("GetVersionCode", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);

        obj = new XoneVBSTypeInfoHolder("GetMinSdkVersion", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);

        obj = new XoneVBSTypeInfoHolder("GetPackagePath", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);

        obj = new XoneVBSTypeInfoHolder("GetMetaData", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);

        obj = new XoneVBSTypeInfoHolder("IsFramework", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);

        obj = new XoneVBSTypeInfoHolder("IsLive", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);

        obj = new XoneVBSTypeInfoHolder("IsEnabled", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(obj.getName().toLowerCase(Locale.US), obj);


        return lstTypeInfoList;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method method : lstScriptAllowedMethods) {
            // The property is named after the Java method, e.g. "getLabel", and the anonymous
            // function forwards the script's arguments to that method on this instance.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptPackageInfo.this, method, args);
                }
            });
        }
    }

    @Override
    public Object GetPropertyManager(final String sPropName, final Object[] _arguments) throws XoneScriptException {
        return null;
    }

    @Override
    public String getName() {
        return "PackageInfo";
    }

    @Override
    public Object Invoke(String sMethodName, int nItem, Object[] _arguments) throws FileNotFoundException {
        // Lower-casing makes dispatch case-insensitive, so "GetVersionName" and "getversionname"
        // reach the same getter; names with no case here throw IllegalArgumentException.
        switch (sMethodName.toLowerCase(Locale.US)) {
            case "getpackagename":
                return getPackageName();
            case "getlabel":
                return getLabel();
            case "getdescription":
                return getDescription();
            case "geticon":
                return getIcon(_arguments);
            case "getversionname":
                return getVersionName();
            case "getversioncode":
                return getVersionCode();
            case "getminsdkversion":
                return getMinSdkVersion();
            case "getpackagepath":
                return getPackagePath();
            case "getmetadata":
                return getMetaData();
            case "isframework":
                return isFramework();
            case "islive":
                return isLive();
            case "isenabled":
                return isEnabled();

            default:
                throw new IllegalArgumentException(getName() + ": Función/método/propiedad " + sMethodName + " no implementada.");
        }
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sMethodOrProperty) {
        sMethodOrProperty = sMethodOrProperty.toLowerCase(Locale.US);
        // Returns null for names outside the table, including getTargetSdkVersion, which has no
        // entry there.
        if (lstTypeInfoList.containsKey(sMethodOrProperty)) return lstTypeInfoList.get(sMethodOrProperty);

        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @ScriptAllowed
    public String getPackageName() {
        return this.applicationInfo.packageName;
    }

    @ScriptAllowed
    public String getLabel() {
        CharSequence label = this.applicationInfo.loadLabel(this.packageManager);
        // A missing or empty label yields "" rather than null, so scripts always get a string.
        if (TextUtils.isEmpty(label)) return "";
        return label.toString();
    }

    @ScriptAllowed
    public String getDescription() {
        final CharSequence description = this.applicationInfo.loadDescription(this.packageManager);
        if (TextUtils.isEmpty(description)) return "";
        return description.toString();
    }

    @ScriptAllowed
    public String getIcon(Object... _arguments) throws FileNotFoundException {
        // Requires exactly one non-null argument, the path where the PNG is written.
        Utils.CheckNullParameters("GetIcon", _arguments);
        Utils.CheckIncorrectParamCount("GetIcon", _arguments, 1);

        final String rutaTerminal = StringUtils.SafeToString(_arguments[0]);

        if (TextUtils.isEmpty(rutaTerminal))
            throw new IllegalArgumentException("GetIcon" + "(): Empty target path argument");

        // The target path is resolved against the application's name and execution path before the
        // icon is loaded; getApp casts the application context, so it must implement
        // IXoneAndroidApp.
        final File file = Utils.getFile(getApp().getAppName(), getApp().getExecutionPath(), rutaTerminal, false, 1);

        // Extraer el icono y guardarlo al fichero solictado.
        final Drawable icon = applicationInfo.loadIcon(this.packageManager);
        // With no icon nothing is written and the script receives null instead of a path.
        if (icon == null) return null;

        return toPngFile(icon, file).getAbsolutePath();
    }

    @ScriptAllowed
    public String getVersionName() {
        return this.packageInfo.versionName;
    }

    @ScriptAllowed
    public int getVersionCode() {
        return this.packageInfo.versionCode;
    }

    @ScriptAllowed
    public int getMinSdkVersion() {
        // ApplicationInfo.minSdkVersion exists only from API 24 (Android 7.0), so older devices
        // get an exception instead of a value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            throw new UnsupportedOperationException("getMinSdkVersion() is only available on Android >= 7.X.X");

        return this.applicationInfo.minSdkVersion;
    }

    @ScriptAllowed
    public String getPackagePath() {
        return this.applicationInfo.sourceDir;
    }

    @ScriptAllowed
    public ScriptBundleWrapper getMetaData() {
        Bundle metadata = getMetaDataInternal();
        return new ScriptBundleWrapper(metadata);
    }

    @ScriptAllowed
    public boolean isFramework() {
        Bundle metadata = getMetaDataInternal();
        // Reads a boolean manifest meta-data entry and falls back to false when the key is
        // missing.
        return BundleUtils.SafeGetBoolean(metadata, "isXOneFramework", false);
    }

    @ScriptAllowed
    public boolean isLive() {
        Bundle metadata = getMetaDataInternal();
        return BundleUtils.SafeGetBoolean(metadata, "isXOneLive", false);
    }

    /**
     * getTargetSdkVersion is reachable as a JavaScript property, but Invoke has no case for it.
     */
    @ScriptAllowed
    public int getTargetSdkVersion() {
        return this.applicationInfo.targetSdkVersion;
    }

    @ScriptAllowed
    public boolean isEnabled() {
        return this.applicationInfo.enabled;
    }

    // Conversion

    public static File toPngFile(final Drawable obj, final File file) throws FileNotFoundException {
        final Bitmap bmp = toBitmap(obj);
        final FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new RuntimeException("Cannot compress drawable to PNG file");
            }
        } finally {
            Utils.closeSafely(out);
        }
        return file;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        // An existing BitmapDrawable's bitmap is returned directly and no new bitmap is drawn.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without intrinsic size, such as plain colour drawables that report -1, get a
        // 1x1 bitmap; a 48x48 icon gets a 48x48 ARGB_8888 bitmap.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888); // Default Config
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Default Config
        }

        final Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the canvas size so the drawable fills the whole bitmap when drawn.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) context.getApplicationContext();
    }

    private Bundle getMetaDataInternal() {
        if (this.applicationInfo == null) return null;
        // Returns the cached bundle when an earlier call (or the caller of the four-argument
        // constructor) already filled it.
        if (this.applicationInfo.metaData != null) return this.applicationInfo.metaData;

        try {
            // Re-queries with GET_META_DATA and stores the result on the shared ApplicationInfo,
            // so later calls and copies made by call() skip the lookup; a package with no
            // meta-data stays null and is queried again each time.
            this.applicationInfo.metaData = this.packageManager.getApplicationInfo(this.applicationInfo.packageName, PackageManager.GET_META_DATA).metaData;
            return this.applicationInfo.metaData;

        } catch (PackageManager.NameNotFoundException e) {
            // A package removed after construction surfaces here as an unchecked
            // NameNotFoundException.
            throw ExceptionUtils.throwUnchecked(e);
        }
    }
}
