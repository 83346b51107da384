/*
 * Describes a file to delete: the target file is built under pathFile from the id when one is
 * given, otherwise from the name, after turning backslashes into slashes.
 */
package com.pelvera.live.data;

import android.text.TextUtils;

import java.io.File;

public class DeleteFileData {

	private final String sId;
	private final String sName;
	private final String sPath;
	private final File file;

	public DeleteFileData(String sName, String sId , String sPath, File pathFile) {
		this.sName = fixPath(sName);
		this.sId = fixPath(sId);
		this.sPath = fixPath(sPath);
		
		// Null arguments have already failed in fixPath with a NullPointerException; this rejects
		// an empty path.
		if (TextUtils.isEmpty(sPath)) {
			throw new IllegalArgumentException("Empty target path");
		}
		
		if (TextUtils.isEmpty(sId) == false) {
			sName = sId;
		}
		
		if (TextUtils.isEmpty(sName)) {
			throw new IllegalArgumentException("Cannot obtain source path");
		}
		
		file = new File(pathFile, fixPath(sName));
	}

	public String getName() {
		return sName;
	}
	public String getId() {
		return sId;
	}
	
	public String getPath() {
		return sPath;
	}

	public File getFile() {
		return file;
	}

	public static String fixPath(String sPath) {
		if (sPath == null) {
			throw new NullPointerException("Empty path");
		}
		if (sPath.contains("\\")) {
			// replace swaps every backslash, so the recursive call returns at once; a\b becomes
			// a/b.
			return fixPath(sPath.replace("\\", "/"));
		}
		return sPath;
	}
}
