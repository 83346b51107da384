package com.pelvera.android.utils;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import xone.utils.JsonUtils;

public class Utils {

    private static String sCompilationFlavor;
    private static String sBuildType;

    /**
     * Each throwable's trace is followed by an extra newline, leaving a blank line between
     * entries. A null or empty list gives "".
     */
    public static String getThrowableStackTrace(ArrayList<Throwable> lst) {

        if (null == lst || lst.size() <= 0)
            return "";

        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);

            for (Throwable what : lst) {
                what.printStackTrace(printWriter);
                printWriter.append('\n');
            }

            return stringWriter.toString();
        } finally {
            closeSafely(printWriter, stringWriter);
        }
    }

    public static String getThrowableStackTrace(Throwable ex) {

        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            ex.printStackTrace(printWriter);
            return stringWriter.toString();

        } finally {
            closeSafely(printWriter, stringWriter);
        }
    }

    public static String getThrowableFullStackTrace(Throwable throwable) {
        if (null == throwable)
            return "";

        StringWriter stringWriter = new StringWriter();

        // Output always starts with a newline, so the trace begins on its own line when appended
        // to a log message.
        stringWriter.write('\n');

        StackTraceElement[] stackTrace = throwable.getStackTrace();
        if (null != stackTrace && stackTrace.length > 0) {
            // getClass() prints as "class java.lang.IllegalStateException", so a header reads
            // "class java.lang.IllegalStateException: bad state". A null message prints as "null".
            stringWriter.write(throwable.getClass() + ": "
                    + throwable.getMessage());
            stringWriter.write('\n');

            for (StackTraceElement stackTraceElement : stackTrace) {
                // Each frame looks like "    at com.a.B.run(B.java:42)".
                stringWriter
                        .write("    at "
                                + stackTraceElement.getClassName()
                                + "."
                                + stackTraceElement.getMethodName()
                                + "("
                                + stackTraceElement.getFileName()
                                + ":"
                                + stackTraceElement.getLineNumber()
                                + ")");
                stringWriter.write('\n');
            }
        }

        // Walks the cause chain after the top-level throwable. A link with an empty stack trace is
        // skipped entirely, header included, and the walk goes on to its cause.
        throwable = throwable.getCause();
        while (null != throwable) {
            stackTrace = throwable.getStackTrace();

            if (null == stackTrace || stackTrace.length <= 0) {
                throwable = throwable.getCause();
                continue;
            }

            stringWriter.write("Caused by:");
            stringWriter.write('\n');
            stringWriter.write(throwable.getClass() + ": "
                    + throwable.getMessage());
            stringWriter.write('\n');

            for (StackTraceElement stackTraceElement : stackTrace) {
                stringWriter
                        .write("    at "
                                + stackTraceElement.getClassName()
                                + "."
                                + stackTraceElement.getMethodName()
                                + "("
                                + stackTraceElement.getFileName()
                                + ":"
                                + stackTraceElement.getLineNumber()
                                + ")");
                stringWriter.write('\n');
            }

            throwable = throwable.getCause();
        }

        return stringWriter.toString();
    }

    public static void printFullStackTrace(Throwable e) {
        if (null == e)
            return;

        String stackTrace = getThrowableFullStackTrace(e);
        if (TextUtils.isEmpty(stackTrace))
            return;

        System.err.print(stackTrace);
    }

    /**
     * Yields "IOException(): disk full", or just "IOException" when the message is null or empty.
     */
    public static String getThrowableMessage(Throwable e) {
        if (null == e)
            return "";

        String exceptionName = e.getClass().getSimpleName();
        String errorMessage = e.getMessage();

        if (!TextUtils.isEmpty(errorMessage))
            exceptionName += "(): " + errorMessage;

        return exceptionName;
    }

    /**
     * Values come from Debug.MemoryInfo totals, which are in kilobytes. Below API 16 an object
     * with only an "Error" key is returned instead of throwing.
     */
    public static JSONObject getProcessRamSize(Context act) throws JSONException {
        if (android.os.Build.VERSION.SDK_INT < 16)
            return new JSONObject().put("Error", "Android version not supported");

        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) getService(act, Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] array = activityManager.getProcessMemoryInfo(new int[]{pid});

        int pss = array[0].getTotalPss();
        int priv = array[0].getTotalPrivateDirty();
        int shared = array[0].getTotalSharedDirty();

        return new JSONObject().put("PSS",
                pss).put("PRIV", priv).put("SHARED", shared);

    }

    public static JSONObject getProcessRamStack(Context act) throws JSONException {

        JSONObject result = new JSONObject();

        if (Build.VERSION.SDK_INT < 16) {
            result.put("Error", "Android version not supported");
            return result;
        }

        ActivityManager activityManager = (ActivityManager) getService(act, Context.ACTIVITY_SERVICE);
        // getMemoryClass() reports the per-app heap limit in megabytes, unlike the Runtime figures
        // below, which are in bytes.
        long mheapSize = activityManager.getMemoryClass();
        int pid = android.os.Process.myPid();

        Debug.MemoryInfo[] array = activityManager.getProcessMemoryInfo(new int[]{pid});

        int pss = array[0].getTotalPss();
        int priv = array[0].getTotalPrivateDirty();
        int shared = array[0].getTotalSharedDirty();

        Runtime runtime = Runtime.getRuntime();

        // maxMemory is the most the VM heap may grow to. USED counts only memory taken within the
        // heap allocated so far.
        long total = runtime.maxMemory();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long free = runtime.freeMemory();

        result.put("TOTAL", total);
        result.put("MAX", mheapSize);
        result.put("USED", used);
        result.put("FREE", free);

        return result;
    }

    public static String formatMemoryResponse(Context act, String text) throws JSONException {
        JSONObject memoryContent = getProcessRamStack(act);

        StringBuilder response = new StringBuilder(text);
        response.append("\r\n");
        // The first column is unpadded and the next two are right-aligned in 12 characters. The
        // header and value rows use the same format so they line up as long as the first values
        // stay short.
        response.append(String.format("%s%12s%12s", "MAX", "USED", "FREE"));
        response.append("\r\n");
        response.append(String.format(
                "%s%12s%12s",
                android.text.format.Formatter.formatShortFileSize(act,
                        JsonUtils.SafeGetLong(memoryContent, "MAX")),
                android.text.format.Formatter.formatShortFileSize(act,
                        JsonUtils.SafeGetLong(memoryContent, "USED")),
                android.text.format.Formatter.formatShortFileSize(act,
                        JsonUtils.SafeGetLong(memoryContent, "FREE"))
        ));

        return response.toString();
    }

    public static String formatMemoryResponseSize(Context act, String text) throws JSONException {
        JSONObject memoryContent = getProcessRamSize(act);

        StringBuilder response = new StringBuilder(text);
        response.append("\r\n");
        response.append(String.format("%s%12s%12s", "PSS", "PRIV", "SHARED"));
        response.append("\r\n");
        response.append(String.format(
                "%s%12s%12s",
                JsonUtils.SafeGetString(memoryContent, "PSS", "0"),
                JsonUtils.SafeGetString(memoryContent, "PRIV", "0"),
                JsonUtils.SafeGetString(memoryContent, "SHARED", "0")
        ));

        return response.toString();
    }

    @Nullable
    public static CharSequence SafeGetText(TextView textView) {
        return SafeGetText(textView, null);
    }

    @Nullable
    public static CharSequence SafeGetText(TextView textView, CharSequence defaultValue) {
        if (null == textView)
            return defaultValue;

        CharSequence charSequence = textView.getText();
        if (TextUtils.isEmpty(charSequence))
            return defaultValue;

        return charSequence;
    }

    public static void setBuildType(String buildType) {
        sBuildType = buildType;
    }

    /**
     * Both a null and an empty value read back as "".
     */
    public static String getBuildType() {
        if (TextUtils.isEmpty(sBuildType))
            return "";

        return sBuildType;
    }

    public static void setCompilationFlavor(String compilationFlavor) {
        sCompilationFlavor = compilationFlavor;
    }

    public static String getCompilationFlavor() {
        if (TextUtils.isEmpty(sCompilationFlavor))
            return "";

        return sCompilationFlavor;
    }

    /**
     * Exact, case-sensitive match; an unset flavor is never a developer build.
     */
    public static boolean isPlayStoreDeveloperVersion() {
        if (TextUtils.isEmpty(sCompilationFlavor)) return false;
        else return sCompilationFlavor.equals("playStoreDeveloper");
    }

    public static byte[] readFileToByteArray(String filename) throws IOException {
        return readFileToByteArray(new java.io.File(filename), false);
    }

    public static byte[] readFileToByteArray(java.io.File file) throws IOException {
        return readFileToByteArray(file, false);
    }

    public static byte[] readFileToByteArray(java.io.File file, boolean trim) throws IOException {
        byte[] buff;

        // From O on, the whole file is read through java.nio.file.Files. Earlier versions size the
        // buffer from file.length() and read it in one call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buff = Files.readAllBytes(file.toPath());
        } else {
            buff = new byte[(int) file.length()];
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                if (inputStream.read(buff) == -1)
                    throw new IOException("EOF reached while trying to read the whole file");
            } finally {
                closeSafely(inputStream);
            }
        }

        // Trim removes leading and trailing zero bytes. For example, {0, 0, 5, 7, 0} becomes {5,
        // 7}.
        if (!trim)
            return buff;

        int startTrim = 0;
        for (int i = 0; i < buff.length; i++) {
            if (buff[i] != 0) {
                startTrim = i;
                break;
            }
        }

        int endTrim = 0;
        for (int i = buff.length - 1; i > 0; i--) {
            if (buff[i] != 0) {
                endTrim = i;
                break;
            }
        }

        // endTrim is the index of the last non-zero byte, and one past it is passed as the end of
        // the range.
        return Utils.copyBufferRange(buff, startTrim, endTrim + 1);
    }

    public static StringBuilder readFile(String filename) throws IOException {
        return readFile(new java.io.File(filename));
    }

    public static JSONArray readJsonArrayFile(java.io.File file) throws IOException, JSONException {
        return readJsonArrayFile(file, "UTF-8");
    }

    public static JSONArray readJsonArrayFile(java.io.File file, String charsetName) throws IOException, JSONException {
        StringBuilder stringBuffer = readFile(file, charsetName);
        return new JSONArray(stringBuffer.toString());
    }

    public static JSONObject readJsonFile(InputStream inputStream) throws IOException, JSONException {
        return readJsonFile(inputStream, "UTF-8");
    }

    public static JSONObject readJsonFile(InputStream inputStream, String charsetName) throws IOException, JSONException {
        StringBuilder stringBuffer = readFile(inputStream, charsetName);
        return new JSONObject(stringBuffer.toString());
    }

    public static JSONObject readJsonFile(java.io.File file) throws IOException, JSONException {
        return readJsonFile(file, "UTF-8");
    }

    public static JSONObject readJsonFile(java.io.File file, String charsetName) throws IOException, JSONException {
        StringBuilder stringBuffer = readFile(file, charsetName);
        return new JSONObject(stringBuffer.toString());
    }

    public static StringBuilder readFile(java.io.File file) throws IOException {
        return readFile(file, "UTF-8");
    }

    public static StringBuilder readFile(String filename, String charset) throws IOException {
        return readFile(new java.io.File(filename), charset);
    }

    /**
     * Every line, including the last, is followed by '\n', whatever line ending the file used. A
     * file "a\r\nb" becomes "a\nb\n".
     */
    public static StringBuilder readFile(java.io.File file, String charset) throws IOException {

        StringBuilder buffer = new StringBuilder();

        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream, charset);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line = bufferedReader.readLine();
            while (line != null) {
                buffer.append(line);
                buffer.append('\n');
                line = bufferedReader.readLine();
            }
        } finally {
            closeSafely(bufferedReader, inputStreamReader, fileInputStream);
        }

        return buffer;
    }

    /**
     * The stream passed in is closed here, even though the caller opened it.
     */
    public static StringBuilder readFile(InputStream inputStream, String charset) throws IOException {

        StringBuilder buffer = new StringBuilder();

        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            inputStreamReader = new InputStreamReader(inputStream, charset);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line = bufferedReader.readLine();
            while (line != null) {
                buffer.append(line);
                buffer.append('\n');
                line = bufferedReader.readLine();
            }
        } finally {
            closeSafely(bufferedReader, inputStreamReader, inputStream);
        }

        return buffer;
    }

    public static String readInputStreamToString(InputStream request) throws IOException {
        return readInputStreamToString(request, "UTF-8");
    }

    /**
     * Closes the stream on success and on failure. readInputStreamToByteArray below leaves it
     * open.
     */
    public static String readInputStreamToString(InputStream inputStream, String charsetName) throws IOException {
        try {
            byte[] buff = new byte[inputStream.available()];
            if (inputStream.read(buff) == -1)
                throw new IOException("EOF reached while trying to read the whole input stream");

            return new String(buff, charsetName);
        } finally {
            closeSafely(inputStream);
        }
    }

    public static byte[] readInputStreamToByteArray(InputStream request) throws IOException {
        byte[] buff = new byte[request.available()];
        if (request.read(buff) == -1)
            throw new IOException("EOF reached while trying to read the whole input stream");

        return buff;
    }

    /**
     * Any failure is only printed; the caller cannot tell whether the write happened.
     */
    public static void writeFileSafe(byte[] content, String filename) {
        try {
            writeFile(content, new java.io.File(filename));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeFile(byte[] content, String filename) throws IOException {
        writeFile(content, new java.io.File(filename));
    }

    public static void writeFile(byte[] content, java.io.File f) throws IOException {
        FileOutputStream fout = null;
        try {
            // false means the file is truncated and overwritten, not appended to.
            fout = new FileOutputStream(f, false);
            fout.write(content);
        } finally {
            closeSafely(fout);
        }
    }

    /**
     * Throws ClassCastException for any certificate that is not X.509.
     */
    public static void printCertificate(Certificate cert) {
        printCertificate((X509Certificate) cert);
    }

    public static void printCertificate(X509Certificate cert) {

        DebugLog("AndroidFramework", "Version: " + cert.getVersion());
        DebugLog("AndroidFramework",
                "Serial number: " + cert.getSerialNumber().toString(16));
        DebugLog("AndroidFramework", "Subject DN: " + cert.getSubjectDN());
        DebugLog("AndroidFramework", "Issuer DN: " + cert.getIssuerDN());
        DebugLog("AndroidFramework", "Not before: " + cert.getNotBefore());
        DebugLog("AndroidFramework", "Not after: " + cert.getNotAfter());
        DebugLog("AndroidFramework", "Signature algorithm: " + cert.getSigAlgName());

        byte[] signature = cert.getSignature();
        if (null != signature)
            DebugLog("AndroidFramework", "Signature: "
                    + new BigInteger(signature).toString(16));

        PublicKey publicKeyParameters = cert.getPublicKey();
        if (null != publicKeyParameters) {
            // Encoded key bytes are printed as signed decimals separated by commas, for example
            // "48,-126,1,34".
            byte[] asBytes = publicKeyParameters.getEncoded();
            if (null != asBytes) {
                StringBuilder buffer = new StringBuilder();
                for (int i = 0; i < asBytes.length; i++) {
                    buffer.append(asBytes[i]);
                    if (i != asBytes.length - 1)
                        buffer.append(',');
                }
                DebugLog("AndroidFramework", "Public key: " + buffer);
            }
        }
    }

    /**
     * Releasing a lock that is no longer held throws a RuntimeException. It is caught here, so
     * this can be called from cleanup paths without checking isHeld().
     */
    public static void releaseWakeLockSafely(PowerManager.WakeLock wakeLock) {

        if (null == wakeLock)
            return;

        try {
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SmsMessage[] getMessagesFromIntent(Intent intent) {

        // SMS broadcasts carry their raw PDUs as an Object[] under "pdus". Each element is cast to
        // byte[] and parsed in order, one SmsMessage per PDU.
        Object[] smsExtra = IntentUtils.SafeGetSerializable(intent, "pdus", null);

        // A missing or empty extra yields an empty array, never null.
        if (null == smsExtra)
            return new SmsMessage[0];

        if (smsExtra.length == 0)
            return new SmsMessage[0];

        byte[][] bff = new byte[smsExtra.length][];

        for (int index = 0; index < smsExtra.length; index++)
            bff[index] = (byte[]) smsExtra[index];

        byte[][] pduObjs = bff;

        SmsMessage[] pdu = new SmsMessage[pduObjs.length];
        for (int i = 0; i < pduObjs.length; i++) {
            pdu[i] = SmsMessage.createFromPdu(pduObjs[i]);
        }

        return pdu;
    }

    /**
     * Metadata is checked first. A present metaData bundle without the flag set to true falls
     * through to the class lookup. A null metaData bundle returns false at once, without trying
     * the class lookup.
     */
    public static boolean isXOneLiveEmbedded(Context context) throws PackageManager.NameNotFoundException {
        if (null != context) {
            context = context.getApplicationContext();

            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            if (null != appInfo) {
                if (null == appInfo.metaData)
                    return false;

                if (BundleUtils.SafeGetBoolean(appInfo.metaData, "isXOneFramework", false))
                    return true;
            }
        }

        // Si no se ha detectado por metadatos, intentar con la clase xoneApp
        try {
            // Only whether the class can be loaded matters here; it is never instantiated.
            Class.forName("com.pelvera.android.framework.xoneApp");
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Returns null when the package is not installed instead of throwing.
     */
    public static PackageInfo getPackageInfo(PackageManager packageManager,
                                             String packageName) {
        try {
            return packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        Object connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing or unexpected service is reported as a NullPointerException, so callers get an
        // unchecked exception rather than a null.
        if (!(connectivityManager instanceof ConnectivityManager))
            throw new NullPointerException("Cannot obtain ConnectivityManager instance");

        return (ConnectivityManager) connectivityManager;
    }

    /**
     * No active network, or one that is not connected, counts as SLOW. Unlisted network types and
     * mobile subtypes also default to SLOW.
     */
    public static ConnectionQuality getConnectionQuality(Context c) {

        NetworkInfo activeNetworkInfo = getConnectivityManager(c.getApplicationContext()).getActiveNetworkInfo();

        if (null == activeNetworkInfo)
            return ConnectionQuality.SLOW;

        if (!activeNetworkInfo.isConnected())
            return ConnectionQuality.SLOW;

        int networkType = activeNetworkInfo.getType();
        int networkSubType = activeNetworkInfo.getSubtype();

        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return ConnectionQuality.VERY_FAST;
        }
        if (networkType == ConnectivityManager.TYPE_ETHERNET) {
            return ConnectionQuality.VERY_FAST;
        }
        if (networkType == ConnectivityManager.TYPE_WIMAX) {
            return ConnectionQuality.VERY_FAST;
        }
        if (networkType == ConnectivityManager.TYPE_BLUETOOTH) {
            return ConnectionQuality.SLOW;
        }
        if (networkType == ConnectivityManager.TYPE_VPN) {
            return ConnectionQuality.FAST;
        }
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            switch (networkSubType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return ConnectionQuality.SLOW;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return ConnectionQuality.FAST;

                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return ConnectionQuality.VERY_SLOW;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return ConnectionQuality.VERY_FAST;

                default:
                    return ConnectionQuality.SLOW;
            }
        }

        return ConnectionQuality.SLOW;
    }

    // Substitutes each character found in the plain alphabet by the one at the same position
    // in the mapped alphabet; characters outside the alphabet become '\0'.
    public static String o(CharSequence text) {

        final CharSequence map = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";

        final CharSequence mapTo = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";

        int len = text.length();
        char[] the_mapping = new char[len];

        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            // indexOf returns the first match, so only the first occurrence of a char in the
            // source table is ever used.
            int n_map = map.toString().indexOf(ch);

            if (n_map != -1)
                the_mapping[i] = mapTo.charAt(n_map);
        }

        return new String(the_mapping);
    }

    // Inverse substitution of o(CharSequence).
    public static String u(CharSequence text) {

        final CharSequence mapTo = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";

        final CharSequence map = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";

        int len = text.length();
        char[] the_mapping = new char[len];

        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            int n_map = map.toString().indexOf(ch);

            if (n_map != -1)
                the_mapping[i] = mapTo.charAt(n_map);
        }

        return new String(the_mapping);
    }

    /**
     * Files under the app's data directory, which is the parent of getFilesDir(), always go
     * through FileProvider. The authority is the package name plus ".provider", so it must match
     * the provider declared in the manifest. Otherwise getUriForFile throws.
     */
    public static Uri getFileUri(Context context, java.io.File file) throws IOException {
        context = context.getApplicationContext();
        // Both sides of each prefix check use canonical paths, so symlinks and ".." segments
        // resolve before comparing.
        String filePath = file.getCanonicalPath();

        File internalDir = context.getFilesDir().getParentFile();
        String appFolder = internalDir.getCanonicalPath();
        if (filePath.startsWith(appFolder)) {
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

            return fileUri;
        }

        int targetSdkVersion = Utils.getTargetSdkVersion(context);
        if (targetSdkVersion < Build.VERSION_CODES.N)
            return Uri.fromFile(file);
        else {
            // Estos archivos se encuentran grabados en la memoria interna del teléfono,
            // si no están dentro de la carpeta de la aplicación
            File externalStorage = Environment.getExternalStorageDirectory();
            if (null == externalStorage)
                return Uri.fromFile(file);

            String SDCARD_FOLDER_PATH = externalStorage.getCanonicalPath();
            if (!filePath.startsWith(SDCARD_FOLDER_PATH))
                return Uri.fromFile(file);
        }

        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

    }
}
