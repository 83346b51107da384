/*
 * Loads a plugin class and builds instances of it for the scripting runtime. The constructor first
 * looks for an installed package with the given name. It checks each certificate's SHA1 thumbprint
 * against the allowed set before it loads the class with a PathClassLoader over that package's
 * APK. If no such package exists, it tries the class on the host's own classpath, and then an APK
 * of that name shipped in the host's assets and copied to the cache directory. getNewObject calls
 * whichever constructor was found and wraps objects that are not IRuntimeObject. update reloads an
 * installed plugin when its version name or APK size changes. findPluginByAlias reads the plugin
 * declarations from the metadata of installed apps.
 */
package com.pelvera.android.script.plugins;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelvera.android.script.data.PluginInfo;
import com.pelvera.android.script.exceptions.SignatureException;
import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IXoneApp;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import xone.interfaces.IRuntimeObject;
import xone.utils.BundleUtils;
import xone.utils.StringUtils;

public class XOnePluginLoader {
    private Context context;
    private String sPackageName;
    private String sClassName;
    /**
     * APK size recorded at load time. update compares the current APK size against it to detect a
     * reinstall that kept the same version name.
     */
    private long nFileSize;
    private PackageInfo packageInfo;
    private Class<?> pluginClass;
    private Constructor<?> pluginConstructor;
    /**
     * True when any of the load paths produced a constructor.
     */
    private boolean bLoaded;
    /**
     * Left true only by a successful installed-package load. loadPlugin resets it to false after
     * an embedded or assets load, so update ignores those plugins.
     */
    private boolean bExternalPlugin;
    /**
     * Set only after an assets load fully succeeds. It makes getNewObject use the four-argument
     * constructor that also takes an AssetManager and Resources.
     */
    private boolean bAssetsPlugin;
    private Resources assetPluginResources;
    private AssetManager assetPluginAssetManager;
    private static final boolean USE_PATH_CLASS_LOADER = true;

    public XOnePluginLoader(Context context,
                            String sPackageName,
                            String sClassName,
                            HashSet<String> lstValidSignatures) throws IllegalAccessException {
        this.context = context.getApplicationContext();
        this.sPackageName = sPackageName;
        this.sClassName = sClassName;
        // Loading happens in the constructor. A failed load leaves isLoaded() false rather than
        // throwing, except for signature and access errors, which propagate.
        this.bLoaded = loadPlugin(lstValidSignatures);
    }

    private boolean isExternalPlugin() {
        return bExternalPlugin;
    }

    public boolean isLoaded() {
        return bLoaded;
    }

    private boolean loadPlugin(HashSet<String> lstValidSignatures) throws IllegalAccessException {
        // A second load needs the constructor field cleared first, which update does before it
        // calls this method.
        if (pluginConstructor != null)
            throw new IllegalArgumentException("pluginConstructor != null");

        try {
            // Only a missing package triggers the embedded and assets fallbacks. A package that
            // exists but lacks the class or the (Context, IXoneApp) constructor fails without
            // trying them.
            loadExternalPlugin(lstValidSignatures);
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.DebugLog("XoneAndroidFramework",
                    String.format(getString(R.string.plugindoesnotexistasexternal), sPackageName));
            if (loadEmbeddedPlugin()) {
                // The flag set to true inside loadExternalPlugin, or inside the assets load, is
                // overridden here. When the fallback fails, the flag keeps that earlier value.
                this.bExternalPlugin = false;
                return true;
            }

            return false;
        }
    }

    private void loadExternalPlugin(HashSet<String> lstValidSignatures) throws PackageManager.NameNotFoundException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException {
        this.bExternalPlugin = true;
        this.packageInfo = getPluginPackageInfo(sPackageName, true);
        // The size must be recorded now so that a later update can tell whether the APK changed.
        updateFileSize();
        // The signatures are checked before any class is loaded from the APK. A mismatch throws a
        // SignatureException that nothing in loadPlugin catches.
        doApkSecuritySignatureCheck(packageInfo.signatures, lstValidSignatures);
        pluginClass = getExternalPluginClassLoader().loadClass(sClassName);
        pluginConstructor = pluginClass.getConstructor(Context.class, IXoneApp.class);
    }

    private void loadAssetsPlugin(File apkFile) throws ClassNotFoundException, NoSuchMethodException {
        this.bExternalPlugin = true;
        this.packageInfo = getApkPackageInfo(apkFile, true);
        updateFileSize();

        ClassLoader classLoader = getAssetsPluginClassLoader(apkFile);
        pluginClass = classLoader.loadClass(sClassName);
        // Assets plugins must have a constructor that also accepts their own AssetManager and
        // Resources.
        pluginConstructor = pluginClass.getConstructor(Context.class, IXoneApp.class, AssetManager.class, Resources.class);
        // Runs after the class loader is created because the Resources object is built around it.
        // If any reflective step fails, the resource fields stay null and the plugin receives
        // nulls.
        instanceExternalApkResources(classLoader, apkFile);
        this.bAssetsPlugin = true;
    }

    private ClassLoader getExternalPluginClassLoader() throws PackageManager.NameNotFoundException, IllegalAccessException {
        ClassLoader parentLoader = getContext().getClassLoader();

        // The host's class loader is the parent, so shared interfaces such as IXoneApp resolve to
        // the host's classes.
        return new PathClassLoader(getApkPath(), parentLoader);
    }

    public Resources getResources() {
        return this.assetPluginResources;
    }

    public AssetManager getAssetManager() {
        return this.assetPluginAssetManager;
    }

    private ClassLoader getAssetsPluginClassLoader(final File file) {
        ClassLoader parentLoader = getContext().getClassLoader();

        return new PathClassLoader(file.getAbsolutePath(), parentLoader);
    }

    public static void doApkSecuritySignatureCheck(final Signature[] signatures,
                                                    final HashSet<String> lstValidSignatures)
            throws com.pelvera.android.script.exceptions.SignatureException {
        try {
            // A package without signatures is rejected outright rather than passing the check
            // vacuously.
            if (signatures == null || signatures.length <= 0)
                throw new com.pelvera.android.script.exceptions.SignatureException("Error, no signatures found on plugin APK");

            // Every certificate must match an allowed thumbprint. A single unlisted signer fails
            // the whole check.
            for (final Signature signature : signatures) {
                final byte[] bSignature = signature.toByteArray();
                final CertificateFactory certFactory = CertificateFactory.getInstance("X509");

                final ByteArrayInputStream stream = new ByteArrayInputStream(bSignature);
                try {
                    final X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(stream);

                    // SHA1 thumbprint of the certificate
                    final byte[] bThumbnail = MessageDigest.getInstance("SHA1").digest(certificate.getEncoded());
                    final String sThumbnail = toHexFormattedString(bThumbnail);

                    // The thumbprint is compared in the format produced by toHexFormattedString,
                    // for example a 20-byte SHA1 becomes "3A:0F:…", 59 characters long.
                    if (!StringUtils.IsAnyStringEquals(sThumbnail, false, lstValidSignatures))
                        throw new com.pelvera.android.script.exceptions.SignatureException("Error, security exception raised when loading plugin. Installed plugin signatures does not match with the one specified by the app. Has the APK been tampered?");
                } finally {
                    Utils.closeSafely(stream);
                }
            }
        } catch (NoSuchAlgorithmException | CertificateException e) {
            // Failures to compute the thumbprint are reported as the same SignatureException type,
            // with the original as the cause.
            throw new com.pelvera.android.script.exceptions.SignatureException("Error, security exception raised when loading plugin. Cannot check APK signatures", e);
        }
    }

    public static String toHexFormattedString(byte[] bBytes) {
        // Two hex digits per byte plus separators. Example: {0x0A, (byte) 0xFF} gives "0a" padded
        // from "a" and "ff" trimmed from "ffffffff", joined as "0A:FF". An empty array gives "".
        final StringBuilder builder = new StringBuilder(bBytes.length * 2);

        for (int iIndex = 0; iIndex < bBytes.length; iIndex++) {
            String sCurrentChar = Integer.toHexString(bBytes[iIndex]);
            final int lLength = sCurrentChar.length();
            if (lLength == 1)
                sCurrentChar = "0" + sCurrentChar;
            // Negative bytes are sign-extended, keep only the last two digits
            if (lLength > 2)
                sCurrentChar = sCurrentChar.substring(lLength - 2, lLength);
            builder.append(sCurrentChar.toUpperCase());

            // No colon follows the last byte.
            if (iIndex < bBytes.length - 1)
                builder.append(':');
        }

        return builder.toString();
    }

    private boolean loadEmbeddedPlugin() {
        // The host's own classpath is tried before the assets APK, so a class bundled in the app
        // takes precedence.
        if (loadPluginEmbeddedAsLibrary())
            return true;

        return loadAssetsPlugin();
    }

    private boolean loadPluginEmbeddedAsLibrary() {
        try {
            this.pluginClass = WrapReflection.SafeGetClass(sClassName);
            if (this.pluginClass == null)
                return false;

            // The same two-argument constructor shape as installed plugins, and bAssetsPlugin
            // stays false.
            this.pluginConstructor = pluginClass.getConstructor(Context.class, IXoneApp.class);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean loadAssetsPlugin() {
        try {
            // Any existing cached copy is replaced, so the assets copy is read on every load.
            File apkFile = new File(getContext().getCacheDir(), sPackageName + ".apk");
            // When the asset is missing, the stale cache file is already deleted by the time
            // loading reports failure.
            if (apkFile.exists())
                apkFile.delete();
            if (!copyPluginFromAssets(apkFile))
                return false;
            loadAssetsPlugin(apkFile);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean copyPluginFromAssets(File newFile) {
        InputStream packageStream = getAssetFile(sPackageName);
        // A missing asset is a normal outcome, because getAssetFile maps the IOException to null.
        if (packageStream == null)
            return false;
        try {
            copyFile(packageStream, newFile);
        } finally {
            Utils.closeSafely(packageStream);
        }

        return true;
    }

    public IRuntimeObject getNewObject(final Context context,
                                       final IXoneApp appData) throws InstantiationException,
            IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException {
        // The constructor field is set only by a successful load, so callers should check
        // isLoaded() first. The context argument is passed to the plugin unchanged.
        Object object = !this.bAssetsPlugin ? pluginConstructor.newInstance(context, appData)
                : pluginConstructor.newInstance(context, appData, getAssetManager(), getResources());

        if (object instanceof IRuntimeObject)
            return (IRuntimeObject) object;
        else
            return new RuntimeObjectWrapper(context, appData, object);
    }

    public void update(HashSet<String> lstValidSignatures) throws PackageManager.NameNotFoundException, IllegalAccessException {
        if (!isExternalPlugin())
            return;

        if (packageInfo == null)
            return;

        // Fetched without signatures; the signatures are checked again only if the reload below
        // happens. An uninstalled package throws NameNotFoundException to the caller.
        PackageInfo newPackageInfo = getPluginPackageInfo(sPackageName, false);

        // Without both version names no comparison is attempted and the current class stays in
        // use.
        if (TextUtils.isEmpty(newPackageInfo.versionName)) {
            Utils.DebugLog("XoneAndroidFramework", "update(): newPackageInfo.versionName == null");
            return;
        }

        if (TextUtils.isEmpty(packageInfo.versionName)) {
            Utils.DebugLog("XoneAndroidFramework", "update(): packageInfo.versionName == null");
            return;
        }

        if (areDifferentVersions(newPackageInfo, packageInfo)) {
            // All load state is cleared, including the constructor, because loadPlugin refuses to
            // run while a constructor is still set.
            this.pluginClass = null;
            this.pluginConstructor = null;
            this.packageInfo = null;
            this.nFileSize = 0;
            System.gc();
            // The reload may pick a different path. If the package vanished between these calls,
            // it falls back to the embedded class or the assets APK.
            this.bLoaded = loadPlugin(lstValidSignatures);
        }
    }

    private boolean areDifferentVersions(PackageInfo packageInfo1, PackageInfo packageInfo2) {
        // Example: both versions are "1.2" but the APK grew from 100000 to 100512 bytes, so the
        // method returns true. The size is read from the new package's source path and compared
        // against the size recorded at the last load.
        int cmp = packageInfo1.versionName.compareTo(packageInfo2.versionName);
        return cmp != 0 ||
                new File(packageInfo1.applicationInfo.sourceDir).length() != nFileSize;
    }

    private void instanceExternalApkResources(ClassLoader classLoader,
                                              File apkFile) {
        final Resources hostResources = getContext().getResources();
        // Each step below uses hidden framework members through reflection. Any null result stops
        // the method early, and the two fields are assigned only after every step has run.
        final AssetManager assetManager = (AssetManager) WrapReflection.SafeNewInstance(AssetManager.class);
        if (assetManager == null)
            return;

        final Method addAssetPath = WrapReflection.SafeGetMethod(
                AssetManager.class, "addAssetPath", new Class[]{String.class});
        if (addAssetPath == null)
            return;

        final Object cookie = WrapReflection.SafeInvoke(
                assetManager, addAssetPath, apkFile.getAbsolutePath());
        // The comparison uses the identity of the Integer returned by the reflective call.
        if (cookie == Integer.valueOf(0))
            return;

        final Class resourcesImplClass = WrapReflection.SafeGetClass("android.content.res.ResourcesImpl");
        if (resourcesImplClass == null)
            return;

        final Class displayAdjustmentsClass = WrapReflection.SafeGetClass("android.view.DisplayAdjustments");
        if (displayAdjustmentsClass == null)
            return;

        final Constructor<?> resourcesImplConstructor = WrapReflection.SafeGetConstructor(
                resourcesImplClass,
                new Class[]{AssetManager.class, DisplayMetrics.class, Configuration.class, displayAdjustmentsClass});
        if (resourcesImplConstructor == null)
            return;

        final Object displayAdjustments = WrapReflection.SafeNewInstance(displayAdjustmentsClass);
        if (displayAdjustments == null)
            return;

        // The plugin's resources reuse the host's display metrics and configuration, so they
        // follow the host's current screen and locale.
        final Object resourcesImpl = WrapReflection.SafeNewInstance(resourcesImplConstructor,
                assetManager,
                hostResources.getDisplayMetrics(),
                hostResources.getConfiguration(),
                displayAdjustments);

        if (resourcesImpl == null)
            return;

        final Constructor<?> resourcesConstructor = WrapReflection.SafeGetConstructor(
                Resources.class,
                new Class[]{ClassLoader.class});
        if (resourcesConstructor == null)
            return;

        final Resources resources = (Resources) WrapReflection.SafeNewInstance(resourcesConstructor, classLoader);
        if (resources == null)
            return;

        final Method setImpl = WrapReflection.SafeGetMethod(Resources.class, "setImpl",
                new Class[]{resourcesImplClass});
        if (setImpl == null)
            return;

        // The result of setImpl is not checked, and the fields are assigned regardless.
        WrapReflection.SafeInvoke(resources, setImpl, resourcesImpl);

        this.assetPluginAssetManager = assetManager;
        this.assetPluginResources = resources;
    }

    private PackageInfo getPluginPackageInfo(String packageName,
                                             boolean bGetSignatures) throws PackageManager.NameNotFoundException {
        int iFlags = bGetSignatures ? PackageManager.GET_SIGNATURES : 0;
        return getPackageManager().getPackageInfo(packageName, iFlags);
    }

    private PackageInfo getApkPackageInfo(File apkFile,
                                          boolean bGetSignatures) {
        int iFlags = bGetSignatures ? PackageManager.GET_SIGNATURES : 0;
        // The archive is parsed straight from the file, so no installed package is needed. The
        // result can be null for an unparseable file, which updateFileSize records as a size of 0.
        return getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), iFlags);
    }

    public static PluginInfo findPluginByAlias(Context context, String sAlias) {
        context = context.getApplicationContext();

        // An empty alias is rejected with a NullPointerException, the same as a null one.
        if (TextUtils.isEmpty(sAlias))
            throw new NullPointerException("findPluginByAlias(): sAlias == null");

        // Every call rescans all installed apps. A duplicate alias anywhere throws a
        // SecurityException out of this method.
        final ArrayList<PluginInfo> lstAllPlugins = findAllPlugins(context);

        for (PluginInfo pluginInfo : lstAllPlugins) {
            // Aliases match exactly, case-sensitively and without trimming.
            if (pluginInfo.getAlias().compareTo(sAlias) == 0)
                return pluginInfo;
        }

        return null;
    }

    static private ArrayList<PluginInfo> findAllPlugins(Context context) {
        context = context.getApplicationContext(); // Ensure we have the global context, to access manifest file
        final PackageManager packageManager = context.getPackageManager();
        final List<ApplicationInfo> lstInstalledApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        final ArrayList<PluginInfo> lstPlugins = new ArrayList<PluginInfo>();

        for (ApplicationInfo applicationInfo : lstInstalledApps) {
            if (applicationInfo == null)
                continue;

            final Bundle bundle = applicationInfo.metaData;

            if (bundle == null)
                continue;

            // Expected format: "camera:com.a.Camera,scan:com.b.Scan", a comma-separated list of
            // alias:class pairs, which here yields two plugins that share this package.
            final String sPlugins = BundleUtils.SafeGetString(bundle, "xone_plugins", "");

            if (TextUtils.isEmpty(sPlugins))
                continue;

            final String[] lstPluginItems = sPlugins.split(",");

            for (String sPluginItem : lstPluginItems) {
                final String lstPluginData[] = sPluginItem.split(":");
                // Entries that do not split into exactly two parts, such as "bad" or "a:b:c", are
                // skipped silently.
                if (lstPluginData.length != 2)
                    continue;
                final String sAlias = lstPluginData[0];
                final String sClassName = lstPluginData[1];

                // Duplicates are checked across all apps seen so far and within the same app.
                // Spaces are not trimmed, so " scan" and "scan" count as different aliases.
                for (PluginInfo pluginInfo : lstPlugins) {
                    if (pluginInfo.getAlias().compareTo(sAlias) == 0)
                        throw new SecurityException("Error, multiple plugins define the same alias " + sAlias);
                }

                lstPlugins.add(new PluginInfo(applicationInfo.packageName, sAlias, sClassName));
            }
        }

        return lstPlugins;
    }

    private Context getContext() {
        return this.context;
    }

    private String getString(int resourceId) {
        return getContext().getString(resourceId);
    }

    private PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    private InputStream getAssetFile(String resourceName) {
        final AssetManager assetManager = getContext().getAssets();

        try {
            // The asset name is the package name with ".apk" appended, matching the cache file
            // name that loadAssetsPlugin uses.
            return assetManager.open(resourceName + ".apk");
        } catch (IOException e) {
            return null;
        }
    }

    private static void copyFile(final InputStream is, final File newFile) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(newFile);

            // The input is copied in 1 KB chunks until read returns -1. Closing the input stream
            // is left to the caller.
            byte[] buffer = new byte[1024];
            int read;

            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }

            if (!newFile.exists())
                throw new IOException("copyAssetFile(): Cannot copy file " + newFile.getAbsolutePath());

            if (!newFile.isFile())
                throw new IOException("copyAssetFile(): " + newFile.getAbsolutePath() + " is not a file");
        } catch (IOException e) {
            // Wrapped as unchecked so that the caller's general exception handler turns a copy
            // failure into a failed load.
            throw new RuntimeException(e);
        } finally {
            Utils.closeSafely(fos);
        }
    }

    private String getApkPath() {
        // Valid only after packageInfo has been set by loadExternalPlugin.
        return this.packageInfo.applicationInfo.sourceDir;
    }

    private void updateFileSize() {
        // Each missing piece records a size of 0 instead of failing.
        if (this.packageInfo == null) {
            this.nFileSize = 0;
            return;
        }

        ApplicationInfo applicationInfo = this.packageInfo.applicationInfo;

        if (applicationInfo == null) {
            this.nFileSize = 0;
            return;
        }

        if (TextUtils.isEmpty(applicationInfo.sourceDir)) {
            this.nFileSize = 0;
            return;
        }

        File file = new File(applicationInfo.sourceDir);

        if (!file.exists()) {
            this.nFileSize = 0;
            return;
        }

        if (!file.isFile()) {
            this.nFileSize = 0;
            return;
        }

        this.nFileSize = file.length();
    }
}
