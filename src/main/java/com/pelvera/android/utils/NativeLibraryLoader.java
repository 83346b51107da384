/*
 * Loads a native library by name, and falls back to a copy extracted from another installed
 * package's APK when System.loadLibrary cannot find it. The fallback first looks for an already
 * extracted file under a per-ABI folder in the app cache. If none is there, it resolves the plugin
 * package's APK and passes its signatures to xoneApp for checking. It then scans the APK's
 * lib/<abi>/ entries, copies each matching library for every supported ABI into the cache with the
 * postfix inserted before .so, and retries the cache lookup. The copy step and the lookup step
 * must agree on the path <cache>/native_libraries_hack/<abi>/lib<name><postfix>.so.
 */
package com.pelvera.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NativeLibraryLoader {

    /**
     * Returns quietly when libraryName is empty or the library loads by name; only the fallback
     * needs a non-empty plugin package name. Example: libraryName "foo" and postfix "_p" first try
     * <abi>/libfoo_p.so in the cache. If that is missing, libfoo.so is extracted from the plugin
     * APK under that new name and tried again, and if it still cannot be found the first
     * UnsatisfiedLinkError is rethrown.
     */
    public static void loadNativeLibrary(Context ctx, String pluginPkgName, String libraryName, String libraryPostfix) throws IOException {
        if (TextUtils.isEmpty(libraryName))
            return;
        try {
            System.loadLibrary(libraryName);
            return;
        } catch (UnsatisfiedLinkError e) {
            if (TextUtils.isEmpty(pluginPkgName)) {
                throw new IllegalArgumentException("Plugin package name must not be empty", e);
            }

            if (!loadLibraryHack(ctx, libraryName, libraryPostfix)) {
                // The original loadLibrary failure is rethrown when the extracted copy still
                // cannot be found; an IOException from the copy step propagates instead.
                final UnsatisfiedLinkError error = e;
                copyNativeLibrary(ctx, pluginPkgName, libraryName, libraryPostfix);
                if (!loadLibraryHack(ctx, libraryName, libraryPostfix))
                    throw error;
            }
        }
    }

    /**
     * ABIs are tried in the device's preference order and the first cached file that exists is
     * loaded, so a copy for a preferred ABI wins over one for a secondary ABI. Returns false only
     * when no file exists; a file that exists but cannot be loaded throws from System.load.
     */
    private static boolean loadLibraryHack(Context ctx, String libName, String libraryPostfix) {
        String[] abis = getSupportedAbis();

        File rootDir = getNativeLibrariesDirectory(ctx);
        for (String abi : abis) {
            File abiDir = new File(rootDir, abi);
            File libFile = new File(abiDir, "lib" + libName + libraryPostfix + ".so");
            if (libFile.exists()) {
                System.load(libFile.getAbsolutePath());
                return true;
            }
        }

        return false;
    }

    /**
     * Any failure to read the plugin's package info, including a missing package or a signature
     * check that throws, is rethrown unchecked before the APK is opened. Libraries are looked up
     * by their plain name (findLibrary gets no postfix), and a copy is made for every supported
     * ABI the APK contains, not just the first.
     */
    private static void copyNativeLibrary(Context ctx, String pluginPkgName, String libraryName, String libraryPostfix) throws IOException {
        String[] abis = getSupportedAbis();

        if (abis.length <= 0)
            throw new RuntimeException("Cannot find a supported ABI");

        File rootDir = getNativeLibrariesDirectory(ctx);
        if (!rootDir.exists()) {
            if (!rootDir.mkdirs()) {
                throw new IOException("Cannot create native libraries directory");
            }
        }

        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(pluginPkgName, 0);
            xoneApp.get().checkPluginSignatures(pm.getPackageInfo(pluginPkgName, PackageManager.GET_SIGNATURES).signatures);
        } catch (Exception e) {
            throw ExceptionUtils.throwUnchecked(e);
        }

        // sourceDir is the path of the plugin's base APK, which is read as a zip below.
        String apkFile = info.sourceDir;

        NativeLibraryInfo libs = getNativeLibraries(apkFile);

        for (String abi : abis) {
            LibraryData library = libs.findLibrary(libraryName,
                                                   null,
                                                   abi);

            if (library != null) {
                copyNativeLibrary(apkFile, library, rootDir, libraryPostfix);
            }
        }
    }

    /**
     * The application context's cache directory holds the folder, so if the system clears the
     * cache, the next fallback load extracts the library again.
     */
    private static File getNativeLibrariesDirectory(Context ctx) {
        Context appCtx = ctx.getApplicationContext();

        return new File(appCtx.getCacheDir(),
                        "native_libraries_hack");
    }

    /**
     * Streams through the APK until it reaches the entry whose name equals libData's relative
     * path. It writes that entry to rootDir/<abi>/ with the postfix inserted before .so and stops
     * after it; if no entry matches, nothing is written and no error is raised. Example:
     * lib/armeabi-v7a/libfoo.so with postfix _p becomes <rootDir>/armeabi-v7a/libfoo_p.so.
     */
    private static void copyNativeLibrary(String apkFile, LibraryData libData, File rootDir, String libraryPostfix) throws IOException {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        try {
            fis = new FileInputStream(apkFile);
            zis = new ZipInputStream(fis);

            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                String path = entry.getName();
                if (TextUtils.isEmpty(path)) {
                    zis.closeEntry();
                    continue;
                }

                if (!path.equals(libData.getLibraryRelativePath())) {
                    zis.closeEntry();
                    continue;
                }

                String libPath = entry.getName();

                // Backslashes become forward slashes, so the last-separator search below also
                // handles entry names written with backslashes.
                if (File.separatorChar == '/')
                    libPath = libPath.replace('\\', '/');

                // getLibName
                int firstIndex = libPath.lastIndexOf('/');
                if (firstIndex < 0)
                    throw new IllegalArgumentException("Malformed native library path");

                String intmp = libPath.substring(firstIndex + 1);

                // lastIndexOf finds the final .so, so only that suffix is replaced and the rest of
                // the name is kept.
                int lastIndex = intmp.lastIndexOf(".so");
                if (lastIndex < 0)
                    throw new IllegalArgumentException("Malformed native library path, invalid extension");


                intmp = intmp.substring(0, lastIndex);
                intmp = intmp + libraryPostfix + ".so";

                File dstDir = new File(rootDir, libData.getAbi());
                File dstFile = new File(dstDir, intmp);

                File parent = dstFile.getParentFile();
                if (parent != null) {
                    if (!parent.exists()) {
                        if (!parent.mkdirs()) {
                            throw new IOException("copyNativeLibrary(): Cannot create parent directory " +
                                                  parent.getAbsolutePath());
                        }
                    }
                }

                // An existing file with the same name is overwritten.
                FileOutputStream fos = new FileOutputStream(dstFile);

                byte[] buffer = new byte[1024];
                try {
                    // lastIndex is reused as the byte count of each read; reading stops at the end
                    // of the current zip entry, where read returns -1.
                    while ((lastIndex = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, lastIndex);
                    }
                } finally {
                    closeSafely(fos);
                }

                zis.closeEntry();
                break;

            } // while

        } finally {
            // The zip stream is closed before the file stream beneath it.
            Utils.closeSafely(zis, fis);
        }
    }

    /**
     * Lists the native libraries in an APK by keeping entries under lib/ whose file name starts
     * with lib and ends with .so. The ABI is the entry's parent folder, so lib/x86/libfoo.so
     * yields name libfoo.so and ABI x86. Exceptions are held until both streams are closed;
     * runtime ones are then rethrown as they are and checked ones through
     * ExceptionUtils.throwUnchecked.
     */
    private static NativeLibraryInfo getNativeLibraries(String apkFile) {
        NativeLibraryInfo libs = new NativeLibraryInfo();

        RuntimeException rex = null;
        Exception ex = null;
        FileInputStream fis = null;
        ZipInputStream zis = null;

        try {
            fis = new FileInputStream(apkFile);
            zis = new ZipInputStream(fis);

            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                String path = entry.getName();
                if (TextUtils.isEmpty(path)) {
                    zis.closeEntry();
                    continue;
                }

                File file = new File(path);
                String fileName = file.getName();

                if (path.startsWith("lib/") &&
                        fileName.startsWith("lib") &&
                        fileName.endsWith(".so")) {

                    File abiFile = file.getParentFile();
                    if (abiFile == null)
                        throw new IllegalArgumentException("Cannot obtain ABI for native library " + fileName);

                    String abi = abiFile.getName();

                    libs.add(new LibraryData(fileName, abi, path));
                }

                zis.closeEntry();
            }

        } catch (RuntimeException e) {
            rex = e;
        } catch (Exception e) {
            ex = e;
        } finally {
            closeSafely(zis, fis);
        }

        if (rex != null)
            throw rex;

        if (ex != null)
            throw ExceptionUtils.throwUnchecked(ex);

        return libs;
    }

    /**
     * On API 21 and later, returns Build.SUPPORTED_ABIS, which lists ABIs in preference order.
     * Older devices, or an empty list, fall back to CPU_ABI followed by CPU_ABI2 when that is set.
     * This order decides which cached copy loadLibraryHack loads first.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getSupportedAbis() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
                (Build.SUPPORTED_ABIS.length > 0))
            return Build.SUPPORTED_ABIS;

        if (!TextUtils.isEmpty(Build.CPU_ABI2))
            return new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        else
            return new String[] { Build.CPU_ABI };
    }

    /**
     * Closes each non-null argument in order and prints any failure instead of throwing, so later
     * arguments are still closed. Each array slot is set to null, which also clears an array the
     * caller passed in.
     */
    public static void closeSafely(Closeable... closeables) {
        if (closeables == null)
            return;
        if (closeables.length <= 0)
            return;

        for (int i = 0; i < closeables.length; i++) {
            try {
                if (closeables[i] == null)
                    continue;
                closeables[i].close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            closeables[i] = null;
        }
    }

    /**
     * One .so entry found in an APK: its bare file name such as libfoo.so, its ABI folder name,
     * and its full entry path, which the copy step uses to find the entry again.
     */
    public static class LibraryData {
        private final String sName;
        private final String sAbi;
        private final String sLibraryRelativePath;

        public LibraryData(String name, String abi, String path) {
            this.sName = name;
            this.sAbi = abi;
            this.sLibraryRelativePath = path;
        }

        public String getName() {
            return this.sName;
        }

        public String getAbi() {
            return this.sAbi;
        }

        public String getLibraryRelativePath() {
            return this.sLibraryRelativePath;
        }
    }

    public static class NativeLibraryInfo extends ArrayList<LibraryData> {
        /**
         * Returns the first entry whose file name and ABI both match exactly, or null for an empty
         * name or no match; an empty postfix searches for lib<name>.so.
         */
        public LibraryData findLibrary(String name, String libraryPostfix, String abi) {
            if (TextUtils.isEmpty(name))
                return null;

            for (LibraryData lib : this) {
                String librarySearchName = TextUtils.isEmpty(libraryPostfix) ?
                                            "lib" + name + ".so" :
                                            "lib" + name + libraryPostfix + ".so";

                if (lib.getName().equals(librarySearchName) &&
                    lib.getAbi().equals(abi))
                    return lib;
            }

            return null;
        }
    }
}
