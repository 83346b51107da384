/*
 * Loads classes from a dex file through a new DexClassLoader on each call. The loader writes
 * optimized output to an "optimized" folder beside the dex file and has this class's loader as its
 * parent.
 */
package com.pelvera.android.javascript;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;

public class DexFileLoader {
	private DexFileLoader() {
	}

	public static DexClassLoader getClassLoader(File dexFile) throws IOException {
		File cacheDir = new File(dexFile.getParentFile(), "optimized");
		if(!cacheDir.exists()) {
			// The loader needs this output directory, so a failed mkdirs is reported as an
			// IOException before any loading is tried.
			if(!cacheDir.mkdirs()) {
				throw new IOException("Cannot create optimized directory for class cache");
			}
		}

		return new DexClassLoader(dexFile.getAbsolutePath(),
						cacheDir.getAbsolutePath(),
						null,
						DexFileLoader.class.getClassLoader());
	}

	@SuppressWarnings ("unchecked")
	public static <T> Class<T> loadClass(File dexFile, String clazzName) throws ClassNotFoundException, IOException {
		DexClassLoader classLoader = getClassLoader(dexFile);

		// The cast is unchecked, so a mismatch with T shows up only where the returned class is
		// used.
		Class<T> clazz = (Class<T>) classLoader.loadClass(clazzName);
		return clazz;
	}
}
