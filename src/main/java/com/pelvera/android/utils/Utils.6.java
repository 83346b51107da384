package com.pelvera.android.utils;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.async.http.AsyncHttpClient;
import com.async.http.AsyncHttpGet;
import com.pelvera.android.callbacks.DownloadFileCallback;
import com.pelvera.android.threading.RunnableWithException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Static helpers shared across the framework. Some methods move work onto the UI thread, and
 * others must never run on it.
 */
public class Utils
{
    /**
     * Guard for blocking methods. It throws IllegalStateException on the UI thread, so callers
     * fail at once instead of stalling it.
     */
    public static void CheckIfUserInterfaceThread(String sMethodName) {
        if (isUiThread()) {
            throw new IllegalStateException(sMethodName + " cannot be called from the UI thread");
        }
    }

    /**
     * Checks that a command's argument count lies within nMinParamCount..nMaxParamCount. A null
     * array counts as zero arguments, and a maximum of -1 means there is no upper limit. Example:
     * with min 1 and max 3, 1 to 3 arguments pass, while 0 or 4 throw. With min 0, null passes.
     */
    public static void CheckIncorrectParamRange(String sCommandName, Object[] params, int nMinParamCount, int nMaxParamCount) {
        if (params == null) {
            if (nMinParamCount != 0) {
                throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + sCommandName + "'");
            }
            return;
        }
        if (params.length < nMinParamCount) {
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + sCommandName + "'");
        } else if (params.length > nMaxParamCount && nMaxParamCount != -1) {
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + sCommandName + "'");
        }
    }

    /**
     * Same null handling as CheckIncorrectParamRange, but with no upper bound. Example: with min
     * 2, null or a single argument throws.
     */
    public static void CheckMinimumParamCount(String sCommandName, Object[] params, int nMinParamCount) {
        if (params == null) {
            if (nMinParamCount != 0) {
                throw new IllegalArgumentException("Error de ejecución. Se necesita un mínimo de " + nMinParamCount + " parámetros para '" + sCommandName + "'");
            }
            return;
        }
        if (params.length < nMinParamCount) {
            throw new IllegalArgumentException("Error de ejecución. Se necesita un mínimo de " + nMinParamCount + " parámetros para '" + sCommandName + "'");
        }
    }

    @SuppressWarnings("deprecation")
	public static void takeScreenshotFromView(final View view, File pngFile) throws Exception {
        // Remembers the caller's cache setting, so caching is switched off afterwards only if this
        // method turned it on.
        final boolean bCache = view.isDrawingCacheEnabled();
        Bitmap bitmap;
        if ( isUiThread() ) {
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            bitmap = view.getDrawingCache();
        } else {
            bitmap = runOnUiThreadAndWait( new RunnableWithException<Bitmap>() {
				@Override
				public void run() {
					view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
					view.setDrawingCacheEnabled(true);
					view.buildDrawingCache();
					setResult(view.getDrawingCache());
				}
            });
        }
        // When no cache bitmap is produced, no file is written and no error is raised.
        if ( bitmap != null ) {
            FileOutputStream fos = new FileOutputStream(pngFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                closeSafely(fos);
            }
        }
        if (!bCache) {
            view.setDrawingCacheEnabled(false);
        }
    }

    @SuppressWarnings("deprecation")
	public static void takeScreenshotFromView(View view, Bitmap.CompressFormat format, int width, int height, String filename) throws FileNotFoundException {
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);	
        view.setDrawingCacheEnabled(true);	
        Bitmap screenCapture = view.getDrawingCache();
        if (screenCapture == null) {
            return;
        }
        Bitmap scaledScreenCapture;
        if (screenCapture.getWidth() != width || screenCapture.getHeight() != height) {
            scaledScreenCapture = Bitmap.createScaledBitmap(screenCapture, width, height, false);
            if (!screenCapture.isRecycled()) {
                screenCapture.recycle();
            }
        } else {
            scaledScreenCapture = screenCapture;
        }
        File file = new File(filename);
        FileOutputStream out = new FileOutputStream(file);
        try {
            scaledScreenCapture.compress(format, 100, out);
        } finally {
            closeSafely(out);
        }
        // Unlike the other overloads, this always disables the drawing cache, whatever it was
        // before.
        view.setDrawingCacheEnabled(false);
        if (!scaledScreenCapture.isRecycled()) {
            scaledScreenCapture.recycle();
        }
    }

    @SuppressWarnings("deprecation")
	public static Bitmap takeScreenshotFromView(View view) {
        final boolean bCache = view.isDrawingCacheEnabled();
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheEnabled(true);
        Bitmap r = view.getDrawingCache();
        // The copy must be taken before the cache is disabled and recycled below.
        Bitmap b = Bitmap.createBitmap(r);
        view.setDrawingCacheEnabled(bCache);
        PicturesUtils.recycleBitmapSafely(r);
        return b;
    }

    /**
     * These overloads only convert the URL and destination to Uri and File, then delegate.
     */
    public static void downloadFileSync(String urlFile, File destinationFile) throws IOException, InterruptedException {
        downloadFileSync(Uri.parse(urlFile), destinationFile);
    }

    public static void downloadFileSync(String urlFile, String destinationFilePath) throws IOException, InterruptedException {
        File destinationFile = new File(destinationFilePath);
        downloadFileSync(Uri.parse(urlFile), destinationFile);
    }

    public static void downloadFileSync(URL urlFile, String destinationFile) throws IOException, InterruptedException {
        File file = new File(destinationFile);
        downloadFileSync(Uri.parse(urlFile.toString()), file);
    }

    public static void downloadFileSync(URL urlFile, File destinationFile) throws IOException, InterruptedException {
        downloadFileSync(Uri.parse(urlFile.toString()), destinationFile);
    }

    public static void downloadFileSync(Uri urlFile, String destinationFilePath) throws IOException, InterruptedException {
        downloadFileSync(urlFile, new File(destinationFilePath));
    }

    public static void downloadFileSync(Uri uriFile, File destinationFile) throws IOException, InterruptedException {
        File parentFile = destinationFile.getParentFile();
        if ((parentFile != null) && (!parentFile.exists()) && (!parentFile.mkdirs())) {
            throw new IOException("Download failed! Cannot create parent folder " + parentFile.getAbsolutePath());
        }
        String sFile = uriFile.toString();
        if (!sFile.startsWith("http://") && !sFile.startsWith("https://")) {
            throw new IllegalArgumentException("Invalid URL");
        }
        
         DebugLog("XoneAndroidFramework", 
                "Downloading file " + sFile + 
                " to " + destinationFile.getAbsolutePath() + "...");

        
        AsyncHttpGet get = new AsyncHttpGet(uriFile);
        get.setTimeout(15000);
        DownloadFileCallback cb = new DownloadFileCallback();
        Future<File> f = AsyncHttpClient.getDefaultInstance().executeFile(get, destinationFile, cb);
        File resultFile ;
        try {
            // Blocks until the client completes or fails. A failure is rethrown unchecked through
            // ExceptionUtils instead of as ExecutionException.
            resultFile = f.get();
        } catch (ExecutionException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }
        // Wait until the callback reports the download as finished
        while (!cb.isFinished()) {
            // Polls every 100 ms with no upper limit, so this returns only once the callback
            // reports completion.
            Thread.sleep(100);
        }
        // The result must be an existing regular file. Otherwise the download counts as failed.
        if (resultFile == null) {
            throw new NullPointerException("Download failed, file == null");
        }
        if (!resultFile.exists()) {
            throw new IOException("Download failed, file doesn't exist");
        }
        if (!resultFile.isFile()) {
            throw new NullPointerException("Download failed, path " + resultFile.getAbsolutePath() + " is not a file");
        }

        DebugLog("XoneAndroidFramework", "Download OK!");
    }
    
	/**
	 * Builds a launcher intent that opens the named app inside the framework package, passed as
	 * the "appname" extra. An empty package name falls back to getFrameworkPackageName. If no
	 * entry point class is resolved, a NullPointerException is thrown.
	 */
	public static Intent getFrameworkIntent(Context context, String sFrameworkPackageName, String sFrameworkEntryPointAppName) throws NameNotFoundException 
	{
		Intent result = new Intent();
		
		if (TextUtils.isEmpty(sFrameworkPackageName) == true)
			sFrameworkPackageName = getFrameworkPackageName(context);
			
		final String sFrameworkEntryPointClass = getFrameworkEntryPointClass(context, sFrameworkPackageName, "mainEntry", 1);
			
		if (TextUtils.isEmpty(sFrameworkEntryPointClass) == true)
			throw new NullPointerException("Cannot get framework entry point class");
			
		result.setComponent(new ComponentName(sFrameworkPackageName, sFrameworkEntryPointClass));

		result.setAction(Intent.ACTION_MAIN);
		result.addCategory(Intent.CATEGORY_LAUNCHER);
		result.putExtra("appname", sFrameworkEntryPointAppName);
			
		return result;
	}

	@SuppressWarnings("deprecation")
	public static Bitmap getShortcutBitmap(Context context, File fileICONPNG) {
		if ((fileICONPNG.exists() == false) || (fileICONPNG.isFile() == false)) {
			return null;
		}
		Bitmap bmpBase = BitmapFactory.decodeFile(fileICONPNG.getAbsolutePath());
		WindowManager windowManager =	(WindowManager) getService(context, Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		bmpBase.setDensity(metrics.densityDpi);
            Bitmap bmpFinal;
            // Scale the icon to the launcher icon size of the screen density
            if (metrics.densityDpi <= 120) {
                bmpFinal = Bitmap.createScaledBitmap(bmpBase, 36, 36, true);
            } else if (metrics.densityDpi <= 160) {
                    bmpFinal = Bitmap.createScaledBitmap(bmpBase, 48, 48, true);
            } else if (metrics.densityDpi <= 240) {
                    bmpFinal = Bitmap.createScaledBitmap(bmpBase, 72, 72, true);
            } else if (metrics.densityDpi <= 320) {
				bmpFinal = Bitmap.createScaledBitmap(bmpBase, 96, 96, true);
            } else if (metrics.densityDpi <= 480) {
                bmpFinal = Bitmap.createScaledBitmap(bmpBase, 144, 144, true);
            } else {
                bmpFinal = Bitmap.createScaledBitmap(bmpBase, 144, 144, true);
            }
            // sameAs exists only from HONEYCOMB_MR1. The source is recycled only when the scaled
            // bitmap differs from it, so a result identical to the source is never recycled. On
            // older versions the source is left alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && !bmpFinal.sameAs(bmpBase)) {
		    	bmpBase.recycle();
		    }
		return bmpFinal;
	}

	/**
	 * Scans the directory that holds files/ for app folders and requests one shortcut per app.
	 * Each app found gets one result, which is false when its icon is missing or the shortcut is
	 * refused. An unreadable directory yields an empty list.
	 */
	public static ArrayList<IconCreationResult> createAllAppsShortcut(Context context,
			String sFrameworkPackageName) throws NameNotFoundException, IOException 
			{
		File[] aFiles = new File(context.getFilesDir().getParent()).listFiles();
		ArrayList<IconCreationResult> aResult = new ArrayList<IconCreationResult>();
		ArrayList<IconCreationTask> aTasks = new ArrayList<IconCreationTask>();
		if (aFiles != null) 
		{
			for (File file : aFiles) 
			{
				if (isXoneAppFolder(file))
				{
					// Drops the "app_" prefix that isXoneAppFolder requires, e.g. "app_sales"
					// becomes "sales".
					String sFrameworkEntryPointAppName = file.getName().substring(4);
					File appFolder = getAppIcon(context, sFrameworkPackageName, sFrameworkEntryPointAppName);
					aTasks.add(new IconCreationTask(sFrameworkEntryPointAppName, appFolder));
				}
			}
		}
		for (IconCreationTask task : aTasks) 
		{
			String appName = task.getAppName();
			File icon = task.getIcon();
			if ((icon.exists() == true) && (icon.isFile() == true)) 
			{
				if (createAppShortcut(context, icon, sFrameworkPackageName, appName)) 
				{
					aResult.add(new IconCreationResult(appName, true));
				} 
				else 
				{
					aResult.add(new IconCreationResult(appName, false));
				}
			} 
			else 
			{
				aResult.add(new IconCreationResult(appName, false));
			}
		}
		return aResult;
	}
	
    /**
     * Null and missing folders return false before any name or file checks.
     */
    public static boolean isXoneAppFolder(File folder) 
    {
        if (folder == null) return false;
        if (!folder.exists()) return false;

     	//Primero, el directorio debe comenzar por "app_"
        if (!folder.getName().startsWith("app_")) 
		{
			return false;
		}
        
        //Además, dentro del directorio ha de estar license.ini
		File licenseFile = new File(folder, "license.ini");
		if ((licenseFile.exists() == false) || (licenseFile.isFile() == false)) 
		{
			return false;
		}
		return true;
    }
    
    /**
     * Returns the path of icon.png in app_<session>. When embedded, it is under this app's own
     * data directory; otherwise it is under the framework package's data directory. Throws
     * NameNotFoundException if that package is not installed.
     */
    public static File getAppIcon(Context context, String sFrameworkPackageName, String sSessionName) throws NameNotFoundException 
    {
    	String sPathFolder;
    	
    	if (Utils.isXOneLiveEmbedded(context) == true)
    		sPathFolder = context.getFilesDir().getParent() + "/app_" + sSessionName;
    	else {
    		PackageManager manager = context.getPackageManager();
    		PackageInfo inf = manager.getPackageInfo(sFrameworkPackageName, 0);
    		sPathFolder = inf.applicationInfo.dataDir + "/app_" + sSessionName;
    	}
    	return new File(sPathFolder, "icon.png");
    }
    
	@SuppressWarnings("deprecation")
	public static boolean createAppShortcut(Context context, File fileICONPNG, String sFrameworkPackageName, String sFrameworkEntryPointAppName) throws NameNotFoundException, IOException 
	{
		String sCaption = getFieldFromFile(fileICONPNG.getParent(), "app.ini", "Caption");
		if (TextUtils.isEmpty(sCaption) == true)
			sCaption = sFrameworkEntryPointAppName;

		Bitmap bmpFinal = Utils.getShortcutBitmap(context, fileICONPNG);
		Intent intent = getFrameworkIntent(context, sFrameworkPackageName, sFrameworkEntryPointAppName);
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = (ShortcutManager) getService(context, Context.SHORTCUT_SERVICE);
            if (!manager.isRequestPinShortcutSupported()) {
            	DebugLog("XoneAndroidFramework",
                        "Cannot create shortcut for app " + sFrameworkEntryPointAppName + 
                        ", shortcuts are disabled on this launcher application, or they are not supported."
                );
                return false;
            }
            // The app name is the shortcut id, so repeated requests for one app reuse the same id.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, sFrameworkEntryPointAppName);
            builder.setIntent(intent);
            builder.setShortLabel(sCaption);
            // getShortcutBitmap can return null, and the shortcut then gets no explicit icon.
            if (bmpFinal != null) {
                builder.setIcon(Icon.createWithBitmap(bmpFinal));
            }
            try {
                manager.requestPinShortcut(builder.build(), null);
            } catch (IllegalStateException e) {
            	DebugLog("XoneAndroidFramework",
                        "Cannot create new shortcut for application " + sFrameworkEntryPointAppName + 
                        ", no activity or service in foreground."
                );
            }
        } else {
            Intent finalIntent = new Intent();
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmpFinal);
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
            finalIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(finalIntent);
        }
		return true;
	}

	@SuppressWarnings("deprecation")
	public static boolean createCustomShortcut(Context context, String sFrameworkEntryPointAppName, String sFrameworkShortcutCaption, File iconFile, boolean duplicateAllowed, Bundle extras) throws NameNotFoundException
	{
    	PackageManager manager = context.getPackageManager();
        final String sFrameworkPackageName = context.getPackageName();
		PackageInfo inf = manager.getPackageInfo(sFrameworkPackageName, 0);
        File appFolder = new File(inf.applicationInfo.dataDir, "/app_" + sFrameworkEntryPointAppName);
        // If there is no file to be returned, just use the application icon
        if ((iconFile == null) || (!iconFile.exists()) || (!iconFile.isFile())) {

            iconFile = new File(appFolder, "/icon.png");
        }
        String appName = sFrameworkShortcutCaption;
        if (TextUtils.isEmpty(appName) == true) {
            appName = getFieldFromFile(appFolder.getAbsolutePath(), "app.ini", "Caption");
            if (TextUtils.isEmpty(appName)) {
                appName = sFrameworkEntryPointAppName;
            }
        }
		// Checked after the fallback, so false means neither the given icon nor the app icon
		// exists.
		if ((iconFile.exists() == false) || (iconFile.isFile() == false)) {
			return false;
		}
		Bitmap bmpFinal = Utils.getShortcutBitmap(context, iconFile);
		Intent intent = getFrameworkIntent(context, sFrameworkPackageName, sFrameworkEntryPointAppName);
		intent.putExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager sManager = (ShortcutManager) getService(context, Context.SHORTCUT_SERVICE);
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, sFrameworkEntryPointAppName);
            builder.setIntent(intent);
            builder.setShortLabel(appName);
            if (bmpFinal != null) {
                builder.setIcon(Icon.createWithBitmap(bmpFinal));
            }
            sManager.requestPinShortcut(builder.build(), null);
        } else {

            Intent finalIntent = new Intent();
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmpFinal);
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
            if (duplicateAllowed) {
                finalIntent.putExtra("duplicate", false); // may it's already there so don't duplicate
            }
            finalIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(finalIntent);
        }
		return true;
	}
	
	/**
	 * The caption and intent are derived the same way as in createCustomShortcut, so the removal
	 * carries the same name and target. Always returns true, with no result awaited.
	 */
	public static boolean deleteCustomShortcut(Context context, String sFrameworkEntryPointAppName, String sFrameworkShortcutCaption) throws NameNotFoundException {
		final String sFrameworkPackageName = context.getPackageName();
		if (TextUtils.isEmpty(sFrameworkShortcutCaption) == true) {
			PackageManager manager = context.getPackageManager();
			PackageInfo inf = manager.getPackageInfo(sFrameworkPackageName, 0);
			File appFolder = new File(inf.applicationInfo.dataDir, "/app_" + sFrameworkEntryPointAppName);
			sFrameworkShortcutCaption = getFieldFromFile(appFolder.getAbsolutePath(), "app.ini", "Caption");
			if (TextUtils.isEmpty(sFrameworkShortcutCaption)) {
				sFrameworkShortcutCaption = sFrameworkEntryPointAppName;
			}
		}
		Intent intent = getFrameworkIntent(context, sFrameworkPackageName, sFrameworkEntryPointAppName);
		Intent finalIntent = new Intent();
		finalIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		finalIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sFrameworkShortcutCaption);
		finalIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		context.sendBroadcast(finalIntent);	
		return true;
	}
	
	/**
	 * True only when the package manager returns info for the package. An unknown package gives
	 * false.
	 */
	public static boolean isInstalled(Context context, String sPackageName) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		boolean isInstalled = false;
		try {
			PackageInfo pi = pm.getPackageInfo(sPackageName, 0);
			if (pi!=null){
				isInstalled = true;
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		return isInstalled;
	}

    /**
     * The toast uses the application context. Off the UI thread, it is posted through the Activity
     * when one is given, otherwise through runOnUiThread. The call returns without waiting for the
     * toast to show.
     */
    public static void showToast(final Context context, final int nMessageId) {
        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), nMessageId, Toast.LENGTH_LONG).show();
        } else {
			final Runnable now = new Runnable() {
                public void run() {
                    Toast.makeText(context.getApplicationContext(), nMessageId, Toast.LENGTH_LONG).show();
                }
            };
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(now);
            } else {
                runOnUiThread(now);
            }
        }
    }

    public static void showToast(View view, CharSequence sMessage) {
        showToast(view.getContext().getApplicationContext(), sMessage);
    }

    public static void showToast(final Context context, final CharSequence sMessage) {
        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
        } else {
			final Runnable now = new Runnable() {
                public void run() {
                    Toast.makeText(context.getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
                }
            };
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(now);
            } else {
                runOnUiThread(now);
            }
        }
    }

    public static void showNotification(Context context, int nIndex, CharSequence sMessageTitle, CharSequence sMessage, int nLogo) {
        showNotification(context, null, nIndex, sMessageTitle, sMessage, nLogo);
    }
    
    /**
     * nIndex serves both as the notification id and as the PendingIntent request code. Reusing an
     * index replaces the earlier notification, and FLAG_CANCEL_CURRENT cancels its pending intent.
     * A null or unknown channel name builds the notification without a channel.
     */
    public static void showNotification(Context context, String sChannelName, int nIndex, CharSequence sMessageTitle, CharSequence sMessage, int nLogo) {
        Context applicationContext = context.getApplicationContext();
        NotificationManager notificationService =
                (NotificationManager) getService(applicationContext, Context.NOTIFICATION_SERVICE);

        // Create notification channel if necessary
        // Ask for a valid channel name
        String sChannelId = addNotificationChannelsIfNeeded(applicationContext, sChannelName);
        
        // Notification creator using the channel id, if not empty
        NotificationCompat.Builder builder = 
        		TextUtils.isEmpty(sChannelId) ? 
        				new NotificationCompat.Builder(applicationContext) : 
        					new NotificationCompat.Builder(applicationContext,sChannelId);
        
        builder.setSmallIcon(nLogo);
        builder.setContentText(sMessage);
        builder.setContentTitle(sMessageTitle);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 2 is the maximum NotificationCompat priority.
            builder.setPriority(2);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // White light, on for 1000 ms and off for 1000 ms.
            builder.setLights(0xFFFFFFFF, 1000, 1000);
        }
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(sMessage));
        // The content intent is an empty broadcast, so a tap targets nothing here; setAutoCancel
        // only removes the notification.
        builder.setContentIntent(PendingIntent.getBroadcast(applicationContext, nIndex, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT));
        notificationService.notify(nIndex, builder.build());
    }
    
    /**
     * Returns a channel id only on O and later, and only for the two known names; otherwise it
     * returns null. An existing channel is reused as it is, so changing the settings below never
     * alters a channel already created.
     */
    public static String addNotificationChannelsIfNeeded(Context context, String sChannelName) {   	

        if (TextUtils.isEmpty(sChannelName)) return null;
        
    	NotificationManager notificationService = (NotificationManager) getService(context, Context.NOTIFICATION_SERVICE);
        
        // If Android version is less than 8 (O) , no notifications channel needed so return null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        
        // If notification channel is high priority, lights and vibration are enabled
        if (sChannelName.compareTo("XOneAndroidFrameworkHighPriority") == 0) {
    		// The id of the channel.
    		String id = "XOneAndroidFrameworkHighPriority";
    		// The user-visible name of the channel.
    		CharSequence name = "XOneAndroidFramework high priority channel";
    		// Notification channel importance level
    		int importance = NotificationManager.IMPORTANCE_HIGH;
    		// Check if notifications channel already exists
    		NotificationChannel mChannel = notificationService.getNotificationChannel(id);
    		// If notification channel doesn't exists
    		if (mChannel == null) {
                // Create new notification channel
    			mChannel = new NotificationChannel(id, name, importance);
    			// Enable light
                mChannel.enableLights(true);
                // Enable vibration
                mChannel.enableVibration(true);
                // Led green color
                mChannel.setLightColor(Color.GREEN);
                // Add notification channel to notification service
                notificationService.createNotificationChannel(mChannel);
            }
    		return id;
    	}
        
        // If notification channel is low priority, sound is disabled
        if (sChannelName.compareTo("XOneAndroidFrameworkLowPriority") == 0) {
    		// The id of the channel.
    		String id = "XOneAndroidFrameworkLowPriority";
    		// The user-visible name of the channel.
    		CharSequence name = "XOneAndroidFramework low priority channel";
    		// Notification channel importance level
    		int importance = NotificationManager.IMPORTANCE_LOW;
    		// Check if notifications channel already exists
    		NotificationChannel mChannel = notificationService.getNotificationChannel(id);
    		// If notification channel doesn't exists
    		if (mChannel == null) {
                // Create new notification channel
    			mChannel = new NotificationChannel(id, name, importance);
    			// Enable light
                mChannel.enableLights(true);
                // Enable vibration
                mChannel.enableVibration(true);
                // Led green color
                mChannel.setLightColor(Color.GREEN);
                // Disable sound
                mChannel.setSound(null,null);
                // Add notification channel to notification service
                notificationService.createNotificationChannel(mChannel);
            }
    		return id;
    	}
    	// Unknown names return null, so showNotification falls back to a builder without a
    	// channel.
    	DebugLog("XoneAndroidFramework", "Cannot add notification channel " + sChannelName + ", it is not defined, ignoring.");
    	return null;
    }
    
    public static void dismissNotification(Context context, int nNotificationId) {
        NotificationManager notificationService =
                (NotificationManager) getService(context, Context.NOTIFICATION_SERVICE);
        notificationService.cancel(nNotificationId);
    }

    /**
     * Heuristic that returns true on the first hit. It checks a test-keys build tag, then two
     * superuser packages, then Superuser.apk, then su binaries in common paths.
     */
    public static boolean isDeviceRooted(Context context) {
        // get from build info
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        // check for known superuser packages
        if (isInstalled(context, "eu.chainfire.supersu")) {
            return true;
        }
        if (isInstalled(context, "com.noshufou.android.su")) {
            return true;
        }
        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }

        // check if an su binary is present
        if (new File("/system/xbin/su").exists()) {
            return true;
        }
        if (new File("/system/sbin/su").exists()) {
            return true;
        }
        if (new File("/bin/su").exists()) {
            return true;
        }
        return new File("/sbin/su").exists();
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        Context appContext = context.getApplicationContext();
        return isIgnoringBatteryOptimizations(appContext, appContext.getPackageName());
    }

    /**
     * Battery optimizations start at M. Earlier versions report true, meaning no restriction
     * applies.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimizations(Context context, String packageName) {
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager manager = getPowerManager(appContext);
            return manager.isIgnoringBatteryOptimizations(packageName);
        }
        return true;
    }
}
