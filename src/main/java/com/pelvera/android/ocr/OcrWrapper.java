/*
 * Creates and caches an OpenALPR plate reader and maintains its per-country config file in the
 * app's data directory. That file is copied from the assets of the plugin package, or of the
 * calling app when the plugin is not installed. getOpenAlprInstance builds the reader once, copies
 * the config file if it is missing and points its runtime_dir line at the app's runtime_data
 * folder. editParametersInConfigFile and restoreConfigFile later change or reset that same file.
 * The reader and the plugin context are static and shared by all callers, and the free and release
 * helpers release OpenCV Mat storage.
 */
package com.pelvera.android.ocr;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelvera.android.firebase.OcrPluginUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.openalpr.OpenALPR;
import org.opencv.core.Mat;

import vn.edu.jalvovo.uitanpr.PossiblePlate;

public class OcrWrapper {
	
	private static final String OCR_PLUGIN_PACKAGE_NAME = "com.pelvera.android.ocr";
	
	/**
	 * Set on the first getOpenAlprInstance call and returned by every later call, whatever country
	 * those calls pass.
	 */
	private static OpenALPR openAlpr;
	/**
	 * Resolved once by getPluginContext, so the first Context passed in decides it for all later
	 * calls.
	 */
	private static Context pluginContext;

	public static OpenALPR getOpenAlprInstance(Context ctx, String country) throws IOException {
		if(openAlpr != null) {
			return openAlpr;
		}
		
		OpenALPR instance = OpenALPR.Factory.create(getPluginContext(ctx), getDataDirectory(ctx), country);
		File alprConfigFile = getOpenAlprConfigFile(ctx, country);
		// Only a missing file is copied, so earlier parameter edits survive; restoreConfigFile is
		// the way back to the asset copy.
		if(!alprConfigFile.exists()) {
			copyAssetFile(getPluginContext(ctx), "runtime_data/openalpr-" + country + ".conf", alprConfigFile);
		}
		// Runs even when the file already existed, so runtime_dir always follows the current data
		// directory.
		editRuntimeDirectoryInConfigFile(ctx, country);
		
		openAlpr = instance;
		return openAlpr;
	}
	
	/**
	 * Reads the whole file and writes it back, replacing each line that starts with 'runtime_dir =
	 * '. Every line is written with a '\n' ending, whatever ending it had before.
	 */
	private static void editRuntimeDirectoryInConfigFile(Context ctx, String country) throws IOException {
		File alprConfigFile = getOpenAlprConfigFile(ctx, country);
		StringBuilder confFileContentSb = new StringBuilder();
		
		FileReader fileReader = null;
		BufferedReader fileBufferedReader = null;
		
		try {
			fileReader = new FileReader(alprConfigFile);
			fileBufferedReader = new BufferedReader(fileReader);
			
			String currentLine = fileBufferedReader.readLine();
			while(currentLine != null) {
				if(currentLine.startsWith("runtime_dir = ")) {
					currentLine = "runtime_dir = " + getRuntimeDataDirectory(ctx);
				}
				
				confFileContentSb.append(currentLine);
				confFileContentSb.append('\n');
				
				currentLine = fileBufferedReader.readLine();
			}
		} finally {
			OcrPluginUtils.closeSafely(fileBufferedReader, fileReader);
		}
		
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(alprConfigFile);
			fileWriter.write(confFileContentSb.toString());
		} finally {
			OcrPluginUtils.closeSafely(fileWriter);
		}
	}

	/**
	 * Deletes the config file and copies the asset version over it, discarding all edits. A
	 * directory at that path raises IllegalArgumentException, and a missing file is simply copied.
	 */
	public static void restoreConfigFile(Context ctx, String country) {
		File alprConfigFile = getOpenAlprConfigFile(ctx, country);
		if(alprConfigFile.exists()) {
			if(!alprConfigFile.isFile()) {
				throw new IllegalArgumentException(alprConfigFile.getAbsolutePath() + " is not a file");
			}else if(!alprConfigFile.delete()) {
				throw new RuntimeException("Configuration file " + alprConfigFile.getAbsolutePath() + " cannot be deleted");
			}
		}
		
		copyAssetFile(getPluginContext(ctx), "runtime_data/openalpr-" + country + ".conf", alprConfigFile);
	}
	
	/**
	 * Sets parameters[i] to values[i]: each line starting with a name becomes 'name = value', and
	 * names with no such line are appended at the end. Both lists must be the same length, and the
	 * call empties both of them. A missing config file raises IOException.
	 */
	public static void editParametersInConfigFile(Context ctx, ArrayList<String> parameters, ArrayList<Object> values, String country) throws IOException {
		
		if(parameters.size() == 0) {
			return; //no parameters to edit
		}
		
		File alprConfigFile = getOpenAlprConfigFile(ctx, country);
		StringBuilder confFileContentSb = new StringBuilder();
		
		FileReader fileReader = null;
		BufferedReader fileBufferedReader = null;
		
		try {
			fileReader = new FileReader(alprConfigFile);
			fileBufferedReader = new BufferedReader(fileReader);
			
			String currentLine = fileBufferedReader.readLine();
			while(currentLine != null) {
				
				currentLine = doLineReplace(currentLine, parameters, values);
				
				confFileContentSb.append(currentLine);
				confFileContentSb.append('\n');
				
				currentLine = fileBufferedReader.readLine();
			}
		} finally {
			OcrPluginUtils.closeSafely(fileBufferedReader, fileReader);
		}
		
		addRemainingKeys(confFileContentSb, parameters, values);
		
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(alprConfigFile);
			fileWriter.write(confFileContentSb.toString());
		} finally {
			OcrPluginUtils.closeSafely(fileWriter);
		}
	}
	
	/**
	 * Rewrites the line for the first parameter, in list order, that the line starts with, then
	 * removes that pair so it is applied only once. Example: parameters [k] and values [5] turn 'k
	 * = 1' into 'k = 5' and empty the lists, so a later 'k = 2' line stays as it is. Because
	 * matching is by plain prefix, 'k' would also match 'kk = 1'.
	 */
	private static String doLineReplace(String currentLine, ArrayList<String> parameters, ArrayList<Object> values) {
		for(int i = 0; i < parameters.size(); i++) {
			String currentParameter = parameters.get(i);
			Object currentParameterValue = values.get(i);
			
			if(currentLine.startsWith(currentParameter)) {
				currentLine = currentParameter +" = " + currentParameterValue;
				parameters.remove(i);
				values.remove(i);
				return currentLine;
			}
		}
		
		return currentLine;
	}
	
	/**
	 * Appends each pair that doLineReplace left unmatched as 'name = value', writing a null value
	 * as 'null', and removes the pair from both lists.
	 */
	private static void addRemainingKeys(StringBuilder confFileContentSb, ArrayList<String> parameters, ArrayList<Object> values) {
		for(int i = 0; i < parameters.size(); i++) {
			String currentParameter = parameters.get(i);
			Object currentParameterValue = values.get(i);
			
			confFileContentSb.append(currentParameter);
			confFileContentSb.append(" = "); 
			confFileContentSb.append(String.valueOf(currentParameterValue));
			confFileContentSb.append('\n');
			
			parameters.remove(i);
			values.remove(i);
			// The next entry has shifted into index i
			i--;
		}
	}
	
	/**
	 * After the cached value, uses ctx itself when it belongs to the plugin package or the plugin
	 * is not installed. Otherwise it builds a context for the plugin package, so that package's
	 * assets are read. A failed package lookup raises RuntimeException.
	 */
	public static Context getPluginContext(Context ctx) {
		if(pluginContext != null) {
			return pluginContext;
		} else if(ctx.getPackageName().equals(OCR_PLUGIN_PACKAGE_NAME)) {
			pluginContext = ctx;
			return pluginContext;
		}
		
		final boolean pluginInstalted = OcrPluginUtils.isInstalled(ctx, OCR_PLUGIN_PACKAGE_NAME);
		
		if(!pluginInstalted) {
			pluginContext = ctx;
		} else {
			try {
				pluginContext = ctx.createPackageContext(OCR_PLUGIN_PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		
		if(pluginContext == null) {
			throw new NullPointerException("pluginContext == null");
		}
		return pluginContext;
	}
	
	public static File getOpenAlprConfigFile(Context ctx, String country) {
		// Example: data directory /d and country 'eu' give /d/runtime_data/openalpr-eu.conf, which
		// matches the asset name that is copied into it.
		return new File(getDataDirectory(ctx) + File.separatorChar + "runtime_data" + File.separatorChar + "openalpr-" + country + ".conf");
	}
	
	private static String getRuntimeDataDirectory(Context ctx) {
		return getDataDirectory(ctx) + "/runtime_data";
	}
	
	private static String getDataDirectory(Context ctx) {
		return ctx.getApplicationInfo().dataDir;
	}
	
	/**
	 * Copies in 1 KB chunks, replacing any existing file, then checks that a regular file
	 * resulted. Every IOException, including one for a missing asset, is rethrown unchecked.
	 */
	private static void copyAssetFile(Context context, String sourceFile, File destinationFile) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = context.getAssets().open(sourceFile);
			out = new FileOutputStream(destinationFile);
	        byte[] buffer = new byte[1024];
	        int read;
	        while((read = in.read(buffer)) != -1){
	          out.write(buffer, 0, read);
	        }
	        
	        if(!destinationFile.exists()) {
	        	throw new IOException("copyAssetFile(): Cannot copy file " + destinationFile.getAbsolutePath());
	        }else if(!destinationFile.isFile()) {
	        	throw new IOException("copyAssetFile(): " + destinationFile.getAbsolutePath() + " is not a file");
	        }
		} catch(IOException e) {
			throw new RuntimeException(e);
		} finally {
			OcrPluginUtils.closeSafely(out, in);
		}
	}
	
	/***
	 * Releases the Mat, use free() to free its storage
	 */
	public static void release(Mat mat) {
		// A null Mat is ignored.
		if(mat == null) {
			return;
		}
		mat.release();
	}
	
	/***
	 * Free the Mat storage to prevent any memory leak
	 */
	public static void free(Mat mat) {
		if(mat == null) {
			return;
		}
		mat.release();
	}
	
	/***
	 * Frees the storage of every PossiblePlate and Mat in the list
	 */
	public static void free(ArrayList<?> arrayList) {
		if(arrayList == null) {
			return;
		}
		
		// Elements of any other type are skipped, and the list itself is not changed.
		for(final Object obj : arrayList) {
			if(obj instanceof PossiblePlate) {
				PossiblePlate possiblePlate = (PossiblePlate) obj;
				free(possiblePlate);
			}else if(obj instanceof Mat) {
				Mat mat = (Mat) obj;
				free(mat);
			}
		}
	}
	
	/***
	 * Frees all possible Mat storage from the PossiblePlate class
	 */
	public static void free(PossiblePlate possiblePlate) {
		if(possiblePlate == null) {
			return;
		}
		
		// Each image is checked separately, and the fields still refer to the released Mats
		// afterwards.
		if(possiblePlate.imgPlate != null) {
			possiblePlate.imgPlate.release();
		}
		
		if(possiblePlate.imgThresh != null) {
			possiblePlate.imgThresh.release();
		}
		
		if(possiblePlate.imgTophat != null) {
			possiblePlate.imgTophat.release();
		}
		
		if(possiblePlate.imgGrayscale != null) {
			possiblePlate.imgGrayscale.release();
		}
	}
}
