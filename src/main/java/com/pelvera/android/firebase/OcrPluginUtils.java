/*
 * Static helpers for an OCR plugin: null-tolerant conversions and closing, toasts routed to the
 * main thread, argument-count checks, path resolution for app folders, and loading of native
 * libraries. Native loading runs loadNativeLibrary, then loadLibraryHack against a cache folder,
 * then copyNativeLibrary extracting from the plugin's APK, then loadLibraryHack again. Path
 * resolution runs getAbsolutePath, which normalizes with fixPath and rewrites folder markers, then
 * hands off to getFormatPathFile for the base folder or getFilesPath for the external-storage
 * files folder. The class holds no state; only the extracted library files persist between calls.
 */
package com.pelvera.android.firebase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvera.android.framework.xoneApp;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressLint("DefaultLocale")
@SuppressWarnings("WeakerAccess")
public class OcrPluginUtils {

    public final static String OCR_PLUGIN_PACKAGE_NAME = "com.pelvera.android.ocr";
    public final static String EMPTY_STRING = "";
    /**
     * Selectors for getAbsolutePath's nFilePathType; they decide which subfolder a bare relative
     * path lands in, and any other value falls through to the files folder.
     */
    public final static int FILES_PATH = 1;
    public final static int RESOURCES_PATH = 2; // ICONS
    public final static int FONTS_PATH = 3;
    public final static int BD_PATH = 4;
    /**
     * Subfolder names put under the base folder for FONTS_PATH, BD_PATH and RESOURCES_PATH.
     */
    public final static String FONTS_PATH_NAME = "fonts";
    public final static String BD_PATH_NAME = "bd";
    public final static String RESOURCES_PATH_NAME = "icons";

    /**
     * Returns the full text printStackTrace would print, captured through a StringWriter; both
     * writers are closed afterwards.
     */
    public static String getThrowableStackTrace(Throwable e) {
        PrintWriter writer = null;
        StringWriter sResult = null;
        try {
            sResult = new StringWriter();
            writer = new PrintWriter(sResult);
            e.printStackTrace(writer);
            return sResult.toString();
        } finally {
            closeSafely(writer, sResult);
        }
    }

    /**
     * True unless com.pelvera.android.ocr is installed as its own package. A NameNotFoundException
     * falls through to true.
     */
    public static boolean isOcrPluginEmbedded(Context context) {
        try {
            // Installed as a separate package, so it is not embedded
            if (context.getPackageManager().getPackageInfo(OCR_PLUGIN_PACKAGE_NAME,0) != null)
                return false;
        }catch(PackageManager.NameNotFoundException ignored){}
        return true;
    }

    /**
     * Uses the application context so a delayed toast holds no Activity; off the main thread the
     * toast is posted to the main Looper, since a Toast needs a Looper thread to show.
     */
    public static void showToast(Context context, final int nStringResourceId){
        final Context finalContext = context.getApplicationContext();
        if(isUiThread())
            Toast.makeText(finalContext, nStringResourceId, Toast.LENGTH_LONG).show();
        else
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                @Override
                public void run(){
                    Toast.makeText(finalContext, nStringResourceId, Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * Same routing as the resource-id variant, for literal text.
     */
    public static void showToast(Context context, final String sMessage){
        final Context finalContext = context.getApplicationContext();
        if(isUiThread())
            Toast.makeText(finalContext, sMessage, Toast.LENGTH_LONG).show();
        else
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                @Override
                public void run(){
                    Toast.makeText(finalContext, sMessage, Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * A thread that never prepared a Looper has none, so it counts as not the UI thread.
     */
    public static boolean isUiThread(){
        final Looper current = Looper.myLooper();
        if(current == null)
            return false;
        else
            return current.equals(Looper.getMainLooper());

    }

    /**
     * True only when the package manager knows the package; an unknown name throws
     * NameNotFoundException, which maps to false.
     */
    public static boolean isInstalled(Context context, String sPackageName) {
        final Context finalContext = context.getApplicationContext();
        final PackageManager pm = finalContext.getPackageManager();
        try {
            return !(pm.getPackageInfo(sPackageName,0) == null);
        }catch(PackageManager.NameNotFoundException ignored){}
        return false;
    }

    /**
     * Closes one resource, printing and swallowing any exception; null is a no-op.
     */
    public static void closeSafely(Closeable c){
        if(c == null)
            return;
        try{
            c.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Closes each resource in argument order, so callers pass the outer wrapper first; a failing
     * close is printed and the rest still close, and each array slot is set to null afterwards.
     */
    public static void closeSafely(Closeable... c){
        if(c == null)
            return;
        if(c.length <= 0)
            return;
        for(int i = 0; i < c.length; i++){
            try {
                if(c[i] != null )
                    c[i].close();
            }catch(Exception ex){
                ex.printStackTrace();
            }
            c[i] = null;
        }
    }

    /**
     * Null becomes the empty string; anything else uses its toString.
     */
    public static String SafeToString(final Object value){
        return OcrPluginUtils.SafeToString(value, "");
    }

    public static String SafeToString(final Object value, final String sDefaultValue){
        if(value == null) {
            return sDefaultValue;
        }
        return value.toString();
    }

    /**
     * Parses hex text into bytes after dropping colons and spaces, e.g. "0A:ff" becomes "0Aff" and
     * then {0x0A, (byte)0xFF}; two characters form each byte, so the stripped text should have an
     * even length. Null or empty input gives an empty array.
     */
    public static byte[] toByteArray(String s) {
        if(TextUtils.isEmpty(s))
            return new byte[0];
        final String ns = s.replace(":","").replace(" ","");
        final int length = ns.length();
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // High digit shifted by four plus low digit: "ff" gives 15*16+15 = 255, which the byte
            // cast stores as -1.
            data[i / 2] = (byte) ((Character.digit(ns.charAt(i), 16) << 4)
                    + Character.digit(ns.charAt(i+1), 16));
        }
        return data;
    }


    /**
     * Numbers convert directly; anything else is parsed from its toString, and a parse failure is
     * printed and gives the default, e.g. "2.5" gives 2.5 while "abc" gives defaultValue.
     */
    public static double SafeToDouble(final Object value, final float defaultValue){
        if(value == null)
            return defaultValue;
        else if (value instanceof Number)
            return ((Number)value).doubleValue();
        else try {
             return Double.parseDouble(value.toString());
        }catch (Exception ex){
            ex.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Numbers are truncated by intValue, so 3.9 gives 3, but the string "3.9" fails parseInt and
     * gives defaultValue.
     */
    public static int SafeToInt(final Object value, final int defaultValue){
        if(value == null)
            return defaultValue;
        else if (value instanceof Number)
            return ((Number)value).intValue();
        else try {
            return Integer.parseInt(value.toString());
        }catch (Exception ex){
            ex.printStackTrace();
            return defaultValue;
        }
    }

    public static double SafeToDouble(final Object value){
        return OcrPluginUtils.SafeToDouble( value, 0.0f);
    }

    public static int SafeToInt(final Object value){
        return OcrPluginUtils.SafeToInt( value, 0);
    }

    /**
     * http and https URLs pass unchanged; otherwise backslashes become slashes, the /rw/xone
     * prefixes become the ##APP## marker, ##APP## maps to sBaseFolder and ##FILESPATH## to the
     * external files folder. Explicit ./, / or ../ paths go to the base folder and bare names are
     * placed by nFilePathType. Null or empty input throws NullPointerException.
     */
    public static String getAbsolutePath(String sAppFolderName, String sBaseFolder, String sPath, int nFilePathType){
        if(TextUtils.isEmpty(sPath))
            throw new NullPointerException("Empty parameter");
        else if (sPath.toLowerCase().startsWith("http://"))
            return sPath;
        else if (sPath.toLowerCase().startsWith("https://"))
            return sPath;

        String sWorkPath =  fixPath(sPath, false);
        // A leading slash before the marker is dropped so "/##APP##/x" is handled like
        // "##APP##/x".
        if(sWorkPath.startsWith("/" + "##APP##"))
            sWorkPath = sWorkPath.replace("/" + "##APP##", "##APP##");

        // Lo tratamos como que es el path Iconos. Puede estar expresado al reves, pero es lo mismo
        if(sWorkPath.startsWith("/rw/xone/iconos"))
            sWorkPath  = sWorkPath.replace("/rw/xone/iconos", "##APP##" + "/icons");
        else if(sWorkPath.startsWith("/rw/xone"))
            sWorkPath  = sWorkPath.replace("/rw/xone", "##APP##");


        // The marker becomes ".", so "/rw/xone/iconos/a.png", rewritten above to
        // "##APP##/icons/a.png", turns into "./icons/a.png" and getFormatPathFile returns
        // sBaseFolder + "icons/a.png".
        if(sWorkPath.startsWith("##APP##"))
            return getFormatPathFile(sBaseFolder, sWorkPath.replace("##APP##","."));
        else if (sWorkPath.startsWith("##FILESPATH##"))
            return getFilesPath(sAppFolderName, sWorkPath.replace("##FILESPATH##","."));
        else if(sWorkPath.startsWith("./") || sWorkPath.startsWith("/")|| sWorkPath.startsWith("../")){
            // A path starting with / comes back unchanged from getFormatPathFile; ./ and ../ are
            // trimmed and the rest appended to sBaseFolder.
            return getFormatPathFile(sBaseFolder, sWorkPath);
        }
        else if(nFilePathType == RESOURCES_PATH) {
            // Bare resource names get the icons/ prefix once: "a.png" and "icons/a.png" both
            // become sBaseFolder + "icons/a.png".
            if(sWorkPath.startsWith(RESOURCES_PATH_NAME + "/"))
                return getFormatPathFile(sBaseFolder, sWorkPath);
            else
                return getFormatPathFile(sBaseFolder, RESOURCES_PATH_NAME + "/" + sWorkPath);
        }else if (nFilePathType == FILES_PATH)
            return getFilesPath(sAppFolderName, sWorkPath);
        else if(nFilePathType == FONTS_PATH){
            return getFormatPathFile(sBaseFolder, FONTS_PATH_NAME + "/" + sWorkPath);
        }else if(nFilePathType == BD_PATH){
            return getFormatPathFile(sBaseFolder, BD_PATH_NAME + "/" + sWorkPath);
        }
        // FILES_PATH and any unknown type both resolve under the external files folder.
        return getFilesPath(sAppFolderName, sWorkPath);
    }
    /**
     * Appends sPath to sBaseFolder with no separator added, after trimming a leading ./ or ../;
     * "../" drops just those three characters, so "../x" yields sBaseFolder + "x". A leading /
     * returns sPath as it is.
     */
    private static String getFormatPathFile(String sBaseFolder,  String sPath){
        String sReturn = sBaseFolder;
        StringBuilder returnValue = new StringBuilder(sReturn);

        if(sPath == null)
            throw new NullPointerException("getFormatPathFile(): Empty parameter");


        if(sPath.startsWith("./"))
            returnValue.append(sPath.substring(2));
        else if(sPath.startsWith("/"))
            return sPath;
        else if(sPath.startsWith("../"))
            returnValue.append(sPath.substring(3));
        else
            returnValue.append(sPath);

        return returnValue.toString();

    }

    /**
     * Same trimming as getFormatPathFile but rooted at getAbsoluteFilePath; the bare "." left by a
     * lone ##FILESPATH## returns the folder itself. An unmounted external storage surfaces here as
     * IllegalStateException.
     */
    private static String getFilesPath(String sAppFolderName, String sPath) {
        String sReturn = getAbsoluteFilePath(sAppFolderName);
        StringBuilder returnValue = new StringBuilder(sReturn);

        if(sPath == null)
            throw new NullPointerException("getFilesPath(): Empty parameter");

        if(sPath.equals("."))
            return returnValue.toString();

        if(sPath.startsWith("./"))
            returnValue.append(sPath.substring(2));
        else if(sPath.startsWith("/"))
            return sPath;
        else if(sPath.startsWith("../"))
            returnValue.append(sPath.substring(3));
        else
            returnValue.append(sPath);
        return returnValue.toString();
    }

    /**
     * Builds <external storage>/xone/app_<name>/files/ with a trailing slash, which getFilesPath
     * depends on when appending directly; throws when external storage is not mounted.
     */
    public static String getAbsoluteFilePath(String sXoneAppName){
        StringBuilder sb = new StringBuilder();
        String sState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sState))
            throw new IllegalStateException("External storage not available");
        return sb.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/xone/").append("app_").append(sXoneAppName).append("/files/").toString();
    }

    /**
     * Every backslash becomes a slash in one replace, so the recursive call goes at most one level
     * deep. Lowercasing is optional and uses the default locale.
     */
    public static String fixPath(final String sPath, final boolean lowerCase){
        if(sPath == null)
            throw new NullPointerException("fixPath(): Empty parameter");
        else if (sPath.contains("\\"))
            return fixPath(sPath.replace("\\","/"), lowerCase);
        else
            return lowerCase ? sPath.toLowerCase() : sPath;
    }

    /**
     * Only a null array fails; an empty one passes.
     */
    public static void CheckNullParameters(String Name, Object[] nParamNeeded){
        if(nParamNeeded == null)
            throw new IllegalArgumentException("Error de ejecución. Faltan parámetros para '" + Name +"'");
    }

    /**
     * Requires an exact count match.
     */
    public static void CheckIncorrectParamCount(String Name, Object[] anParamReceived, int nParamNeeded){
        if(anParamReceived.length != nParamNeeded)
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + Name +"'");
    }

    /**
     * An nParamTo of -1 means no upper limit; when nParamFrom is 0, a null or empty array passes
     * before any length check. E.g. a range of 1 to 3 rejects 0 or 4 arguments.
     */
    public static void CheckIncorrectParamRange(String Name, Object[] anParamReceived, int nParamFrom, int nParamTo){
        if( nParamFrom == 0) {
            if (anParamReceived == null)
                return; // Si no se necesitan parámetros y es null, adelante
            else if(anParamReceived.length == 0)
                return;
        }
        if(anParamReceived.length < nParamFrom)
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + Name +"'");
        else if(anParamReceived.length > nParamTo && nParamTo != -1)
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + Name +"'");
    }

    /**
     * Accepts a Boolean directly; otherwise trims the text and maps "1"/"0" and case-insensitive
     * "true"/"false", so " TRUE " gives true; blank or any other text gives defaultValue.
     */
    public static boolean SafeToBool(final Object value, final boolean defaultValue){
        if(value == null)
            return defaultValue;
        else if(value instanceof Boolean) {
            return (boolean)value;
        }else {
            final String test = value.toString().trim();
            if(TextUtils.isEmpty(test))
                return defaultValue;
            else if(test.equals("1"))
                return true;
            else if(test.equals("0"))
                return false;
            // Locale.US keeps lowercasing the same whatever the device locale, as Turkish rules
            // would otherwise change the letter I.
            final String lowTest = test.toLowerCase(Locale.US);
            if(lowTest.equals("true"))
                return true;
            else if (lowTest.equals("false"))
                return false;
            return defaultValue;
        }
    }

    /**
     * Euclidean distance worked in double; (0,0) to (3,4) gives 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    public static float distance(int x1, int y1, int x2, int y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * An empty array sums to 0.
     */
    public static int sum(int[] ints) {
        int sum = 0;
        for (int i: ints) {
            sum += i;
        }
        return sum;
    }

    public static void loadNativeLibraries(final Context ctx) throws IOException{
        final Context context = ctx.getApplicationContext();
        loadNativeLibrary(context, OCR_PLUGIN_PACKAGE_NAME, "opencv_java", "1.0.0.0");
        loadNativeLibrary(context, OCR_PLUGIN_PACKAGE_NAME, "lept", "1.0.0.0");
        loadNativeLibrary(context, OCR_PLUGIN_PACKAGE_NAME, "tess", "1.0.0.0");
        loadNativeLibrary(context, OCR_PLUGIN_PACKAGE_NAME, "openalpr-native", "1.0.0.0");

    }

    /**
     * Tries the regular loader first, then a cached copy, then extracts from PackageName's APK
     * into the cache and tries again; if all fail the original UnsatisfiedLinkError is rethrown.
     * An empty libName does nothing.
     */
    public static void loadNativeLibrary(final Context context, String PackageName, final String libName, final String libVersion) throws IOException {

        if(TextUtils.isEmpty(libName))
            return;

        try {
            // Succeeds when the library is on the app's normal native search path.
            System.loadLibrary(libName);
            return;

        } catch (UnsatisfiedLinkError error) {
            if (TextUtils.isEmpty(PackageName)) {
                throw new IllegalArgumentException("Plugin package name must not be empty", error);
            }


            try {
                // Reuses a copy extracted by an earlier call, which skips scanning the APK.
                if (loadLibraryHack(context, libName, libVersion)) {
                    return;
                }
            } catch (UnsatisfiedLinkError ignored) {
                // A damaged cached copy is replaced below
            }

            // Copy the library out of the plugin APK into the cache directory
            copyNativeLibrary(context, PackageName, libName, libVersion);

            if (loadLibraryHack(context, libName, libVersion)) {
                return; // Success
            }

            // Rethrows the original loader error rather than a new one.
            throw error;
        }

    }

    /**
     * Looks for cache/native_libraries_hack/<abi>/lib<name><version>.so, e.g. libtess1.0.0.0.so,
     * trying ABIs in the device's preference order and loading the first file found; returns false
     * when none exists, while errors from System.load propagate.
     */
    private static boolean loadLibraryHack(final Context context, final String libName, final String libVersion) {
        final String[] ABIS = getSupportedAbis();
        File rootDir = getNativeLibrariesDirectory(context);

        for (String abi : ABIS) {
            File libDir = new File(rootDir, abi);
            File libFile = new File(libDir, "lib" + libName + libVersion + ".so");
            if (libFile.exists()) {
                System.load(libFile.getAbsolutePath());
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the library for every supported ABI that the plugin APK contains, once the plugin's
     * signatures are among the app's trusted ones (else SignatureException); loadLibraryHack
     * later picks the preferred one. If there is no match, nothing is copied and the retry fails.
     */
    private static void copyNativeLibrary(final Context context, String packageName, final String libName, final String libVersion) throws IOException {
        final String[] ABIS = getSupportedAbis();
        File rootDir = null;

        // An empty ABI list is refused before any directory is made.
        if (ABIS.length > 0) {
            rootDir = getNativeLibrariesDirectory(context);
            if (!rootDir.exists() && !rootDir.mkdirs()) {
                throw new RuntimeException("Cannot create native libraries directory");
            }
        } else {
            throw new RuntimeException("Cannot find a supported ABI");
        }

        String sourceApkPath;
        try {
            // sourceDir is the plugin's installed APK path, which is read as a zip below.
            sourceApkPath = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
            xoneApp.get().checkPluginSignatures(context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // A plugin package that cannot be found is wrapped in an unchecked exception.
            throw new RuntimeException(e);
        }
        // One pass over the APK collects every lib/<abi>/lib*.so entry; the loop then copies the
        // match for each supported ABI.
        NativeLibraryInfo libraryInfo = getNativeLibraries(sourceApkPath);

        // Now find each matching library file
        for (String abi : ABIS) {
            NativeLibraryInfo.LibraryData library = libraryInfo.findLibrary(libName, null, abi);
            if (library != null) {
                copyNativeLibrary(sourceApkPath, library, rootDir, libVersion);
            }
        }

    }

    /**
     * The system may clear the cache directory, after which the next load repeats the extraction.
     */
    private static File getNativeLibrariesDirectory(final Context context) {
        Context appContext = context.getApplicationContext();
        return new File(appContext.getCacheDir(), "native_libraries_hack");
    }

    /**
     * Rescans the APK as a stream up to the entry whose name equals the library's relative path,
     * writes it under rootDir/<abi>/ with libVersion inserted before .so, and stops after that
     * entry. E.g. lib/arm64-v8a/libtess.so becomes rootDir/arm64-v8a/libtess1.0.0.0.so, the name
     * loadLibraryHack looks for. An existing file is overwritten.
     */
    private static void copyNativeLibrary(final String sourceApkPath, final NativeLibraryInfo.LibraryData lib, File rootDir, final String libVersion) throws IOException {
        FileInputStream sourceApk = null;
        ZipInputStream sourceZip  = null;
        try {
            sourceApk = new FileInputStream(sourceApkPath);
            sourceZip = new ZipInputStream(sourceApk);
            ZipEntry entry = null;
            while( (entry = sourceZip.getNextEntry()) != null ) {
                String name = entry.getName();
                if (TextUtils.isEmpty(name)) {
                    sourceZip.closeEntry();
                    continue;
                } else if (!name.equals(lib.getLibraryRelativePath())) {
                    sourceZip.closeEntry();
                    continue;
                }

                FileOutputStream destination = null;
                try {
                    String entryPath = entry.getName();
                    // On a platform whose separator is /, any backslash in the entry name is
                    // normalized so the split below works.
                    if (File.separatorChar == '/') {
                        entryPath = entryPath.replace('\\', '/');
                    }

                    // An entry with no folder part is rejected.
                    int lastIndex = entryPath.lastIndexOf('/');
                    if (lastIndex < 0) {
                        throw new IllegalArgumentException("Malformed native library path");
                    }

                    String libName = entryPath.substring(lastIndex + 1);
                    lastIndex = libName.lastIndexOf(".so");
                    if (lastIndex < 0) {
                        throw new IllegalArgumentException("Malformed native library path, invalid extension");
                    }

                    libName = libName.substring(0, lastIndex) + libVersion + ".so";

                    File abiDir = new File(rootDir, lib.getAbi());
                    File libFile = new File(abiDir, libName);
                    File parentFile = libFile.getParentFile();
                    if (!parentFile.exists() && !parentFile.mkdirs()) {
                        throw new IOException("copyNativeLibrary(): Cannot create parent directory " + parentFile.getAbsolutePath());
                    }

                    destination = new FileOutputStream(libFile);

                    byte[] buffer = new byte[1024];
                    int bytes = 0;

                    // read returns -1 at the end of the current entry, so the loop copies just
                    // this entry in 1 KB chunks.
                    while ((bytes = sourceZip.read(buffer)) > 0) {
                        destination.write(buffer, 0, bytes);
                    }
                } finally {
                    closeSafely(destination);
                }

                // Only one entry can match, so the scan ends here.
                sourceZip.closeEntry();
                break;
            }
        } finally {
            // Closes the zip stream before the file stream under it.
            closeSafely(sourceZip, sourceApk);
        }
    }

    /**
     * Only entries under lib/ whose file name starts with lib and ends with .so count; the ABI is
     * the parent folder's name, so lib/x86/libtess.so records libtess.so for x86. Checked
     * exceptions are rethrown unchecked.
     */
    private static NativeLibraryInfo getNativeLibraries(String sourceApkPath){
        NativeLibraryInfo nativeLibraries = new NativeLibraryInfo();
        FileInputStream apkFile = null;
        ZipInputStream zipStream = null;
        try {
            apkFile = new FileInputStream(sourceApkPath);
            zipStream = new ZipInputStream(apkFile);
            ZipEntry entry = null;

            while ((entry = zipStream.getNextEntry()) != null) {

                String entryPath = entry.getName();
                if (TextUtils.isEmpty(entryPath)) {
                    zipStream.closeEntry();
                    continue;
                }
                File entryFile = new File(entryPath);
                String entryName = entryFile.getName();
                if (entryPath.startsWith("lib/")
                        && entryName.startsWith("lib")
                        && entryName.endsWith(".so")) {
                    String abiName = entryFile.getParentFile().getName();
                    NativeLibraryInfo.LibraryData library =
                            new NativeLibraryInfo.LibraryData(entryName, abiName, entryPath);
                    nativeLibraries.add(library);
                }

                zipStream.closeEntry();
            }

        }catch (RuntimeException ex){
            throw ex;
        }catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            closeSafely(zipStream, apkFile);
        }

        return nativeLibraries;
    }

    /**
     * Lists ABIs most preferred first: SUPPORTED_ABIS from Lollipop on, otherwise CPU_ABI plus
     * CPU_ABI2 when that is set.
     */
    private static String[] getSupportedAbis() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 0)
            return Build.SUPPORTED_ABIS;
        else if(!TextUtils.isEmpty(Build.CPU_ABI2))
            return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        return new String[]{Build.CPU_ABI};
    }

    /**
     * Rounds half away from zero by adding ±0.5 and truncating: 2.5 gives 3, -2.5 gives -3, 1.4
     * gives 1.
     */
    public static int round(float value){
        return (int) (value + ((value < 0) ? -0.5f : +0.5f));
    }

}
