/*
 * Runs one JavaScript include file in a Rhino Context, either by interpreting it or by compiling
 * it to a Script class that is converted to dex, written out and loaded. evaluateFile picks the
 * path. It interprets when compilation is off or the optimization level is negative. Otherwise it
 * reuses a precompiled script found under a CRC32-based name. Failing that, it either interprets
 * now and queues compilation on a shared background thread, or compiles in place and executes. The
 * file text is also cached for getLine, and reset and dispose drop that cache.
 */
package com.pelvera.android.javascript;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.optimizer.ClassCompiler;

import xone.interfaces.IXoneFileLoader;

public class JavascriptIncludeFile implements IDisposable {

	/**
	 * Appended after every line read, because readLine strips the file's own line endings.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");

	private final IXoneFileLoader fileLoader;
	private final File fInclude;
	private final boolean bIsCryptoFile;
	private final boolean bCompile;
	private final String sCharsetEncoding;
	private final boolean bDelayCompilation;
	private StringBuilder strScriptText = null;

	/**
	 * Created on the first delayed compilation and shared by all instances, so queued compilations
	 * run one at a time in submission order.
	 */
	private static ExecutorService compilerExecutor;

	/**
	 * Post-incremented when a progress message is built, so the first message shows 0, the next 1,
	 * and so on.
	 */
	private static int nCompileCount = 0;

	public JavascriptIncludeFile(final IXoneFileLoader fileLoader, final File fInclude, final boolean bIsCryptoFile, final String sCharsetEncoding, final boolean bDelayCompilation, final boolean bCompile) {
		super();
		// The file, its loader and its encoding are required by every read path, so missing values
		// are rejected up front.
		if (fileLoader == null || fInclude == null || sCharsetEncoding == null) {
			throw new NullPointerException();
		}

		this.fileLoader = fileLoader;
		this.fInclude = fInclude;
		this.bIsCryptoFile = bIsCryptoFile;
		this.sCharsetEncoding = sCharsetEncoding;
		this.bDelayCompilation = bDelayCompilation;
		this.bCompile = bCompile;
	}

	@Override
	public boolean dispose() {
		try {
			// Only the cached text is released; the next getScriptText rereads the file.
			strScriptText = null;
			return true;
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private static void submitCompilationTask(final ScriptCompilationCallable scriptCompilationCallable) {
		if (compilerExecutor == null) {
			compilerExecutor = Executors.newSingleThreadExecutor();
		}

		compilerExecutor.submit(scriptCompilationCallable);
	}

	public File getFile() {
		return fInclude;
	}

	public String getIncludeFileEncoding() {
		return sCharsetEncoding;
	}

	public String getName() {
		return fInclude.getName();
	}

	public StringBuilder getScriptText() throws IOException {
		// An empty cache counts as not loaded, so an empty file is reread on every call.
		if (!TextUtils.isEmpty(strScriptText)) {
			return strScriptText;
		}

		FileInputStream is = null;
		InputStreamReader streamReader = null;
		BufferedReader inputBuffer = null;

		try {
			is = new FileInputStream(getFile());
			streamReader = new InputStreamReader(is, getIncludeFileEncoding());
			inputBuffer = new BufferedReader(streamReader);

			String strLine = null;
			final StringBuilder buffer = new StringBuilder();
			while ((strLine = inputBuffer.readLine()) != null) {
				buffer.append(strLine).append(NEWLINE);
			}

			strScriptText = buffer;
			return strScriptText;
		} finally {
			Utils.closeSafely(is, streamReader, inputBuffer);
		}
	}

	public void reset() {
		this.strScriptText = null;
	}

	@SuppressWarnings("unchecked")
	public <T> T evaluateFile(final Context cx, final Scriptable scope) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException,
			BadPaddingException, InvalidKeyException, InstantiationException, IllegalAccessException, ClassNotFoundException {

		if (!bCompile) {
			// This level change stays on the caller's Context after the method returns.
			cx.setOptimizationLevel(-1);
		}

		if (cx.getOptimizationLevel() < 0) {
			return (T) runInInterpreterMode(cx, scope);
		}

		// The file's CRC32 value is used in the class name; for example, 12345 gives js_12345. The
		// same name is used to look up, compile, write and load the script.
		final String sUniqueName = "js_" + XOneJavascript.getCrc32(getFile());
		// A dex-file limit is passed only when the loader is an app; any other loader passes 0.
		Script script = XOneJavascript.getPrecompiledScript(sUniqueName, (fileLoader instanceof IXoneAndroidApp) ? XOneJavascript.getMaxDexFiles((IXoneAndroidApp) fileLoader) : 0);
		if (script != null) {
			return (T) script.exec(cx, scope);
		}

		final CompilerEnvirons compilerEnv = new CompilerEnvirons();
		// This is initialized before the delayed branch lowers the level, so the background
		// compile keeps the context's real optimization level.
		compilerEnv.initFromContext(cx);
		if (bDelayCompilation) {
			final int nSavedOptimizationLevel = cx.getOptimizationLevel();
			T ret = null;
			try {
				cx.setOptimizationLevel(-1);
				ret = (T) runInInterpreterMode(cx, scope);
			} finally {
				// Restored in finally, so a script that throws still leaves the context at its
				// saved level.
				cx.setOptimizationLevel(nSavedOptimizationLevel);
			}

			// The returned Future is not kept, so this returns the interpreted result without
			// waiting for compilation.
			submitCompilationTask(new ScriptCompilationCallable(this, compilerEnv, sUniqueName));
			return ret;
		}

		// The progress message is sent before the blocking compile below starts.
		notifyScriptFileCompilation();
		final Class<Script> clazz = compileScriptFile(compilerEnv, sUniqueName);
		script = clazz.newInstance();
		return (T) script.exec(cx, scope);
	}

	private void notifyScriptFileCompilation() {
		if (!(fileLoader instanceof IXoneAndroidApp)) {
			return;
		}

		// Relies on an IXoneAndroidApp loader also being an Android Context.
		final android.content.Context context = ((android.content.Context) fileLoader).getApplicationContext();
		final Intent intent = new Intent("LoadAppActivityReceiver");
		intent.putExtra("loadAppCommand", "updateMessages");
		intent.putExtra("textValue", context.getString(R.string.compiling_script_files, nCompileCount++));
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private Class<Script> compileScriptFile(final CompilerEnvirons compilerEnv, final String sUniqueName) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, ClassNotFoundException {
		InputStream is = null;
		final long lStartTimestamp = System.currentTimeMillis();
		final File fScriptFile = getFile();
		final String sFileName = fScriptFile.getName();
		final String sFileFullPath = fScriptFile.getAbsolutePath();

		final Object[] compiledClasses;

		try {
			is = fileLoader.LoadFile(sFileName, bIsCryptoFile);
			if (is == null) {
				throw new NullPointerException("Cannot load file " + sFileFullPath);
			}

			final String sScript = Utils.readInputStreamToString(is, getIncludeFileEncoding());
			final ClassCompiler compiler = new ClassCompiler(compilerEnv);
			// The script's source name and a starting line of 1 go into the generated class, and
			// sUniqueName is its class name.
			compiledClasses = compiler.compileToClassFiles(sScript, getName(), 1, sUniqueName);
		} finally {
			Utils.closeSafely(is);
		}

		// From here on, fileLoader must be an IXoneAndroidApp; any other loader reaches a
		// ClassCastException after the Rhino compile has already run.
		final int nScriptOptimizationLevel = XOneJavascript.getScriptOptimizationLevel(((IXoneAndroidApp) fileLoader));
		// Rhino returns alternating class names and bytecode, so index 1 holds the main script
		// class's bytes, which are converted to dex.
		final byte[] baDexBytes = XOneJavascript.getDexCompiler().compile(XOneJavascript.getCompiledClassesCacheDirectory(((IXoneAndroidApp) fileLoader)), (byte[]) compiledClasses[1],
				nScriptOptimizationLevel, sUniqueName);
		final File dexFile = XOneJavascript.writeDexFile(((IXoneAndroidApp) fileLoader), baDexBytes, sUniqueName);

		if (nScriptOptimizationLevel >= 11) {
			XOneJavascript.toNativeCodeCompilation(dexFile, sUniqueName, nScriptOptimizationLevel);
		}

		if (nScriptOptimizationLevel >= 11) {
			XOneJavascript.toNativeCodeCompilation(dexFile, sUniqueName, nScriptOptimizationLevel);
		}

		// Loaded under sUniqueName, the same name given to compileToClassFiles.
		final Class<Script> clazz = DexFileLoader.loadClass(dexFile, sUniqueName);
		final long lEnd = System.currentTimeMillis();
		Utils.DebugLog("XoneJavaScript", "Compilation of " + sFileName + " took " + (lEnd - lStartTimestamp) + " ms.");
		return clazz;
	}

	@SuppressWarnings("unchecked")
	private <T> T runInInterpreterMode(final Context cx, final Scriptable scope) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
		InputStream is = null;
		InputStreamReader streamReader = null;

		final File fScriptFile = getFile();
		final String sFileName = fScriptFile.getName();
		final String sFileFullPath = fScriptFile.getAbsolutePath();

		try {
			is = fileLoader.LoadFile(sFileName, bIsCryptoFile);
			if (is == null) {
				throw new NullPointerException("Cannot load file " + sFileFullPath);
			}

			streamReader = new InputStreamReader(is, getIncludeFileEncoding());
			// Line numbering starts at 1, so error line numbers match the lines that getLine
			// returns.
			final Script script = cx.compileReader(streamReader, getName(), 1, null);
			return (T) script.exec(cx, scope);
		} finally {
			Utils.closeSafely(streamReader, is);
		}
	}

	/**
	 * Takes a 1-based line number. getLine(3) reads three lines and returns the third, trimmed.
	 * Zero or a negative number, a line past the end, or an empty line gives null.
	 */
	public String getLine(final int nLineNumber) throws IOException {
		StringReader stringReader = null;
		BufferedReader bufferedReader = null;
		try {
			stringReader = new StringReader(getScriptText().toString());
			bufferedReader = new BufferedReader(stringReader);
			String sLine = null;
			for (int i = 0; i < nLineNumber; ++i) {
				sLine = bufferedReader.readLine();
			}

			return TextUtils.isEmpty(sLine) ? null : sLine.trim();
		} finally {
			Utils.closeSafely(bufferedReader, stringReader);
		}
	}

	/**
	 * Runs compileScriptFile on the shared executor thread; the resulting class is not executed
	 * here.
	 */
	private static class ScriptCompilationCallable implements Callable<Class<?>> {
		private static final String TAG = "ScriptCompilationCallable";
		private final JavascriptIncludeFile jsIncludeFile;
		private final CompilerEnvirons compilerEnv;
		private final String sUniqueName;

		public ScriptCompilationCallable(final JavascriptIncludeFile jsIncludeFile, final CompilerEnvirons compilerEnv, final String sUniqueName) {
			this.jsIncludeFile = jsIncludeFile;
			this.compilerEnv = compilerEnv;
			this.sUniqueName = sUniqueName;
		}

		@Override
		public Class<?> call() throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException,
				InvalidAlgorithmParameterException, ClassNotFoundException {
			// The shared thread is renamed for each file, so its name shows which script is
			// compiling.
			Thread.currentThread().setName(TAG + "##" + jsIncludeFile.getName());
			return jsIncludeFile.compileScriptFile(compilerEnv, sUniqueName);
		}

	}
}
