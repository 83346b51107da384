package com.pelvera.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;

@SuppressWarnings({"unused WeakerAccess"})
public class Utils {
    private static Class<?> clsReplicatorService;

    public static String getInputStreamChecksum(InputStream inputStream) throws IOException {
        return getInputStreamChecksum(inputStream, "adler32");
    }

    @SuppressWarnings("WeakerAccess")
    public static String getInputStreamChecksum(InputStream inputStream, String checkSumName) throws IOException {
        long result;
        CheckedInputStream checkedInputStream = null;

        try {
            Checksum checksum;

            // Any name other than "adler32" falls back to CRC32, including null-free unknown
            // names. A null name throws NullPointerException at compareTo.
            if (checkSumName.compareTo("adler32") == 0) {
                checksum = new Adler32();
            } else if (checkSumName.compareTo("crc32") == 0) {
                checksum = new CRC32();
            } else {
                checksum = new CRC32();
            }

            checkedInputStream = new CheckedInputStream(inputStream, checksum);

            byte[] buffer = new byte[128];

            //noinspection StatementWithEmptyBody
            while (checkedInputStream.read(buffer) >= 0);

            // The checksum is an unsigned 32-bit value carried in a long and returned as a decimal
            // string. For empty input Adler32 gives "1" and CRC32 gives "0".
            result = checkedInputStream.getChecksum().getValue();
        } finally {
            // Closing the CheckedInputStream also closes the caller's stream, so the stream passed
            // in is always closed on return, even after an exception.
            closeSafely(checkedInputStream);
        }

        return String.valueOf(result);
    }


    public static String getFileChecksum(File file) throws IOException, NoSuchAlgorithmException {
        return getFileChecksum(file, "adler32", false);
    }

    @SuppressWarnings("WeakerAccess")
    public static String getFileChecksum(File file, String algorithm, boolean urlDecoded) throws IOException, NoSuchAlgorithmException {
        String checksum;

        // An empty algorithm means CRC32 here, whereas the one-argument overload defaults to
        // Adler32. The two overloads give different checksums for the same file.
        if (TextUtils.isEmpty(algorithm)) {
            algorithm = "crc32";
        }

        if (algorithm.equals("sha1") || algorithm.equals("sha2") || algorithm.equals("sha256") || algorithm.equals("sha512")) {
            MessageDigest id = MessageDigest.getInstance(algorithm.toUpperCase(Locale.US));
            // The SHA branch loads the whole file into memory before hashing. The stream branch
            // reads it in 128-byte chunks.
            byte[] digest = getFileBytes(file);
            id.update(digest);
            // NO_WRAP keeps the result on one line. URL_SAFE swaps '+' and '/' for '-' and '_'. A
            // 20-byte SHA-1 digest encodes to 28 characters.
            checksum = Base64.encodeToString(id.digest(), urlDecoded ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.NO_WRAP);
        } else {
            FileInputStream fs = null;

            try {
                fs = new FileInputStream(file);
                checksum = getInputStreamChecksum(fs, algorithm);
            } finally {
                closeSafely(fs);
            }
        }

        return checksum;
    }

    public static String getSha1FileChecksum(File file) throws NoSuchAlgorithmException, IOException {
        return getFileChecksum(file, "sha1", false);
    }

    public static byte[] getFileBytes(File file) throws IOException {
        FileInputStream fis = null;
        ByteArrayOutputStream bbb = null;
        byte[] retVal;

        try {
            fis = new FileInputStream(file);
            bbb = new ByteArrayOutputStream();

            // The -1 overflow result of copy is ignored here; toByteArray holds whatever was read.
            copy(fis, bbb);

            retVal = bbb.toByteArray();
        }
        finally {
            closeSafely(fis, bbb);
        }

        return retVal;
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);
        // The copy still runs to completion. Only the reported count becomes -1 when more than
        // Integer.MAX_VALUE bytes were moved, for example 3 GB.
        return (count > 2147483647L) ? -1L : count;
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0L;

        for (int n; -1 != (n = input.read(buffer));) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void copyRawResource(Context context, int rawResourceId, File target) throws IOException {
        if (context == null)
            throw new IllegalArgumentException("Null context object");

        // Resources are taken from the application context, so the caller's context type does not
        // matter.
        copyRawResource(context.getApplicationContext().getResources(), rawResourceId, target);
    }

    public static void copyRawResource(Resources resources, int rawResourceId, File target) throws IOException {
        if (resources == null)
            throw new IllegalArgumentException("Null resources object");

        if (target == null)
            throw new IllegalArgumentException("Empty target parameter");

        FileOutputStream targetFos = null;
        InputStream rawResourceIs = null;

        try {
            rawResourceIs = resources.openRawResource(rawResourceId);
            // FileOutputStream truncates an existing target, so the raw resource replaces its
            // contents.
            targetFos = new FileOutputStream(target);
            copyLarge(rawResourceIs, targetFos);
        } finally {
            closeSafely(targetFos, rawResourceIs);
        }
    }

    public static void inspectList(List<?> list) {
        String tag =  "XoneAndroidFramework";

        if (list == null || list.size() == 0) {
            DebugLog(tag, "inspectList(): List is empty");
            return;
        }

        int listLenght = list.size();
        Object o;

        for (int pos = 0; pos < listLenght; pos ++) {
            o = list.get(pos);

            // Null items are logged as an empty value so toString can be called on every element.
            if (o == null)
                o = "";

            DebugLog(tag, "Item: " + pos + " Value: " + o.toString());
        }
    }

    public static void inspectIntent(String TAG, Intent intent) {
        StringBuilder sb = inspectIntentInternal(intent);

        DebugLog(TAG, sb);
    }

    public static void inspectBundle(String TAG, Bundle bundle) {
        StringBuilder sb = inspectBundleInternal(bundle);

        DebugLog(TAG, sb);
    }

    private static StringBuilder inspectIntentInternal(Intent intent) {
        StringBuilder finalStringBuilder = new StringBuilder();

        if (intent == null) {
            finalStringBuilder.append("inspectIntent(): intent == null");
            return finalStringBuilder;
        }

        StringBuilder flags = inspectIntentFlagsInternal(intent);
        StringBuilder extras = inspectBundleInternal(intent.getExtras());

        finalStringBuilder.append(flags).append('\n').append(extras);

        return finalStringBuilder;
    }

    private static StringBuilder inspectIntentFlagsInternal(Intent intent) {
        StringBuilder flagStringBuilder = new StringBuilder();

        if (intent == null) {
            flagStringBuilder.append("inspectIntentFlags(): intent == null");
            return flagStringBuilder;
        }

        List<Field> fields = (List<Field>) WrapReflection.SafeGetFields(Intent.class);
        ArrayList<Field> intentFlagFields = new ArrayList<>();

        for (Field field : fields) {
            if (field.getName().startsWith("FLAG_ACTIVITY_"))
                intentFlagFields.add(field);
        }

        int activeFlags = intent.getFlags();
        int fieldValue;

        for (Field field : intentFlagFields) {
            // Each FLAG_ACTIVITY_ field is expected to hold an int, which is read back boxed as an
            // Integer.
            fieldValue = (Integer)WrapReflection.SafeStaticInvokeGetField(field);

            // A flag is listed only when all of its bits are set. A constant whose value is 0
            // would always match.
            if ((activeFlags & fieldValue) == fieldValue) {
                appendNewFlag(flagStringBuilder, field.getName());
            }
        }

        if (flagStringBuilder.length() <= 0) {
            flagStringBuilder.append("No flags were set on this intent");
        }

        return flagStringBuilder;
    }

    private static void appendNewFlag(StringBuilder stringBuilder, String flagName) {
        if (stringBuilder.length() != 0)
            stringBuilder.append("\n");

        stringBuilder.append(flagName);
    }

    private static StringBuilder inspectBundleInternal(Bundle bundle) {
        StringBuilder finalStringBuilder = new StringBuilder();

        if (bundle == null) {
            finalStringBuilder.append("No extras found for this bundle");
        } else {
            Set<String> extras = bundle.keySet();
            
            // An empty bundle is reported as "Bundle is empty", which differs from the message for
            // a null bundle.
            if (extras == null || extras.size() <= 0) {
                finalStringBuilder.append("Bundle is empty");
            } else {
                Object value;
                String className;

                for (String key : extras) {
                    value = bundle.get(key);

                    if (value != null)
                        className = value.getClass().getCanonicalName();
                    else
                        className = "";

                    StringBuilder builder = new StringBuilder();

                    builder.append("Extra ");

                    if (!TextUtils.isEmpty(className))
                        builder.append(className);

                    builder.append(' ');
                    builder.append(key);
                    builder.append(" -> ");

                    if (value == null) {
                        builder.append("null");
                    } else if (value.getClass().isArray()) {
                        if (value instanceof byte[]) {
                            // byte arrays are decoded as text with the platform default charset
                            // rather than listed as numbers.
                            builder.append(new String((byte[]) value));
                        } else {
                            for (Object o : (Object[]) value) {
                                builder.append(o);
                                builder.append(',');
                            }
                        }
                    } else if (value instanceof Intent) {
                        // Nested intents and bundles are expanded recursively, so the output nests
                        // to the same depth as the data.
                        StringBuilder sb = inspectIntentInternal((Intent) value);

                        builder.append("Child intent values: ");
                        builder.append(sb);
                    }
                    else if (value instanceof Bundle) {
                        StringBuilder sb = inspectBundleInternal((Bundle) value);

                        builder.append("Child bundle values: ");
                        builder.append(sb);
                    }
                    else {
                        builder.append(value);
                    }
                    
                    // Each extra is preceded by a newline, so a non-empty result starts with '\n'.
                    finalStringBuilder.append('\n').append(builder);
                }
            }
        }

        return finalStringBuilder;
    }

    public static void inspectMap(Map<?, ?> extras) {
        String TAG = "XoneAndroidFramework";

        if (extras == null || extras.size() <= 0) {
            DebugLog(TAG, "No data found for this map");
        } else {
            Object value;
            String className;

            for (Object key : extras.keySet()) {
                value = extras.get(key);

                if (value != null)
                    className = value.getClass().getCanonicalName();
                else
                    className = "";

                StringBuilder builder = new StringBuilder();

                builder.append("Extra ");

                if (!TextUtils.isEmpty(className))
                    builder.append(className);

                builder.append(' ');
                builder.append(key);
                builder.append(" -> ");

                if (value == null) {
                    builder.append("null");
                } else if (value.getClass().isArray()) {
                    if (value instanceof byte[]) {
                        builder.append(new String((byte[]) value));
                    } else {
                        for (Object o : (Object[]) value) {
                            builder.append(o);
                            builder.append(',');
                        }
                    }
                } else {
                    builder.append(value);
                }

                DebugLog(TAG, builder);
            }
        }
    }

    public static void inspectViewHierarchyTagsOnParents(final ViewParent currentParent) {
        String TAG = "inspectViewHierarchyTags";

        ViewParent parent = currentParent;

        if (parent == null) {
            DebugLog(TAG, "Cima de la jerarquía de views alcanzada.");
            return;
        }

        try {
            // getMethod finds only public methods. Parents without a public getTag, such as the
            // view root at the top of a window, take the NoSuchMethodException branch.
            Object tagValue = parent.getClass().getMethod("getTag").invoke(parent);

            if (tagValue == null)
                DebugLog(TAG, "Objeto " + parent.getClass().getSimpleName() + " Tag: null");
            else
                DebugLog(TAG, "Objeto " + parent.getClass().getSimpleName() + " Tag: " + tagValue.toString());
        } catch (NoSuchMethodException ignored) {
            DebugLog(TAG, "Objeto " + parent.getClass().getSimpleName() + " sin método getTag()");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The recursion ends when getParent returns null, so its depth equals the number of
        // ancestors.
        inspectViewHierarchyTagsOnParents(parent.getParent());
    }

    public static void inspectViewHierarchyTagsOnChildren(View parentView, boolean enumerateAllChilds) {
        if (parentView == null)
            return;

        int childCount;

        Method getChildCountMethod = WrapReflection.SafeGetMethod(parentView.getClass(), "getChildCount");

        if (getChildCountMethod != null) {
            Object value = WrapReflection.SafeInvoke(parentView, getChildCountMethod);

            if (value == null)
                return;

            childCount = (Integer) value;
        }
        else {
            // A view without getChildCount is treated as having no children, and nothing is logged
            // for it.
            childCount = 0;
        }

        if (childCount == 0)
            return;

        Method getChildAtMethod = WrapReflection.SafeGetMethod(parentView.getClass(), "getChildAt", new Class[]{int.class});

        if (getChildAtMethod == null) {
            DebugLog("inspectViewHierarchyTags", "Objeto " + parentView.getClass().getSimpleName() + " sin metodo getChildAt()");
            return;
        }

        View childAt;

        for (int childPos = 0; childPos < childCount; childPos ++) {
            childAt = (View) WrapReflection.SafeInvoke(parentView, getChildAtMethod, childPos);

            if (childAt == null)
                continue;

            Method getTagMethod = WrapReflection.SafeGetMethod(childAt, "getTag");

            if (getTagMethod == null) {
                DebugLog("inspectViewHierarchyTags", "Objeto " + childAt.getClass().getSimpleName() + " sin metodo getTag()");
                continue;
            }

            Object tagValue = WrapReflection.SafeInvoke(childAt, getTagMethod);

            if (tagValue == null)
                DebugLog("inspectViewHierarchyTags", "Objeto " + childAt.getClass().getSimpleName() + " Tag: " + "null");
            else
                DebugLog("inspectViewHierarchyTags", "Objeto " + childAt.getClass().getSimpleName() + " Tag: " + tagValue.toString());

            // Without enumerateAllChilds only direct children are logged.
            if (enumerateAllChilds)
                inspectViewHierarchyTagsOnChildren(childAt, true);
        }
    }

    public static void inspectHeaderFields(URLConnection urlConnection) {
        String TAG = "XoneAndroidFramework";

        if (urlConnection == null) {
            DebugLog(TAG, "inspectHeaderFields(): Empty urlConnection parameter");
            return;
        }

        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();

        // HttpURLConnection reports the status line under a null key, which is logged as "null".
        for (String key : headerFields.keySet()) {
            List<String> values = headerFields.get(key);

            // A key with a null value list is logged once as Empty instead of being skipped.
            if (values == null) {
                DebugLog(TAG, "Header field: " + key + " Value: Empty");
                continue;
            }

            for (String value : values) {
                DebugLog(TAG, "Header field: " + key + " Value: " + value);
            }
        }
    }

    public static void inspectAttributeSet(AttributeSet attributeSet) {
        String TAG = "XoneAndroidFramework";

        if (attributeSet == null) {
            DebugLog(TAG, "inspectAttributeSet(): attributeSet == null");
            return;
        }

        int attributeCount = attributeSet.getAttributeCount();

        if (attributeCount <= 0) {
            DebugLog(TAG, "inspectAttributeSet(): attributeSet.getAttributeCount() == 0");
            return;
        }

        StringBuilder builder = new StringBuilder();
        String item;

        for (int itemPosition = 0; itemPosition < attributeCount; itemPosition ++) {
            builder.append('\n');

            // Attribute namespaces are only read on API 28 and later; earlier versions omit the
            // Namespace part.
            if (Build.VERSION.SDK_INT >= 28) {
                item = attributeSet.getAttributeNamespace(itemPosition);
                builder.append("Namespace: ");

                if (!TextUtils.isEmpty(item))
                    builder.append(item);
                else
                    builder.append("null");
            }

            builder.append(" Attribute: ");

            item = attributeSet.getAttributeName(itemPosition);

            // Empty and null attribute strings are both printed as "null".
            if (!TextUtils.isEmpty(item))
                builder.append(item);
            else
                builder.append("null");

            builder.append(" Value: ");

            item = attributeSet.getAttributeValue(itemPosition);

            if (!TextUtils.isEmpty(item))
                builder.append(item);
            else
                builder.append("null");
        }

        DebugLog(TAG, builder);
    }

    public static boolean isDebuggable(Context ctx) {
        // A manifest-debuggable build counts as debuggable, and so does the "playStoreDeveloper"
        // flavor even when it is not manifest-debuggable.
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return true;
        else {
            String compilationFlavor = getCompilationFlavor();

            if (!TextUtils.isEmpty(compilationFlavor) && compilationFlavor.equals("playStoreDeveloper"))
                return true;
        }

        return false;
    }

    public static boolean isDebuggable() {
        String buildVariant = getBuildType();

        // getBuildType must not return null, since equals is called on its result.
        if (buildVariant.equals("debug"))
            return true;
        else {
            String compilationFlavor = getCompilationFlavor();

            if (!TextUtils.isEmpty(compilationFlavor) && compilationFlavor.equals("playStoreDeveloper"))
                return true;
        }

        return false;
    }

    public static String getFrameworkPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    @SuppressWarnings("SameParameterValue")
    public static String getFrameworkEntryPointClass(Context context, String packageName, String entryPointClassNameSuffix, int flags) throws PackageManager.NameNotFoundException {
        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();
        // Without PackageManager.GET_ACTIVITIES in flags, packageInfo.activities is null and the
        // length check below throws NullPointerException.
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
        ActivityInfo[] activityInfo = packageInfo.activities;

        if (activityInfo.length > 0) {
            for (ActivityInfo activity : activityInfo) {
                // The first activity, in manifest order, whose name ends with the suffix wins.
                if (activity.name.endsWith(entryPointClassNameSuffix))
                    return activity.name;
            }
        }

        // Reached both when no activity name matches and when the array is empty.
        throw new NullPointerException("Cannot find framework entry point class");
    }

    public static String getFrameworkDataDir(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();

        return appInfo.dataDir;
    }

    public static boolean startReplicator(Context context, String origen, String replicatorAction, Bundle parameterBundle) {
        // Only a successful class lookup is cached. A null result is not stored, so the lookup is
        // tried again on the next call.
        if (clsReplicatorService == null) {
            clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");

            if (clsReplicatorService == null) {
                return false;
            }
        }

        // The intent is built on the application context, which stays valid after the calling
        // component goes away.
        context = context.getApplicationContext();

        if (TextUtils.isEmpty(origen))
            origen = "Framework";

        Intent i = new Intent();
        i.setClass(context, clsReplicatorService);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("com.pelvera.android.replicator.source", origen);

        if (parameterBundle != null)
            i.putExtra("com.pelvera.android.replicator.params", parameterBundle);

        if (!TextUtils.isEmpty(replicatorAction))
            i.setAction(replicatorAction);

        ComponentName cn;

        // Starting a background service can throw IllegalStateException on Android 8.0 (API 26)
        // and later. The retry as a foreground service runs only when both the device and the
        // target SDK are at least 26; in every other case the original exception is rethrown.
        try {
            cn = context.startService(i);
        } catch (IllegalStateException illegalState) {
            int targetSdkVersion = Utils.getTargetSdkVersion(context);

            if (targetSdkVersion < 26 || Build.VERSION.SDK_INT < 26)
                throw illegalState;

            DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
            // This extra is set only on the foreground retry path, never on a plain startService
            // call.
            i.putExtra("isForegroundService", true);
            cn = context.startForegroundService(i);
        }

        // startService returns null when no matching service is found, so false here means the
        // intent did not resolve, not that the service failed later.
        return (cn != null);
    }

    public static boolean startReplicator(Context context, String replicatorPackageName, String replicatorClassName, String origen, String replicatorAction, Bundle parameterBundle) {
        context = context.getApplicationContext();

        // An empty source defaults to "Framework", the same value stopReplicator always sends.
        if (TextUtils.isEmpty(origen))
            origen = "Framework";

        Intent i = new Intent();
        i.setClassName(replicatorPackageName, replicatorClassName);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("com.pelvera.android.replicator.source", origen);

        if (parameterBundle != null) {
            i.putExtra("com.pelvera.android.replicator.params", parameterBundle);
        }

        if (!TextUtils.isEmpty(replicatorAction)) {
            i.setAction(replicatorAction);
        }

        ComponentName cn;

        try {
            cn = context.startService(i);
        } catch (IllegalStateException illegalState) {
            int targetSdkVersion = Utils.getTargetSdkVersion(context);

            if (targetSdkVersion < 26 || Build.VERSION.SDK_INT < 26)
                throw illegalState;

            DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
            i.putExtra("isForegroundService", true);
            cn = context.startForegroundService(i);
        }

        return (cn != null);
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean stopReplicator(Context context) {
        if (clsReplicatorService == null) {
            clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");

            if (clsReplicatorService == null) {
                return false;
            }
        }

        context = context.getApplicationContext();

        Intent i = new Intent();
        i.setClass(context, clsReplicatorService);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("com.pelvera.android.replicator.source", "Framework");
        // Stopping is sent as an ordinary start request carrying the stop action, so it follows
        // the same foreground retry rules as starting.
        i.setAction("com.pelvera.android.framework.replica.stop");

        ComponentName cn;

        try {
            cn = context.startService(i);
        } catch (IllegalStateException illegalState) {
            int targetSdkVersion = Utils.getTargetSdkVersion(context);

            if (targetSdkVersion < 26 || Build.VERSION.SDK_INT < 26)
                throw illegalState;

            DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
            i.putExtra("isForegroundService", true);
            cn = context.startForegroundService(i);
        }

        return (cn != null);
    }

    public static void unbindDrawables(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);

        if (view instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup)view;
            int childrenCount = vGroup.getChildCount();

            // Children are visited before removeAllViews, because after that call getChildAt no
            // longer reaches them.
            for (int i = 0; i < childrenCount; i++)
                unbindDrawables(vGroup.getChildAt(i));

            try {
                // AdapterView subclasses throw UnsupportedOperationException from removeAllViews.
                // Those are left attached while their children still get their drawables unbound.
                vGroup.removeAllViews();
            } catch (UnsupportedOperationException ignored) {
            }
        }
    }

    public static boolean isGzipStream(byte[] bytes) {
        // Reads bytes 0 and 1 with no length check, so an array shorter than two bytes throws
        // ArrayIndexOutOfBoundsException. The gzip magic is stored low byte first: header bytes
        // 0x1f, 0x8b combine to 0x1f | 0x8b00 = 0x8b1f, the value of GZIP_MAGIC.
        int head = ((int)bytes[0] & 0xFF) | ((bytes[1] << 8) & 0xFF00);
        return (GZIPInputStream.GZIP_MAGIC == head);
    }

    public static boolean isZippedFile(File path) {
        boolean ret = false;

        try {
            if (path.isDirectory())
                return false;

            if (!path.canRead())
                return false;

            if (path.length() >= 4) {
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                DataInputStream dis = null;
                int test;

                try {
                    fis = new FileInputStream(path);
                    bis = new BufferedInputStream(fis);
                    dis = new DataInputStream(bis);

                    // readInt is big-endian, so the first four file bytes 'P','K',3,4 read as
                    // 0x504b0304. Files under four bytes never reach this read and report false.
                    test = dis.readInt();
                } finally {
                    closeSafely(dis, bis, fis);
                }

                // ZIP local file header signature "PK\3\4"
                if (test == 0x504b0304) ret = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;

    }

    public static void zipFile(File target) throws IOException {
        // The archive sits next to the target with ".zip" appended, for example /data/a.txt
        // becomes /data/a.txt.zip.
        String zipPath = target.getAbsolutePath() + ".zip";
        zipFiles(new File(zipPath), target);
    }

    public static void zipFiles(File result, ArrayList<File> files) throws IOException {
        zipFiles(result, files.toArray(new File[0]));
    }

}
