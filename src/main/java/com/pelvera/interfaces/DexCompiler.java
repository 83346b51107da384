/*
 * Declares two dex operations: merging dex files into an APK file, and compiling iDataLen bytes of
 * data for a named class.
 */
package com.pelvera.interfaces;

import java.io.File;
import java.io.IOException;

public interface DexCompiler
{
  void mergeDexFiles(File oApk, File... oFiles) throws IOException;
  byte[] compile(File oBaseDir, byte[] oData, int iDataLen, String sClassName) throws IOException;
}
