/*
 * Runs Tesseract OCR with English data on an image file and returns the recognised text. Before
 * each run it makes sure a tessdata folder under the app's data directory holds files. If the
 * folder is missing or empty, it copies them from the plugin's assets, or from the app's own
 * assets when the plugin is absent.
 */
package com.pelvera.android.ocr;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.pelvera.android.firebase.OcrPluginUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TesseractWrapper {
	
	private static final String TESSERACT_DATA_DIR_NAME = "tessdata";

	public static String recognize(Context ctx, File imageFile, String whiteList, String ocrEngineMode) throws IOException {
		ctx = ctx.getApplicationContext();
		
		final File data = new File(ctx.getApplicationInfo().dataDir);
		final File tessDataDir = new File(data, TESSERACT_DATA_DIR_NAME);
		boolean copyTesseractDataFiles = false;
		// Only a missing or empty folder triggers a copy; a non-empty folder is used as is,
		// whatever files it holds.
		if(tessDataDir.exists()) {
			String[] list = tessDataDir.list();
			if(list == null || list.length == 0) {
				copyTesseractDataFiles = true;
			}
		} else {
			if(!tessDataDir.mkdirs()) {
				throw new RuntimeException("Error, cannot create OCR data directory");
			}
			copyTesseractDataFiles = true;
		}
		
		if(copyTesseractDataFiles) {
			try {
				copyTesseractDataFromAssets(ctx, tessDataDir);
			} catch (IOException e) {
				// Deletes whatever was copied before the failure, leaving the folder empty so the
				// next call copies again.
				File[] partialFiles = tessDataDir.listFiles();
				if(partialFiles != null) {
					for(File partialFile : partialFiles) {
						partialFile.delete();
					}
				}
				throw e;
			}
		}
		
		TessBaseAPI baseApi = new TessBaseAPI();
		// init takes the parent of tessdata, which is the data directory, together with the
		// language code.
		baseApi.init(data.toString(), "eng");
		
		try {
			// Set first so that a non-empty ocrEngineMode below overrides it; for example, "50"
			// would replace "100".
			baseApi.setVariable("tessedit_accuracyvspeed", "100"); //The first thing we have to think on is the accuracy versus speed
			
			if(!TextUtils.isEmpty(whiteList)) {
				baseApi.setVariable("tessedit_char_whitelist", whiteList);				
			}
			
			//Finally, check if the user has to customize this variable to fit his/her needs
			if(!TextUtils.isEmpty(ocrEngineMode)) {
				baseApi.setVariable("tessedit_accuracyvspeed", ocrEngineMode);
			}
			
			baseApi.setImage(imageFile);
			
			return baseApi.getUTF8Text();
		} finally {
			// Frees the native engine even when setImage or recognition throws.
			baseApi.end();
		}
	}

	/**
	 * Copies every file listed under tessdata in the assets, and an empty listing raises
	 * RuntimeException. Each file's streams are closed in the inner finally, and the outer finally
	 * closes the last pair again.
	 */
	private static void copyTesseractDataFromAssets(Context ctx, File tessDataDir) throws IOException {
		AssetManager assetManager = getPluginContext(ctx).getAssets();
		
		InputStream in = null;
		FileOutputStream out = null;
		
		try {
			final String[] files = assetManager.list(TESSERACT_DATA_DIR_NAME);
			if(files.length == 0) {
				throw new RuntimeException("Error, OCR data not found in app resources");
			}
	        for(String filename: files){
	        	out = null;
	        	final String outputFile = tessDataDir.getAbsolutePath() + "/" + filename;
	        	
	        	try {
	        		in = assetManager.open(TESSERACT_DATA_DIR_NAME + "/" + filename);
	        		out = new FileOutputStream(outputFile);
		        	
		            byte[] buffer = new byte[1024];
		            int read;
		            while ((read = in.read(buffer)) != -1) {
		            	out.write(buffer, 0, read);
		            }
		            out.flush();
				} finally {
					OcrPluginUtils.closeSafely(in, out);
				}
	        }
		} finally {
			OcrPluginUtils.closeSafely(in, out);
		}
	}
	
	public static Context getPluginContext(Context ctx) {
		// Unlike OcrWrapper.getPluginContext, nothing is cached here, so the installed check runs
		// on every copy.
		final boolean pluginInstalted = OcrPluginUtils.isInstalled(ctx, "com.pelvera.android.ocr");
		
		if(!pluginInstalted) {
			return ctx;
		}
		
		try {
			return ctx.createPackageContext("com.pelvera.android.ocr", Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
