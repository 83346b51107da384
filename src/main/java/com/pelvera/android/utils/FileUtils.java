/*
 * Path and file helpers for apps whose files live under an app_<name>/files/ directory.
 * getAbsoluteFilePath picks that base directory. getFilesPath and getFilesDirectory resolve a
 * caller path against it by the same rules as getFormatPathFile: a leading "/" is kept as
 * absolute, a leading "./" or "../" is stripped and the rest appended, and anything else is
 * appended as is. The remaining methods copy files, test whether files and assets exist, prepare
 * cache directories and join images side by side.
 */
package com.pelvera.android.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {

	/**
	 * Resolves against sBasePath first. Throws NullPointerException when the resolved path is null
	 * or empty, for example when fileFullPath is null.
	 */
	public static FileInputStream LoadFile (String sBasePath, String fileFullPath) throws FileNotFoundException {
		String path = getFormatPathFile (sBasePath, fileFullPath);
		if (TextUtils.isEmpty (path)) {
			throw new NullPointerException ("SaveFile(): Empty path parameter");
		}

		return new FileInputStream(path);
	}

	public static String getAbsoluteFilePath (String baseName) {
		// On Android 10 and later the directory sits beside the app's internal files directory, so
		// baseName "demo" with files dir "/data/user/0/pkg/files" gives
		// "/data/user/0/pkg/app_demo/files/". Without a context or a parent directory it falls
		// through to external storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Context context = Utils.getApplicationContext();
			if (context != null) {
				File appParent = context.getFilesDir().getParentFile();
				if (appParent != null) {
					File f = new File(appParent, "app_" + baseName + "/files");
					return f.getAbsolutePath() + "/";
				}
			}
		}

		StringBuilder sdCardPath = new StringBuilder ();

		String state = Environment.getExternalStorageState();
		
		// Throws IllegalStateException rather than returning a path when external storage is not
		// mounted.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
	        sdCardPath.append(Environment.getExternalStorageDirectory().getAbsolutePath());
	        sdCardPath.append("/xone/");
		} else {
			throw new IllegalStateException ("External storage not available");
		}

		sdCardPath.append("app_");
		sdCardPath.append(baseName);
		sdCardPath.append("/files/");

		return sdCardPath.toString();
	}

	/**
	 * No separator is inserted, so sBasePath must end with "/". With base "/data/x/", both
	 * "./a.png" and "../a.png" give "/data/x/a.png", because "../" is only removed, not followed.
	 * A null sBasePath throws before fileFullPath is checked.
	 */
	public static String getFormatPathFile(String sBasePath, String fileFullPath) {
		StringBuilder pathWithRule = new StringBuilder(sBasePath);
		
		if (fileFullPath == null) {
			return null;
		}
		
		// ruta completa
		if (fileFullPath.startsWith("./")) {
			pathWithRule.append(fileFullPath.substring(2));
		} else if (fileFullPath.startsWith("/")) {
			return fileFullPath;
		} else if (fileFullPath.startsWith("../")) {
			pathWithRule.append(fileFullPath.substring(3));
		} else {
			pathWithRule.append(fileFullPath);
		}

		return pathWithRule.toString();
	}
	
	public static String getFilesPath (String appName, String pathFile) {
		// The base directory is computed before any check, so this can throw IllegalStateException
		// even for a null or absolute pathFile.
		StringBuilder pathWithRule = new StringBuilder(getAbsoluteFilePath(appName));
		
		if (pathFile == null) {
			return null;
		}
		
		// A bare "." resolves to the base directory itself, including its trailing slash.
		if (pathFile.equals(".")) return pathWithRule.toString();

		// ruta completa
		if (pathFile.startsWith("./")) {
			pathWithRule.append(pathFile.substring(2));
		} else if (pathFile.startsWith("/")) {
			return pathFile;
		} else if (pathFile.startsWith("../")) {
			pathWithRule.append(pathFile.substring(3));
		} else {
			pathWithRule.append(pathFile);
		}

		return pathWithRule.toString();
	}

	// No puede devolver nunca null !!!!
	public static File getFilesDirectory (String appName, String pathFile) {
		StringBuilder pathWithRule = new StringBuilder(getAbsoluteFilePath(appName));
		
		// Throws instead of returning null, so callers can use the result directly.
		if (pathFile == null) {
			throw new NullPointerException("getFilesDirectory(): Path to files not found");
		}
		
		if (pathFile.equals(".")) return new File(pathWithRule.toString());

		// ruta completa
		if (pathFile.startsWith("./")) {
			pathWithRule.append(pathFile.substring(2));
		} else if (pathFile.startsWith("/")) {
			return new File(pathFile);
		} else if (pathFile.startsWith("../")) {
			pathWithRule.append(pathFile.substring(3));
		} else {
			pathWithRule.append(pathFile);
		}

		return new File(pathWithRule.toString());
	}

	public static boolean existFile (String pathFile) {
		File file = new File(pathFile);
		// Directories give false. Only an existing regular file counts.
		if (file.exists() && file.isFile()) return true;
		else return false;
	}

	/**
	 * Creates the directory <session>/files/cache/frames/<frame>/ if it is missing, but not the
	 * file itself. The returned path is that directory plus fileName.
	 */
	public static String getFrameCacheFileName(String sSessionName, String frameName, String fileName) throws IOException {
		StringBuilder fileNameCache = new StringBuilder(sSessionName);
		fileNameCache.append("/files/cache/frames/");
		fileNameCache.append(frameName);
		fileNameCache.append("/");
		File f = new File (fileNameCache.toString());
		if (!f.exists()) {
			if (!f.mkdirs()) throw new IOException ("Cannot create directory " + f.getAbsolutePath());
		}
		
		fileNameCache.append(fileName);
		return fileNameCache.toString();
	}

	public static boolean assetFileExist(Context context, String fileName) {
		try {
			AssetManager assetManager = context.getAssets();

			// Opening the asset is the existence test, and any failure, including a missing file
			// or a null name, reports false.
			InputStream buf = assetManager.open(fileName);
			buf.close();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Overwrites an existing target. Returns true on success, and every failure throws instead of
	 * returning false. The nested finally blocks close the input even when the output cannot be
	 * opened.
	 */
	public static boolean copyFile (String source, String target) throws Exception {
		File sourceFile = new File (source);
		File targetFile = new File (target);
		
		InputStream istream = new FileInputStream (sourceFile);
		try {
			OutputStream ostream = new FileOutputStream (targetFile);
			try {
				byte[] buffer = new byte [1024];
				int length;

				// read returns -1 at end of stream, which ends the loop. The 1024-byte buffer is
				// never empty, so 0 does not occur.
				while ((length = istream.read(buffer)) > 0) {
					ostream.write(buffer, 0, length);
				}
			} finally {
				ostream.close();
			}
		} finally {
			istream.close();
		}
		return true;
	}

	/**
	 * Places the images left to right on one PNG as tall as the tallest input. For a 100x50 and a
	 * 200x80 image the result is 300x80: the first is stretched to 100x80 and drawn at x 0, and
	 * the second is drawn at x 100. If an input cannot be decoded, decodeFile returns null and the
	 * next call on it throws.
	 */
	public static void mergeImagesLeftToRight (String filenameOut, ArrayList<String> filenameIn) throws FileNotFoundException {
		ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();
		ArrayList<Integer> imageWidthAc = new ArrayList<Integer>();
		int widthFinal = 0;
		int heightFinal = 0;

		for (int i = 0; i < filenameIn.size(); i++) {
			imageList.add(BitmapFactory.decodeFile(filenameIn.get(i)));

			if (imageList.get(i).getHeight() > heightFinal) {
				heightFinal = imageList.get(i).getHeight();
			}

			// Stores the x offset before adding this image's width, so each entry is the sum of
			// the widths to its left.
			imageWidthAc.add(widthFinal);
			widthFinal += imageList.get(i).getWidth();
		}

		for (int i = 0; i < filenameIn.size(); i++) {
			if (imageList.get(i).getHeight() < heightFinal) {
				// Only the height is scaled, without filtering, so shorter images are stretched
				// vertically rather than padded.
				imageList.set(i, Bitmap.createScaledBitmap(imageList.get(i), imageList.get(i).getWidth(), heightFinal, false));
			}
		}

		// An empty input list leaves width and height at 0, and createBitmap rejects that with
		// IllegalArgumentException.
		Bitmap finalImg = Bitmap.createBitmap(widthFinal, heightFinal, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(finalImg);
		for (int i = 0; i < imageList.size(); i++) {
			canvas.drawBitmap(imageList.get(i), imageWidthAc.get(i), 0.0f, null);
		}

		FileOutputStream fos = new FileOutputStream(filenameOut);
		try {
			// PNG is lossless, so the quality value 100 has no effect.
			finalImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			Utils.closeSafely(fos);
		}
	}
	
}
