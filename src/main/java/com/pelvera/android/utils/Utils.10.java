package com.pelvera.android.utils;
import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import androidx.core.content.res.ResourcesCompat;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import xone.utils.IniFileHandler;

public class Utils {
    public enum ScriptLanguage {
        JAVASCRIPT,
        VBSCRIPT,
    }

    /**
     * Returns the API level this applications targets.
     */
    public static int getTargetSdkVersion(Context context) {
        // Missing context, application context or application info all throw instead of returning
        // a default level.
        if (context == null) {
            throw new IllegalArgumentException("Context argument cannot be null");
        }

        Context applicationContext = context.getApplicationContext();

        if (applicationContext == null) {
            throw new NullPointerException("Cannot obtain application context");
        }

        ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();

        if (applicationInfo == null) {
            throw new NullPointerException("Cannot obtain application info");
        }

        return applicationInfo.targetSdkVersion;
    }

    public static void launchInstallationIntent(Context context, File file) throws IOException {
        Uri uri = getFileUri(context, file);

        // The content URI from getFileUri is only used when both the target SDK and the device are
        // at API 24 or later. The read grant lets the installer open it.
        if (getTargetSdkVersion(context) >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent result = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            result.setData(uri);
            result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(result);
        } else {
            try {
                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(promptInstall);
            } catch (ActivityNotFoundException e) {
                // The fallback uses a plain file URI instead of the content URI.
                DebugLog("XoneAndroidFramework", "An ActivityNotFoundException happened while trying to install APK. Retrying without using the FileProvider uri.");
                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // For API levels < Build.VERSION_CODES.N the APK is copied to external storage first
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // Checking external storage permission
                    if (!PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        throw new SecurityException("External storage permission is needed to install APKs on API levels < 24");
                    }

                    // Getting temp file
                    File tempApkFile = new File(Environment.getExternalStorageDirectory(), "temp.apk");

                    // And finally copying APK to temp file
                    copyFile(file, tempApkFile);

                    uri = Uri.fromFile(tempApkFile);
                } else {
                    uri = Uri.fromFile(file);
                }

                promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(promptInstall);
            }
        }
    }

    public static StringBuilder runCommand(CharSequence command) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command.toString());
        int exitCode = process.waitFor();

        // A non-zero exit code is thrown as RuntimeException with the command, the code and any
        // stderr text. Stdout is read only on success.
        if (exitCode != 0) {
            StringBuilder message = new StringBuilder();

            message.append("Command execution failed.\nCommand line: ")
                    .append(command)
                    .append("\nExit code: ")
                    .append(exitCode);

            StringBuilder errorText = getCommandErrorText(process);

            if (!TextUtils.isEmpty(errorText)) {
                message.append("\nError message: ").append(errorText);
            }

            throw new RuntimeException(message.toString());
        }

        return getCommandOutputText(process);
    }

    private static StringBuilder getCommandOutputText(Process process) throws IOException {
        InputStream inputStream = process.getInputStream();

        try {
            return getCommandText(inputStream);
        } finally {
            closeSafely(inputStream);
        }
    }

    private static StringBuilder getCommandErrorText(Process process) throws IOException {
        InputStream errorStream = process.getErrorStream();

        try {
            return getCommandText(errorStream);
        } finally {
            closeSafely(errorStream);
        }
    }

    // Reads all lines of the stream, concatenated without line separators
    private static StringBuilder getCommandText(InputStream stream) throws IOException {
        if (stream == null) {
            return new StringBuilder();
        }

        InputStreamReader streamReader = null;
        BufferedReader reader = null;

        try {
            streamReader = new InputStreamReader(stream);
            reader = new BufferedReader(streamReader);

            StringBuilder result = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            return result;
        } finally {
            closeSafely(reader, streamReader, stream);
        }
    }

    public static String bytesToHexString(byte[] fileBytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        StringBuilder hexString = new StringBuilder();

        for (byte fileByte : fileBytes) {
            // Masking with 0xFF stops sign extension. Without it, byte -1 would shift to an index
            // past the table. With it, -1 gives "FF".
            int v = fileByte & 0xFF;
            hexString.append(hexArray[v >>> 4]).append(hexArray[v & 0x0F]);
        }

        return hexString.toString();
    }

    public static boolean isWatchDevice(Context context) {
        // Devices below API 20 are always reported as not being watches.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return context.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.type.watch");
        }

        return false;
    }

    public static boolean isRoundScreen(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return context.getApplicationContext().getResources().getBoolean(R.bool.is_round_screen);
        }

        return false;
    }

    public static Typeface getDefaultTypeface(Context context) {
        return ResourcesCompat.getFont(context.getApplicationContext(), R.font.quicksand_book);
    }

    public static String bytesToJavaHexArrayInitializer(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        StringBuilder hexString = new StringBuilder();

        for (byte aByte : bytes) {
            int v = aByte & 0xFF;
            hexString
                    .append("(byte) 0x")
                    .append(hexArray[v >>> 4])
                    .append(hexArray[v & 0x0F])
                    .append(", ");
        }

        String result = hexString.toString();

        // The trailing separator is removed. {1, -2} gives "(byte) 0x01, (byte) 0xFE", and an
        // empty array gives "".
        return result.endsWith(", ") ? result.substring(0, result.lastIndexOf(", ")) : result;
    }

    public static byte[] reverseAsciiStringToBytes(String arg) throws CharacterCodingException {
        return reverseStringToBytes(arg, "ASCII");
    }

    public static byte[] reverseUtf7StringToBytes(String arg) throws CharacterCodingException {
        return reverseStringToBytes(arg, "UTF-7");
    }

    public static byte[] reverseUtf8StringToBytes(String arg) throws CharacterCodingException {
        return reverseStringToBytes(arg, "UTF-8");
    }

    public static byte[] reverseStringToBytes(String arg, String charSet) throws CharacterCodingException {
        CharsetEncoder encoder = Charset.forName(charSet).newEncoder();

        // REPORT makes characters the charset cannot encode throw CharacterCodingException instead
        // of being replaced. An unknown charset name fails in Charset.forName.
        encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        encoder.onMalformedInput(CodingErrorAction.REPORT);

        ByteBuffer bb = encoder.encode(CharBuffer.wrap(arg));
        // Only the remaining bytes are copied, because the buffer's backing array can be larger
        // than the encoded data.
        byte[] result = new byte[bb.remaining()];

        bb.get(result);

        return result;
    }

    @Deprecated
    public static boolean isPluginEmbedded(Context context, String pluginId) {
        // Returns true when no package named pluginId is installed, and false when it is.
        boolean bResult = true;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pluginId, 0);

            if (info != null) {
                bResult = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            bResult = true;
        }

        return bResult;
    }

    @Deprecated
    public static Bitmap resizeBitmap(Bitmap source, int maxWidth, int maxHeight) {
        int originalWidth = source.getWidth();
        int originalHeight = source.getHeight();

        Matrix matrix = new Matrix();

        // Width and height are scaled independently, so aspect ratio is not kept. A 200x100 source
        // with max 100x100 scales by 0.5 and 1.0, giving 100x100.
        matrix.postScale(1.0f * maxWidth / originalWidth, 1.0f * maxHeight / originalHeight);

        Bitmap result = Bitmap.createBitmap(source, 0, 0, originalWidth, originalHeight, matrix, false);

        // The source is recycled only when the size changes, because with equal sizes and an
        // identity matrix Bitmap.createBitmap may return the source itself. Callers must not use
        // source after this call unless the size was unchanged.
        if (originalWidth != maxWidth || originalHeight != maxHeight) {
            recycleBitmapSafely(source);
        }

        return result;
    }

    public static boolean isLaunchedFromHome(Intent launchIntent) {
        return launchIntent != null && launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static boolean runLiveService(Context context, Class<?> serviceClass, Intent launchIntent, String source) {
        boolean manualLaunch = isLaunchedFromHome(launchIntent);
        Context appContext = context.getApplicationContext();

        // A launch from the home screen starts the service even when it is already running, so it
        // receives manual_launch set to true.
        if (isLiveServiceRunning(appContext, serviceClass) && !manualLaunch) {
            return false;
        }

        Intent intent = new Intent(appContext, serviceClass);

        intent.putExtra("source", source);
        intent.putExtra("manual_launch", manualLaunch);

        try {
            // startService returns null when no matching service exists, so false means nothing
            // was started.
            return appContext.startService(intent) != null;
        } catch (IllegalStateException e) {
            // Android 8.0 and later throw IllegalStateException from startService for apps in the
            // background when targeting API 26 or above. The retry goes through
            // startForegroundService, and the platform requires such a service to call
            // startForeground promptly. The isForegroundService extra marks this path for the
            // service.
            if (getTargetSdkVersion(appContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Utils.DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                intent.putExtra("isForegroundService", true);

                return appContext.startForegroundService(intent) != null;
            } else {
                throw e;
            }
        }
    }

    public static boolean runLiveService(Context context, String pluginId, String clsName, boolean manual_launch, String source) {
        Context appContext = context.getApplicationContext();

        if (isLiveServiceRunning(appContext, clsName)) {
            return false;
        }

        Intent intent = new Intent();

        intent.setClassName(pluginId, clsName);
        intent.putExtra("source", source);
        intent.putExtra("manual_launch", manual_launch);

        try {
            return appContext.startService(intent) != null;
        } catch (IllegalStateException e) {
            if (getTargetSdkVersion(appContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Utils.DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                intent.putExtra("isForegroundService", true);

                return appContext.startForegroundService(intent) != null;
            } else {
                throw e;
            }
        }
    }

    public static boolean runLiveService(Context context, Class<?> serviceClass, boolean manual_launch, String source) {
        Context appContext = context.getApplicationContext();

        if (isLiveServiceRunning(appContext, serviceClass)) {
            return false;
        }

        Intent intent = new Intent(appContext, serviceClass);

        intent.putExtra("source", source);
        intent.putExtra("manual_launch", manual_launch);

        try {
            return appContext.startService(intent) != null;
        } catch (IllegalStateException e) {
            if (getTargetSdkVersion(appContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Utils.DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                intent.putExtra("isForegroundService", true);

                return appContext.startForegroundService(intent) != null;
            } else {
                throw e;
            }
        }
    }

    private static boolean isLiveServiceRunning(Context context, Class<?> serviceClass) {
        return isLiveServiceRunning(context, serviceClass.getName());
    }

    private static boolean isLiveServiceRunning(Context context, String serviceClassName) {
        Context appContext = context.getApplicationContext();
        ActivityManager manager = getActivityManager(appContext);
        // On newer Android versions getRunningServices reports only the caller's own services. A
        // match needs both this package name and the exact class name.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        //noinspection ConstantConditions
        for (int i = 0; i < runningServices.size(); i++) {
            if (appContext.getPackageName().equals(runningServices.get(i).service.getPackageName()) && serviceClassName.equals(runningServices.get(i).service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    public static ActivityManager getActivityManager(Context context) {
        ActivityManager result = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        if (result == null) {
            throw new NullPointerException("Cannot obtain ActivityManager service");
        }

        return result;
    }

    public static String explainQueryPlan(SQLiteOpenHelper openHelper, CharSequence query) {
        if (TextUtils.isEmpty(query)) {
            return "";
        }

        //noinspection ConstantConditions
        SQLiteDatabase db = openHelper.getReadableDatabase();

        try {
            return explainQueryPlan(db, query);
        } finally {
            // The database taken from the helper is closed even when the query fails.
            closeSQLiteDatabaseSafely(db);
        }
    }

    public static String explainQueryPlan(SQLiteDatabase db, String tableName, String[] projection, String selection, String[] selectionArgs) {
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("SELECT ");

        for (int i = 0; i < projection.length; i++) {
            queryBuilder.append(projection[i]);

            if (i < projection.length - 1) {
                queryBuilder.append(',');
            }
        }

        queryBuilder.append(" FROM ").append(tableName);

        // Each argument replaces the next '?' in order and is inserted verbatim, without quotes.
        // "a = ? AND b = ?" with {"1", "x"} becomes "a = 1 AND b = x". projection and
        // selectionArgs must not be null.
        for (String selectionArg : selectionArgs) {
            selection = selection.replaceFirst("\\?", selectionArg);
        }

        queryBuilder.append(" WHERE ").append(selection);

        return explainQueryPlan(db, queryBuilder);
    }

    public static String explainQueryPlan(SQLiteDatabase db, CharSequence query) {
        if (TextUtils.isEmpty(query)) {
            return "";
        }

        Cursor cursor = null;

        try {
            //noinspection ConstantConditions
            cursor = db.rawQuery("EXPLAIN QUERY PLAN " + query, null);

            // A plan with no rows gives an empty string, the same as an empty query.
            if (!cursor.moveToFirst()) {
                return "";
            }

            StringBuilder result = new StringBuilder();
            int detailColumnIndex = cursor.getColumnIndex("detail");

            // Each plan row becomes one line ending in '\n'. A null detail yields an empty line,
            // so the row count is kept.
            do {
                String detail = cursor.getString(detailColumnIndex);

                if (detail == null) {
                    detail = "";
                }

                result.append(detail).append('\n');
            } while (cursor.moveToNext());

            return result.toString();
        } finally {
            Utils.closeCursorSafely(cursor);
        }
    }

    public static MappedByteBuffer toMappedByteBuffer(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File parameter cannot be null");
        }

        if (!file.exists()) {
            throw new IllegalArgumentException("File " + file.getAbsolutePath() + " does not exist");
        }

        if (!file.isFile()) {
            throw new IllegalArgumentException("Path " + file.getAbsolutePath() + " is not a file");
        }

        RandomAccessFile raf = null;
        FileChannel channel = null;

        try {
            raf = new RandomAccessFile(file, "r");
            channel = raf.getChannel();

            //noinspection ConstantConditions
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (Exception e) {
            // The throw keyword lets the compiler treat this branch as ending the method.
            throw ExceptionUtils.throwUnchecked(e);
        } finally {
            // A mapping stays valid after its channel is closed, so closing here does not affect
            // the returned buffer.
            closeSafely(channel, raf);
        }
    }

    public static void setLastAppExecutedField (Context ctx, String strValue, String strField) throws IOException {
        File iniFile = new File(ctx.getApplicationContext().getFilesDir(), "lastexecuted.ini");

        // The file is created empty first so the handler always has a file to load. Each call
        // rewrites the whole file.
        if (!iniFile.exists()) {
            if (!iniFile.createNewFile()) {
                throw new IOException("Cannot create file " + iniFile.getAbsolutePath());
            } // fi
        } // fi

        IniFileHandler iniFileHandler = new IniFileHandler(iniFile);
        iniFileHandler.setValue(strField, strValue);
        iniFileHandler.save(iniFile);
    }

    public static String getLastAppExecutedField (Context ctx, String strField, String def) throws IOException {
        File iniFile = new File(ctx.getApplicationContext().getFilesDir(), "lastexecuted.ini");

        if (!iniFile.exists()) {
            return def;
        } // fi

        IniFileHandler iniFileHandler = new IniFileHandler(iniFile);
        String value = iniFileHandler.getValue(strField);

        // A missing file, key or empty value all yield def.
        return !TextUtils.isEmpty(value) ? value : def;
    }

    /**
     * Returns a temporary folder: the cache directory when both the target SDK
     * and the device are at API level 29 or later, otherwise the xone/tmpfolder
     * directory in external storage, which is created if needed.
     *
     * @param context The application context
     * @return A valid File object
     * @throws IOException If the external storage folder cannot be created
     */
    public static File getTempFolder(Context context) throws IOException {
        Context applicationContext = context.getApplicationContext();

        if (getTargetSdkVersion(applicationContext) >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return applicationContext.getCacheDir();
        } else {
            File tmpFolder = new File(Environment.getExternalStorageDirectory(), "xone/tmpfolder");

            if (tmpFolder.exists()) {
                return tmpFolder;
            } else if (!tmpFolder.mkdirs()) {
                if (!tmpFolder.canWrite()) {
                    throw new IOException("Cannot create directory " + tmpFolder.getAbsolutePath() + ", write permission for this folder is not granted");
                } else {
                    throw new IOException("Cannot create directory " + tmpFolder.getAbsolutePath());
                }
            }

            return tmpFolder;
        }
    }

    /**
     * Copies values between fromIndex and toIndex.
     */
    public static byte[] copyBufferRange(byte[] original, int fromIndex, int toIndex) {
        int newLength = toIndex - fromIndex;

        // An empty range (fromIndex equal to toIndex) is allowed and returns an empty array.
        if (newLength < 0) {
            throw new IllegalArgumentException(fromIndex + " > " + toIndex);
        }

        byte[] copy = new byte[newLength];

        // Bytes past the end of original are left as zero. With length 5, fromIndex 3 and toIndex
        // 7, the copy has 4 bytes and only the first 2 come from original. fromIndex must not
        // exceed original.length, or the copy length is negative and arraycopy throws.
        System.arraycopy(original, fromIndex, copy, 0, Math.min(original.length - fromIndex, newLength));

        return copy;
    }

    public static ArrayList<String> getAllInstalledLicenseNumbers(Context context) throws IOException {
        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();

        ApplicationInfo applicationInfo;

        try {
            applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }

        @SuppressWarnings("ConstantConditions")
        File[] lstFiles = new File(applicationInfo.dataDir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if ((f != null) && (f.exists()) && (f.isDirectory())) {
                    String fName = f.getName();

                    if (TextUtils.isEmpty(fName)) {
                        return false;
                    }

                    if (!fName.startsWith("app_")) {
                        return false;
                    }

                    File fLicense = new File(f, "/license.ini");

                    return fLicense.exists() && fLicense.isFile();
                }

                return false;
            }
        });

        // No matching directories gives an empty list, never null.
        if ((lstFiles == null) || (lstFiles.length <= 0)) {
            return new ArrayList<>();
        }

        ArrayList<String> reusltList = new ArrayList<>();

        for (File f : lstFiles) {
            if (f != null) {
                File fLicense = new File(f, "license.ini");
                IniFileHandler iniHandler = new IniFileHandler(fLicense);
                String license = iniHandler.getValue("License");

                // Entries without a License value are skipped. Order follows listFiles, which is
                // not sorted.
                if (!TextUtils.isEmpty(license)) {
                    reusltList.add(license);
                }
            }
        }

        return reusltList;
    }

    public static String getReplicaInventaryDeviceInfo(Context context, boolean isJson) {
        DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
        StringBuilder text = new StringBuilder();

        // In JSON mode the text is only wrapped in double quotes.
        if (isJson) {
            text.append('"');
        }

        text.append(Build.MANUFACTURER).append(" ");

        // MODEL falls back to DEVICE. If both are empty, two spaces end up next to each other.
        if (!TextUtils.isEmpty(Build.MODEL)) {
            text.append(Build.MODEL);
        } else if (!TextUtils.isEmpty(Build.DEVICE)) {
            text.append(Build.DEVICE);
        }

        // With 1080 by 1920 pixels this ends in "Display:1080X1920".
        text.append(" ")
                .append(Build.PRODUCT)
                .append(" Display:")
                .append(displayMetrics.widthPixels)
                .append("X")
                .append(displayMetrics.heightPixels);

        if (isJson) {
            text.append('"');
        }

        return text.toString();
    }

    public static void DebugLogStackTrace() {
        // The throwable is never thrown. It only records the current call stack so it can be
        // printed.
        new StackTraceException().printStackTrace();
    }

    private static class StackTraceException extends Throwable {
        public StackTraceException() {
        }
    }

    public static boolean hasFlag(int flags, int flag) {
        // True only when every bit of flag is set. Flags 0b0110 with flag 0b0100 is true, and with
        // flag 0b0011 it is false. A flag of 0 is always true.
        return ((flags & flag) == flag);
    }

    public static boolean checkMask(int mask, int characteristics) {
        // True when any bit overlaps. Mask 0b0110 with 0b0011 is true.
        return (mask & characteristics) > 0;
    }

    public static int getZoom(int zoom, int screenSize) {
        // Zero or negative zoom is returned unchanged. A positive zoom is a percentage of
        // screenSize, truncated: zoom 50 with screenSize 720 gives 360.
        return (zoom <= 0)?zoom:(int) (zoom * (screenSize / 100.0f));
    }

    public static boolean isTaskKillerInstalled (Context ctx) {
        return false;
    }

} // Class Utils
