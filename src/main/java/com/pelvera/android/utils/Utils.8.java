package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.threading.StateRunnable;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Handler;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils {

    /**
     * Each entry is named only after the file, without its folder. Two sources with the same name
     * in different folders collide, and ZipOutputStream rejects the second with a duplicate-entry
     * ZipException. A null or empty file list throws IllegalArgumentException.
     */
    public static void zipFiles(File destinationZipFile, File... srcFiles)
	    throws IOException {
	if (srcFiles == null || srcFiles.length <= 0)
	    throw new IllegalArgumentException(
		    "zipFiles(): No files to compress");

	ZipOutputStream zos = null;
	FileOutputStream fos = null;

	byte[] buffer = new byte[3072 * 1024]; // 3 MB
	int length = 0;

	try {
	    fos = new FileOutputStream(destinationZipFile);
	    zos = new ZipOutputStream(fos);

	    for (File srcFile : srcFiles) {
		if (!srcFile.exists() || !srcFile.isFile())
		    throw new FileNotFoundException("zipFiles(): File "
			    + srcFile.getAbsolutePath() + " not found");

		ZipEntry entry = new ZipEntry(srcFile.getName());

		zos.setLevel(Deflater.BEST_COMPRESSION);
		zos.putNextEntry(entry);
		FileInputStream fis = new FileInputStream(
			srcFile.getAbsolutePath());
		try {
		    while ((length = fis.read(buffer)) > 0)
			zos.write(buffer, 0, length);
		} finally {
		    closeSafely(fis);
		}
	    }
	} finally {
	    // The open entry is closed before the stream, and the zip stream is closed before the file
	    // stream so its central directory is flushed into the file.
	    closeZipOutputStreamEntrySafely(zos);
	    closeSafely(zos, fos);
	}
    }

    public static int zipDirectory(String src, String dest) {
	return zipDirectory(new File(src), new File(dest));
    }

    /**
     * Returns 0 on success and -1 on any exception. The exception is printed, not thrown.
     */
    public static int zipDirectory(File directoryToZip, File outzipFile) {

	int result = 0;

	FileOutputStream fos = null;
	ZipOutputStream zos = null;

	try {
	    fos = new FileOutputStream(outzipFile);
	    zos = new ZipOutputStream(fos);

	    zos.setLevel(Deflater.BEST_COMPRESSION);
	    addFolder(zos, directoryToZip.getAbsolutePath(),
		    directoryToZip.getAbsolutePath());

	} catch (Exception ex) {
	    ex.printStackTrace();
	    result = -1;
	} finally {
	    closeSafely(zos, fos);
	}

	return result;
    }

    /**
     * Extracts into the zip file's own parent directory.
     */
    public static void unzipFile(File file) throws IOException {
	unzipFile(file, null);
    }

    /**
     * Rejects a null source, a non-file, and a file that isZippedFile does not accept, before
     * anything is opened.
     */
    public static void unzipFile(File srcFile, File destinationDirectory)
	    throws IOException {

	if (srcFile == null)
	    throw new NullPointerException("unzipFile(): Empty file parameter");

	if (!srcFile.isFile())
	    throw new FileNotFoundException("unzipFile(): File "
		    + srcFile.getAbsolutePath() + " not found");

	if (!isZippedFile(srcFile))
	    throw new IOException("unzipFile(): File "
		    + srcFile.getAbsolutePath() + " is not zipped");

	FileInputStream fis = null;
	ZipInputStream zis = null;
	FileOutputStream fos = null;

	byte[] b = new byte[1024];
	int length = 0;

	try {

	    File srcDirectory = srcFile.getParentFile();

	    if ((srcDirectory != null) && !srcDirectory.exists())
		if (!srcDirectory.mkdirs())
		    throw new IOException(
			    "unzipFile(): Cannot create parent directory "
				    + srcDirectory.getAbsolutePath());

	    if (destinationDirectory == null)
		destinationDirectory = srcDirectory;

	    fis = new FileInputStream(srcFile);
	    zis = new ZipInputStream(fis);

	    ZipEntry ze = zis.getNextEntry();

	    while (ze != null) {
		String fileName = ze.getName();

		// Entries written with backslash separators would otherwise become a single file whose
		// name contains backslashes, instead of nested directories.
		if (File.separatorChar == '/')
		    fileName = fileName.replace('\\', '/');

		File newFile = new File(destinationDirectory, fileName);

		// The containment check runs before any mkdirs, so an entry such as ../x is rejected
		// before anything is created outside the destination.
		if (!isInsideDirectory(destinationDirectory, newFile))
		    throw new IOException("unzipFile(): Entry " + ze.getName()
			    + " is outside of the destination directory");

		File parentFile = newFile.getParentFile();

		if ((parentFile != null) && !parentFile.exists()) {
		    if (!parentFile.mkdirs())
			throw new IOException(
				"unzipFile(): Cannot create parent directory "
					+ parentFile.getAbsolutePath());
		}

		if (ze.isDirectory()) {
		    if (!newFile.exists())
			if (!newFile.mkdirs())
			    throw new IOException(
				    "unzipFile(): Cannot create directory "
					    + newFile.getAbsolutePath());

		    ze = zis.getNextEntry();
		    continue;
		}

		fos = new FileOutputStream(newFile);
		try {
		    while ((length = zis.read(b)) > 0)
			fos.write(b, 0, length);
		} finally {
		    closeSafely(fos);
		}

		ze = zis.getNextEntry();
	    }

	    zis.closeEntry();

	} finally {
	    closeSafely(zis, fis);
	}
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links before comparing. The
     * separator is appended to the base so that a base of /data/app does not accept /data/app2/x.
     * A null directory is resolved against the working directory through new File("").
     */
    private static boolean isInsideDirectory(File directory, File file)
	    throws IOException {
	String base = (directory != null ? directory : new File(""))
		.getCanonicalPath();
	String path = file.getCanonicalPath();
	String prefix = base.endsWith(File.separator) ? base : base
		+ File.separator;
	return path.equals(base) || path.startsWith(prefix);
    }

    private static void addFolder(ZipOutputStream zos, String path,
	    String srcFolder) throws IOException {

	File folder = new File(path);

	// A missing source folder is skipped silently, which leaves an empty archive.
	if (!folder.exists())
	    return;

	int length = 0;

	if (folder.isDirectory()) {

	    // The root folder itself gets no entry. Every other name is relative to srcFolder, for
	    // example srcFolder /sd/data and path /sd/data/img gives the entry img/.
	    if (!(path.equalsIgnoreCase(srcFolder))) {

		// The trailing separator marks the entry as a directory, because ZipEntry.isDirectory()
		// checks for a final '/'.
		String name = path.substring(srcFolder.length() + 1)
			+ File.separatorChar;

		ZipEntry entry = new ZipEntry(name);
		zos.putNextEntry(entry);
	    }

	    File[] fileList = folder.listFiles();

	    if (fileList != null) {
		int len = fileList.length;

		for (int i = 0; i < len; i++) {
		    File file = fileList[i];
		    addFolder(zos, file.getAbsolutePath(), srcFolder);
		}
	    }

	} else {
	    // The + 1 skips the separator after the root, so /sd/data/img/a.png is stored as
	    // img/a.png.
	    String name = path.substring(srcFolder.length() + 1);

	    ZipEntry ze = new ZipEntry(name);
	    zos.putNextEntry(ze);

	    FileInputStream fis = new FileInputStream(path);
	    try {
		byte[] b = new byte[1024];

		while ((length = fis.read(b)) > 0)
		    zos.write(b, 0, length);
	    } finally {
		closeSafely(fis);
	    }

	    zos.closeEntry();
	}
    }

    /**
     * A duration of zero or less falls back to 9000 ms. The toast is shown again on every
     * one-second tick and once more at the end, so 9000 ms gives roughly ten show calls.
     */
    public static void showToastWithDuration(final Toast toast, long duration) {
	if (duration <= 0)
	    duration = 9000L;

	final Runnable runnableToast = new Runnable() {
	    @Override
	    public void run() {
		toast.show();
	    }
	};

	runOnUiThread(runnableToast);

	// Re-show the toast every second until the requested duration has elapsed
	new CountDownTimer(duration, 1000L) {
	    public void onTick(long millisUntilFinished) {
		runOnUiThread(runnableToast);
	    }

	    public void onFinish() {
		runOnUiThread(runnableToast);
	    }
	}.start();
    }

    public static void showToastWithDuration(Context context, int idRes,
	    long duration) {
	Toast toast = Toast.makeText(context, idRes, Toast.LENGTH_SHORT);
	showToastWithDuration(toast, duration);
    }

    public static void showToastWithDuration(Context context,
	    CharSequence text, long duration) {
	Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
	showToastWithDuration(toast, duration);
    }

    /**
     * Only uppercase A to Z are used. A length of 0 gives "", and a negative length makes the
     * StringBuilder constructor throw.
     */
    public static String getRandomAlphabeticString(int length) {
	String CHAR_LIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	StringBuilder randomStringBuilder = new StringBuilder(length);

	for (int i = 0; i < length; i++) {
	    Random rand = new Random();
	    int randomNum = rand.nextInt(CHAR_LIST.length());
	    randomStringBuilder.append(CHAR_LIST.charAt(randomNum));
	}

	return randomStringBuilder.toString();
    }

    public static void closeSafely(Closeable closeable) {
	if (closeable == null)
	    return;

	try {
	    closeable.close();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Closes in argument order, so a wrapping stream must come before the stream it wraps. Each
     * slot is set to null afterwards, which also clears an array the caller passed in.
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
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	    closeables[i] = null;
	}
    }

    public static void closeEntrySafely(ZipOutputStream zos) {
	if (zos == null)
	    return;

	try {
	    zos.closeEntry();
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * All synchronized helpers in this class share the Utils class lock, so a slow close in one of
     * them blocks the others.
     */
    public synchronized static void closeSafely(Handler handler) {
	if (handler == null)
	    return;

	try {
	    handler.close();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public synchronized static void closeSafely(Handler... handlers) {
	if (handlers == null)
	    return;

	if (handlers.length <= 0)
	    return;

	for (int i = 0; i < handlers.length; i++) {
	    try {
		if (handlers[i] == null)
		    continue;

		handlers[i].close();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	    handlers[i] = null;
	}
    }

    public synchronized static void closeCursorSafely(Cursor cursor) {
	if (cursor == null)
	    return;

	try {
	    cursor.close();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public synchronized static void closeCursorSafely(Cursor... cursors) {
	if (cursors == null)
	    return;

	if (cursors.length <= 0)
	    return;

	for (int i = 0; i < cursors.length; i++) {
	    try {
		if (cursors[i] == null)
		    continue;

		cursors[i].close();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	    cursors[i] = null;
	}
    }

    public synchronized static void closeSQLiteDatabaseSafely(
	    SQLiteDatabase sqliteDatabase) {
	if (sqliteDatabase == null)
	    return;

	try {
	    sqliteDatabase.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public synchronized static void closeSQLiteDatabaseSafely(
	    SQLiteDatabase... sqliteDatabases) {
	if (sqliteDatabases == null)
	    return;

	if (sqliteDatabases.length <= 0)
	    return;

	for (int i = 0; i < sqliteDatabases.length; i++) {
	    closeSQLiteDatabaseSafely(sqliteDatabases[i]);
	    sqliteDatabases[i] = null;
	}
    }

    public synchronized static void closeSocketSafely(Socket socket) {
	if (socket == null)
	    return;

	try {
	    if (socket.isClosed())
		return;

	    socket.close();

	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public synchronized static void closeSocketSafely(Socket... sockets) {
	if (sockets == null)
	    return;

	if (sockets.length <= 0)
	    return;

	for (int i = 0; i < sockets.length; i++) {
	    closeSocketSafely(sockets[i]);
	    sockets[i] = null;
	}
    }

    public synchronized static void closeServerSocketSafely(
	    ServerSocket... serverSockets) {
	if (serverSockets == null)
	    return;

	for (ServerSocket serverSocket : serverSockets) {
	    closeServerSocketSafely(serverSocket);
	}
    }

    public synchronized static void closeServerSocketSafely(
	    ServerSocket serverSocket) {
	if (serverSocket == null)
	    return;

	try {
	    serverSocket.close();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    private static void closeZipOutputStreamEntrySafely(
	    ZipOutputStream zipOutputStream) {
	if (zipOutputStream == null)
	    return;

	try {
	    zipOutputStream.closeEntry();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public static void recycleBitmapSafely(Bitmap... bitmaps) {
	if (bitmaps == null)
	    return;

	for (Bitmap bitmap : bitmaps) {
	    if (bitmap != null)
		recycleBitmapSafely(bitmap);
	}
    }

    public static void recycleBitmapSafely(Bitmap bitmap) {
	if (bitmap == null)
	    return;

	try {
	    if (bitmap.isRecycled())
		return;

	    bitmap.recycle();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public static synchronized void disconnectSafely(
	    HttpURLConnection httpURLConnection) {
	if (httpURLConnection == null)
	    return;

	try {
	    httpURLConnection.disconnect();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public static synchronized void disconnectSafely(
	    HttpURLConnection... httpURLConnections) {
	if (httpURLConnections == null)
	    return;

	if (httpURLConnections.length <= 0)
	    return;

	for (int i = 0; i < httpURLConnections.length; i++) {
	    try {
		if (httpURLConnections[i] == null)
		    continue;

		httpURLConnections[i].disconnect();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	    httpURLConnections[i] = null;
	}
    }

    /**
     * A thread without a Looper never counts as the UI thread.
     */
    public static boolean isUiThread() {
	Looper looper = Looper.myLooper();

	if (looper == null)
	    return false;

	Looper mainLooper = Looper.getMainLooper();
	return looper.equals(mainLooper);
    }

    /**
     * Only an Activity is routed through the Activity overload. Any other Context falls back to
     * the main looper.
     */
    public static void runOnUiThread(Runnable runnable, Context context) {
	if (context instanceof Activity)
	    runOnUiThread(runnable, (Activity) context);
	else
	    runOnUiThread(runnable);
    }

    /**
     * On the UI thread the runnable runs inline. Otherwise it is queued on the view.
     */
    public static void runOnUiThread(Runnable runnable, View view) {
	if (isUiThread())
	    runnable.run();
	else
	    view.post(runnable);
    }

    public static void runOnUiThread(Runnable runnable, Activity activity) {
	/*
	 * Post through the activity only while it is alive; otherwise fall
	 * back to the main looper.
	 */
	if (isActivityAlive(activity))
	    activity.runOnUiThread(runnable);
	else
	    runOnUiThread(runnable);
    }

    @SuppressLint("NewApi")
    public static boolean isActivityAlive(Activity activity) {
	if (activity == null)
	    return false;

	// Activity.isDestroyed() is only available from API 17
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    return !activity.isDestroyed();
	} else
	    return true;
    }

    /**
     * A new Handler bound to the main looper is created on each call from a background thread.
     */
    public static void runOnUiThread(Runnable runnable) {
	if (isUiThread())
	    runnable.run();
	else {
	    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
	    handler.post(runnable);
	}
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delay) {
	if (isUiThread())
	    runnable.run();
	else {
	    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
	    handler.postDelayed(runnable, delay);
	}
    }

    /**
     * The calling thread polls every 100 ms until the state runnable reports it has finished. An
     * exception captured on the UI thread is rethrown to this caller.
     */
    public static <T> T runOnUiThreadAndWait(
	    RunnableWithException<T> runnableWithException, Activity activity)
	    throws Exception {
	if (isUiThread()) {
	    runnableWithException.run();
	    return null;
	}

	StateRunnable<T> stateRunnable = new StateRunnable<T>(
		runnableWithException);
	activity.runOnUiThread(stateRunnable);

	while (!stateRunnable.isFinished())
	    Thread.sleep(100);

	Exception exception = stateRunnable.getException();

	if (exception != null)
	    throw exception;

	return runnableWithException.getResult();
    }

    public static <T> T runOnUiThreadAndWait(
	    RunnableWithException<T> runnableWithException, View view)
	    throws Exception {
	if (isUiThread()) {
	    runnableWithException.run();
	    return null;
	}

	StateRunnable<T> stateRunnable = new StateRunnable<T>(
		runnableWithException);
	view.post(stateRunnable);

	while (!stateRunnable.isFinished())
	    Thread.sleep(100);

	Exception exception = stateRunnable.getException();

	if (exception != null)
	    throw exception;

	return runnableWithException.getResult();
    }

    public static <T> T runOnUiThreadAndWait(
	    RunnableWithException<T> runnableWithException)
	    throws InterruptedException {
	if (isUiThread()) {
	    try {
		runnableWithException.run();
		return null;
	    } catch (Exception ex) {
		throw ExceptionUtils.throwUnchecked(ex);
	    }
	}

	// The main-looper variant needs no Activity or View, and rethrows failures through
	// ExceptionUtils.throwUnchecked.
	android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
	StateRunnable<T> stateRunnable = new StateRunnable<T>(
		runnableWithException);

	handler.post(stateRunnable);

	while (!stateRunnable.isFinished())
	    Thread.sleep(100);

	Exception exception = stateRunnable.getException();

	if (exception != null)
	    throw ExceptionUtils.throwUnchecked(exception);

	return runnableWithException.getResult();
    }

    /**
     * For example, "click" and "button" give "click_$_button".
     */
    public static String generateEventKey(String eventName,
	    String eventTypeName) {
	return eventName + "_$_" + eventTypeName;
    }

    public static String getOneFromMultipleValues(String value) {
	return getOneFromMultipleValues(value, ";");
    }

    /**
     * The delimiter is used by String.split as a regular expression. An empty delimiter falls back
     * to ";". For example, "a;b" gives "a" and ";b" gives "".
     */
    public static String getOneFromMultipleValues(String value,
	    String multipleItemDelimiter) {
	try {
	    // Null and empty input both give "".
	    if (TextUtils.isEmpty(value))
		return "";

	    String delimiter = ";";

	    if (!TextUtils.isEmpty(multipleItemDelimiter))
		delimiter = multipleItemDelimiter;

	    String[] values = value.split(delimiter);

	    if (values.length == 0)
		return "";

	    return values[0];

	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	return "";
    }

    private static Class<?> cXoneApp = null;
    private static Method getApplicationContextMethod = null;
    private static Context appContext = null;

    /**
     * After the first successful lookup the context is cached. If getContext returned null, the
     * cached Method is invoked again on each later call. Any reflection failure returns null.
     */
    public static Context getApplicationContext() {

	if (appContext != null)
	    return appContext;

	try {
	    if (getApplicationContextMethod != null)
		return (Context) getApplicationContextMethod.invoke(null);

	    if (cXoneApp == null)
		cXoneApp = Class
			.forName("com.pelvera.android.framework.xoneApp");

	    getApplicationContextMethod = cXoneApp
		    .getDeclaredMethod("getContext");

	    appContext = (Context) getApplicationContextMethod.invoke(null);

	    return appContext;

	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	return null;
    }

    public static void doSignatureCheck(Context context, String appPackageName) {
	if (!isSignatureValid(context, appPackageName))
	    throw new SecurityException("Signature verification failed");
    }

    public static boolean isSignatureValid(Context context, String appPackageName) {
	return isSignatureValid(context.getPackageManager(),
		context.getPackageName(), appPackageName);
    }

    /**
     * Every signature of appPackageName must also be among the signatures of packageName.
     * Otherwise a SecurityException is thrown rather than false being returned.
     */
    public static boolean isSignatureValid(PackageManager packageManager,
	    String packageName, String appPackageName) {
	ArrayList<String> targetAppSignatures = getSignatureArray(
		packageManager, appPackageName);
	ArrayList<String> originalSignatures = getSignatureArray(
		packageManager, packageName);

	for (String signature : targetAppSignatures)
	    if (!originalSignatures.contains(signature))
		throw new SecurityException("Signature is invalid");

	return true;
    }

    /**
     * An unknown package is rethrown as an unchecked RuntimeException that wraps
     * NameNotFoundException.
     */
    public static ArrayList<String> getSignatureArray(
	    PackageManager packageManager, String packageName) {
	try {
	    PackageInfo packageInfo = packageManager.getPackageInfo(
		    packageName, PackageManager.GET_SIGNATURES);
	    Signature[] signatures = packageInfo.signatures;

	    ArrayList<String> signatureToVerifyArray = new ArrayList<String>(
		    signatures.length);

	    // Signatures are compared in their char encoding from toChars().
	    for (Signature signature : signatures)
		signatureToVerifyArray.add(new String(signature.toChars()));

	    return signatureToVerifyArray;

	} catch (PackageManager.NameNotFoundException ex) {
	    throw new RuntimeException(ex);
	}
    }

    public static void copyAssetFile(Context context, String assetFileName,
	    File destinationFile) {
	copyAssetFile(context.getApplicationContext().getAssets(), assetFileName,
		destinationFile);
    }

    /**
     * The destination is overwritten. Any IOException, including a missing asset, is rethrown as a
     * RuntimeException.
     */
    public static void copyAssetFile(final AssetManager assetManager,
	    String assetFileName, File destinationFile) {
	InputStream in = null;
	FileOutputStream out = null;

	try {
	    in = assetManager.open(assetFileName);

	    out = new FileOutputStream(destinationFile);
	    byte[] buffer = new byte[1024];
	    int read;

	    while ((read = in.read(buffer)) != -1)
		out.write(buffer, 0, read);

	    if (!destinationFile.exists())
		throw new IOException("copyAssetFile(): Cannot copy file "
			+ destinationFile.getAbsolutePath());

	    if (!destinationFile.isFile())
		throw new IOException("copyAssetFile(): "
			+ destinationFile.getAbsolutePath() + " is not a file");

	} catch (IOException ex) {
	    throw new RuntimeException(ex);
	} finally {
	    // The output is closed before the input, and both are closed even after a failure.
	    closeSafely(out, in);
	}
    }

    /**
     * Logs every FLAG_ constant of Intent whose bits overlap the intent's flags. A multi-bit mask
     * is reported on any overlap.
     */
    public static void showFlags(Intent intent) {
	try {
	    Field[] fields = Intent.class.getDeclaredFields();

	    for (Field field : fields) {
		String fieldName = field.getName();

		if (!fieldName.startsWith("FLAG_"))
		    continue;

		// FLAG_ fields are static, so they are read with a null instance.
		int fieldMask = field.getInt(null);
		int intentFlags = intent.getFlags();

		if ((fieldMask & intentFlags) != 0)
		    DebugLog("DemoAppLog", "Flag name: "
			    + fieldName);
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
