/*
 * Runs JavaScript through Rhino on Android, keeping one context factory, one global scope and a
 * map of compiled scripts in static state. A source run interprets the text when the context's
 * optimization level is negative. Otherwise it looks up a class named after the source's CRC32:
 * first in memory, then in a merged dex file, then in its own dex file. It compiles and writes a
 * new dex file only when all three lookups miss. The global scope is built on the first
 * Context-taking run after startup or reset(), and each run executes in a fresh object created
 * against it. Rhino errors are rethrown with text naming the script or include file, the line and
 * the column, and each context entry is paired with Context.exit in a finally block.
 */
package com.pelvera.android.javascript;

import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.javascript.debugguer.DebugCallback;
import com.pelvera.android.javascript.debugguer.Dim;
import com.pelvera.android.javascript.debugguer.ScriptInfo;
import com.pelvera.android.javascript.exceptions.XOneJavascriptException;
import com.pelvera.android.javascript.objects.CreateObjectGetter;
import com.pelvera.android.javascript.objects.NativeAlertFunction;
import com.pelvera.android.javascript.objects.NativeConfirmFunction;
import com.pelvera.android.javascript.objects.NativeConsole;
import com.pelvera.android.javascript.objects.NativeCreateObjectFunction;
import com.pelvera.android.javascript.objects.NativeJavascriptObjectGetter;
import com.pelvera.android.javascript.objects.NativePromptFunction;
import com.pelvera.android.javascript.objects.ReservedObjectGetter;
import com.pelvera.android.javascript.objects.promises.Promise;
import com.pelvera.android.javascript.objects.xml.parser.NativeDOMParser;
import com.pelvera.android.javascript.objects.xml.serializer.NativeXMLSerializer;
import com.pelvera.android.utils.LoggerManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.DexCompiler;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.optimizer.ClassCompiler;

public class XOneJavascript
{
	/**
	 * Created on the first getDexCompiler call and reused for every later compile and merge.
	 */
	private static DexCompiler dexCompilerInstance;
	/**
	 * Maps a class name of the form js_<crc32 of source> to its loaded Script instance, and the
	 * same instance is executed for every later run of identical text until clearMemoryClassCache
	 * empties it. It is a concurrent map because getPrecompiledScript and run read and write it
	 * without holding the class lock.
	 */
	private static final ConcurrentHashMap<String,Script> mapScriptClasses= new ConcurrentHashMap<>();

	/**
	 * Throwable's private message field, written by reflection so that a rethrown native exception
	 * carries the formatted script-location text instead of its own message.
	 */
	private static final Field fDetailMessage = WrapReflection.SafeGetField(Throwable.class,"detailMessage");
	private static BaseContextFactory xoneContextFactory=null;
	/**
	 * Built by getRhinoContext when init reports it missing; reset() sets it back to null so the
	 * next Context-taking run rebuilds it.
	 */
	private static ScriptableObject globalRhinoScope=null;
	/**
	 * Class loader over js_merged.dex; set to null after each merge so the next lookup opens the
	 * rewritten file.
	 */
	private static DexClassLoader mergedDexClassLoader=null;
	private static Dim debugImpl=null;
	/**
	 * Directory holding the compiled dex files, resolved once from the app and then reused; see
	 * getCompiledClassesCacheDirectory.
	 */
	private static File fCache = null;
	private static final String COMPILED_CLASSES_DIRECTORY = "classes";
	private static final String MERGED_DEX_FILE_NAME = "js_merged.dex";
	private static final String NEWLINE = System.getProperty("line.separator");

	public synchronized static Dim getDebugImpl()
	{
		return debugImpl;
	}

	/**
	 * Makes sure the context factory exists, then creates one debugger, gives it a GUI callback
	 * and attaches it to the factory. Later calls keep the existing debugger until
	 * disposeDebugImpl clears it.
	 */
	public synchronized static void initDebugImpl(IXoneAndroidApp xoneAndroidApp)
	{
		if (xoneContextFactory==null)
			init(xoneAndroidApp);
		if (debugImpl==null)
		{
			debugImpl = new Dim(xoneAndroidApp);
			debugImpl.setGuiCallback(new DebugCallback());
			debugImpl.attachTo(xoneContextFactory);
		}
	}

	/**
	 * The field is cleared even when no debugger was set, so the next initDebugImpl builds a fresh
	 * one.
	 */
	public synchronized static void disposeDebugImpl()
	{
		if (debugImpl!=null)
		{
			debugImpl.dispose();
			debugImpl.setGuiCallback(null);
		}
		debugImpl=null;
	}

	public static DebugCallback getGuiDebugCallback()
	{
		Dim dimImpl = XOneJavascript.getDebugImpl();
		if (dimImpl==null)
			return null;

		return dimImpl.getGuiCallback();
	}


	public static ScriptableObject getGlobalScope()
	{
		return globalRhinoScope;
	}

	/**
	 * Calls an already compiled function with a fresh object created against the global scope as
	 * its scope and no this object. It does not build the global scope, so it expects a
	 * Context-taking run to have done so first.
	 */
	public static <T> T run(Function fScript, Object... args)
	{
		Context cx= enterContext();
		try
		{
			return (T)fScript.call(cx,cx.newObject(globalRhinoScope),null,args);
		}
		finally {
			Context.exit();
		}
	}

	/**
	 * Same as the previous overload, except that newScope is passed to the function as its this
	 * object.
	 */
	public static <T> T run(ScriptableObject newScope,Function fScript, Object... args)
	{
		Context cx= enterContext();
		try
		{
			return (T)fScript.call(cx,cx.newObject(globalRhinoScope),newScope, args);
		} finally
		{
			Context.exit();
		}

	}


	/**
	 * Runs a source text. getRhinoContext enters the context before the try, so the finally
	 * block's Context.exit always has a matching entry.
	 */
	public static <T> T run(android.content.Context context, CharSequence sScriptName,CharSequence sScript,Map <String,Object> additionalObjects, Hashtable<String,JavascriptIncludeFile> hIncludeFilesMap) throws Exception
	{
		IXoneAndroidApp xoneAndroidApp = (IXoneAndroidApp)context;

		Context cx= getRhinoContext(xoneAndroidApp,additionalObjects);
		T ret;
		try
		{
			// This per-run object is created against the global scope. The additional objects are
			// set on it here and also on the global scope inside getRhinoContext.
			Scriptable scope =  cx.newObject(globalRhinoScope);
			XOneJavascript.addXOneScriptObjects(scope,additionalObjects);

			LoggerManager.DebugLogJs("Executing script: "+sScriptName);
			// A negative optimization level means interpreted mode, so the source is compiled to
			// an in-memory script on every call and nothing is cached.
			if (cx.getOptimizationLevel()<0)
			{
				Script xoneScript = cx.compileString(sScript.toString(),
						"",
						1,
						null);

				ret = (T) xoneScript.exec(cx, scope);
			}
			else
			{
				// The class name comes from the source's CRC32 in decimal, so identical text
				// always maps to the same cached class; for example, a checksum of 305419896 gives
				// js_305419896.
				String sClassName = "js_"+getCrc32(sScript.toString());
				// Looks in memory, then in the merged dex, then in js_<crc>.dex. The app's
				// dex-file limit is passed along, so a merge may happen inside this lookup.
				Script scriptClass = getPrecompiledScript(sClassName,getMaxDexFiles(xoneAndroidApp));

				if (scriptClass!=null)
					ret = (T) scriptClass.exec(cx, scope);
				else
					{
					long lStart = System.currentTimeMillis();
					CompilerEnvirons compilerEnv = new CompilerEnvirons();
					compilerEnv.initFromContext(cx);
					ClassCompiler compiler = new ClassCompiler(compilerEnv);
					// Rhino returns alternating class names and bytecode arrays; index 1 holds the
					// bytecode of the main class named sClassName, which is what gets converted to
					// dex.
					Object[] objArray = compiler.compileToClassFiles(sScript.toString(),"",1,sClassName);

					int scriptOptimizationLevel = getScriptOptimizationLevel(xoneAndroidApp);
					// The dex compiler receives the cache directory, the class bytes, the app's
					// optimization level and the class name. Its output is written to
					// <cache>/<class>.dex, replacing any file of that name.
					byte[] dexBytecode = getDexCompiler().compile(XOneJavascript.getCompiledClassesCacheDirectory(xoneAndroidApp),(byte[])objArray[1],scriptOptimizationLevel,sClassName);
					File fDex = writeDexFile(xoneAndroidApp,dexBytecode, sClassName);

					// Levels of 11 and above also request ahead-of-time native compilation of the
					// written file; the default level of 9 never does.
					if (scriptOptimizationLevel>=11)
						toNativeCodeCompilation(fDex, sClassName,scriptOptimizationLevel);

					Class dexClass = DexFileLoader.loadClass(fDex, sClassName);
					scriptClass = (Script)dexClass.newInstance();

					// Caching the new instance here lets the next run of the same text skip every
					// disk lookup.
					mapScriptClasses.put(sClassName, scriptClass);
					long lEnd = System.currentTimeMillis();

					DebugLog("Compilation of " + sScriptName + " took " + (lEnd - lStart) + " ms.");
					ret = (T) scriptClass.exec(cx, scope);
				}
			}
		}
		catch( WrappedException e )
		{
			Throwable cause = e.getWrappedException();
			// These two types are rethrown unwrapped and untouched, so they keep their own
			// messages.
			if (cause instanceof PluginNotInstalledException || cause instanceof XoneFailWithMessageException)
				throw (RuntimeException) cause;

			// An Error cause propagates still inside the WrappedException, with its message
			// unchanged.
			if (cause instanceof Error)
				throw e;

			// Any other cause has its message overwritten with the exception text plus the
			// script's line, collection and node, and is then rethrown as its own type. A checked
			// cause leaves through the method's throws Exception clause.
			ScriptInfo scriptInfo = new ScriptInfo(sScriptName,sScript);
			String sDetail = getScriptExceptionText(scriptInfo, e);
			WrapReflection.SafeInvokeSetField(cause, fDetailMessage, sDetail);
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Exception)
				throw (Exception) cause;
			if (cause != null)
				throw new RuntimeException(cause);
			throw e;
		}
		catch (PluginNotInstalledException  | JavaScriptException | XoneFailWithMessageException e)
		{
			throw e;
		}
		catch (RhinoException re)
		{
			// When the failing source name matches an include file, the error is reported against
			// that file instead of the running script.
			JavascriptIncludeFile jsInclude = findIncludeFile(re,hIncludeFilesMap);
			if (jsInclude!=null)
				throw new XOneJavascriptException(jsInclude,re);

			ScriptInfo scriptInfo = new ScriptInfo(sScriptName,sScript);
			throw new XOneJavascriptException(scriptInfo,re);
		}
		finally
		{
			LoggerManager.DebugLogJs("End executing script: "+sScriptName);
			Context.exit();
		}

		return ret;
	}

	/**
	 * Returns the include file whose key ends with the exception's source name; for example,
	 * source utils.js matches key scripts/utils.js. When several keys match, the Hashtable's
	 * iteration order decides which one is returned. An empty source name or a null map gives
	 * null.
	 */
	private static JavascriptIncludeFile findIncludeFile(RhinoException re,Hashtable<String,JavascriptIncludeFile> hIncludeFilesMap)
	{
		String sSourceName = re.sourceName();
		if (TextUtils.isEmpty(sSourceName))
			return null;

		if (hIncludeFilesMap==null)
			return null;

		for (String key:hIncludeFilesMap.keySet())
		{
			if (key.endsWith(sSourceName))
			{
				return hIncludeFilesMap.get(key);
			}
		}

		return null;
	}



	/**
	 * Creates the context factory and its listener once, and resolves the cache directory with the
	 * app, which the no-argument directory getter later relies on. Returns true while the global
	 * scope is still unbuilt, including after reset().
	 */
	private static boolean init(IXoneAndroidApp xoneAndroidApp)
	{
		if (xoneContextFactory==null)
		{
			getCompiledClassesCacheDirectory(xoneAndroidApp);

			xoneContextFactory=getContextFactory();
			xoneContextFactory.addListener(new XOneContextListener(xoneAndroidApp));
		}

		return globalRhinoScope==null;
	}

	private static Context getRhinoContext(IXoneAndroidApp xoneAndroidApp,Map <String,Object> additionalObjects)
	{
		boolean bFirstLoad =init(xoneAndroidApp);

		Context cx = enterContext();
		// On first load the global scope gets Rhino's standard objects, the additional objects and
		// the getters for the native, created and reserved names. On later loads only the
		// additional objects are put on it again.
		if (bFirstLoad)
		{
			globalRhinoScope = cx.initStandardObjects();
			XOneJavascript.addXOneScriptObjects(globalRhinoScope,additionalObjects);
			XOneJavascript.addCompiledRuntimeMembers(xoneAndroidApp,globalRhinoScope);
		}
		else
			XOneJavascript.addXOneScriptObjects(globalRhinoScope,additionalObjects);
		return cx;
	}

	/**
	 * Falls back to 9 when there is no app or no app data; 9 is below the threshold of 11 that
	 * triggers native compilation.
	 */
	public static int getScriptOptimizationLevel(IXoneAndroidApp xoneAndroidApp)
	{
		if (xoneAndroidApp==null)
			return 9;

		IXoneApp xoneApp = xoneAndroidApp.appData();
		if (xoneApp==null)
			return 9;

		return xoneApp.getScriptOptimizationLevel();
	}

	/**
	 * Falls back to 0, which disables merging, because getPrecompiledScriptFromMergedFile only
	 * merges when the limit is positive.
	 */
	public static int getMaxDexFiles(IXoneAndroidApp xoneAndroidApp)
	{
		if (xoneAndroidApp==null)
			return 0;

		IXoneApp xoneApp = xoneAndroidApp.appData();
		if (xoneApp==null)
			return 0;

		return xoneApp.getMaxDexFiles();
	}

	/**
	 * Calls a compiled function with a per-call object created against the global scope and no
	 * this object, after making sure the global scope exists. A null args array is replaced with
	 * an empty one before the call.
	 */
	public static <T> T run(android.content.Context context, Function fScript, Map <String,Object> additionalObjects, Object... args) throws Exception
	{
		if (args == null)
			args = new Object[0];

		IXoneAndroidApp xoneAndroidApp = (IXoneAndroidApp)context;
		Context cx= getRhinoContext(xoneAndroidApp,additionalObjects);

		T ret;
		try
		{
			try
			{
				Scriptable scope =  cx.newObject(globalRhinoScope);
				XOneJavascript.addXOneScriptObjects(scope,additionalObjects);
				ret = (T)fScript.call(cx,scope,null,args);
			}
			catch( WrappedException e )
			{
				Throwable cause = e.getWrappedException();
				// Only PluginNotInstalledException is rethrown untouched here. Other causes get
				// the generic exception text plus the function's name, or "In anonymous function"
				// when the function is not a BaseFunction or its name is empty.
				if (cause instanceof PluginNotInstalledException)
					throw (RuntimeException) cause;

				StringBuilder sbExceptionText = getScriptExceptionText(e);
				String sFuncName = "";
				if( fScript instanceof BaseFunction)
					sFuncName = ((BaseFunction)fScript).getFunctionName();
				sbExceptionText.append(NEWLINE);
				if( !TextUtils.isEmpty(sFuncName) )
				{
					sbExceptionText.append("In function: ");
					sbExceptionText.append(sFuncName);
				}
				else
					sbExceptionText.append("In anonymous function");
				WrapReflection.SafeInvokeSetField(cause, fDetailMessage, sbExceptionText.toString());
				if( cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				if( cause instanceof Exception)
					throw (Exception) cause;
				// Unlike the source-running overload, an Error cause is unwrapped and rethrown
				// directly.
				if( cause instanceof Error)
					throw (Error) cause;
				if( cause != null )
					throw new RuntimeException(cause);
				throw e;
			}
			catch (JavaScriptException e)
			{
				throw e;
			}
			catch (RhinoException re)
			{
				// This overload has no source text or include map, so the wrapper carries only the
				// Rhino exception.
				throw new XOneJavascriptException(re);
			}

		}
		finally
		{
			Context.exit();
		}
		return ret;
	}

	/**
	 * Converts each value with TypeConverter, wraps any result that is not already Scriptable with
	 * Context.javaToJS, and sets it as a property on scope. A null or empty map leaves scope
	 * unchanged.
	 */
	private static void addXOneScriptObjects(Scriptable scope, Map <String,Object> additionalObjects)
	{
		if(additionalObjects == null)
			return;
		if( additionalObjects.size() == 0 )
			return;

		for( Map.Entry<String,Object> entry: additionalObjects.entrySet() )
		{
			String itemKey = entry.getKey();
			Object value = TypeConverter.toJavascript(entry.getValue());
			if( !(value instanceof Scriptable) )
				value = Context.javaToJS(value,scope);
			ScriptableObject.putProperty(scope, itemKey, value);
		}
	}

	/**
	 * Evaluates an include file by passing the global scope itself rather than a per-call object,
	 * and reports Rhino errors against the include file.
	 */
	public static <T> T evaluateIncludeFile(android.content.Context context, Map <String,Object> additionalObjects,JavascriptIncludeFile jsIncludeFile) throws IOException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, IllegalAccessException, ClassNotFoundException, InstantiationException {
		if (jsIncludeFile==null)
			throw new NullPointerException("Error, empty include file argument");

		IXoneAndroidApp xoneAndroidApp = (IXoneAndroidApp)context;
		Context cx= getRhinoContext(xoneAndroidApp,additionalObjects);

		try
		{
			ScriptableObject scope=getGlobalScope();
			if (scope==null)
				throw new NullPointerException("Error, cannot obtain global javascript execution scope");

			return (T)jsIncludeFile.evaluateFile(cx,scope);
		}
		catch (RhinoException re)
		{
			throw new XOneJavascriptException(jsIncludeFile,re);
		}
		finally
		{
			Context.exit();
		}
	}

	/**
	 * Registers three groups of names on the global scope as getters; a Rhino error during
	 * registration surfaces as an XOneJavascriptException.
	 */
	private static void addCompiledRuntimeMembers(IXoneAndroidApp xoneAndroidApp, ScriptableObject obj)
	{
		try
		{
			XOneJavascript.addNativeJavascriptObjects(xoneAndroidApp,obj);
			XOneJavascript.addCreateObjects(xoneAndroidApp,obj);
			XOneJavascript.addReservedObjects(xoneAndroidApp,obj);
		}
		catch (RhinoException re)
		{
			throw new XOneJavascriptException(re);
		}
	}

	/**
	 * Each name here is bound to a Java class, which is handed to its getter together with the
	 * app.
	 */
	private static void addNativeJavascriptObjects(IXoneAndroidApp xoneAndroidApp, ScriptableObject obj)
	{
		addNativeJavascriptObject(xoneAndroidApp,obj,NativeConsole.class,"console");
		addNativeJavascriptObject(xoneAndroidApp,obj,NativeCreateObjectFunction.class,"createObject");
		addNativeJavascriptObject(xoneAndroidApp,obj,NativeAlertFunction.class,"alert");
		addNativeJavascriptObject(xoneAndroidApp,obj,NativePromptFunction.class,"prompt");
		addNativeJavascriptObject(xoneAndroidApp,obj,NativeConfirmFunction.class,"confirm");
		addNativeJavascriptObject(xoneAndroidApp,obj,NativeDOMParser.class,"DOMParser");
		addNativeJavascriptObject(xoneAndroidApp,obj,NativeXMLSerializer.class,"XMLSerializer");
		addNativeJavascriptObject(xoneAndroidApp,obj,Promise.class,"Promise");
	}

	/**
	 * Each getter here receives the app and the same name as a string; what a name yields is
	 * decided by CreateObjectGetter.
	 */
	private static void addCreateObjects(IXoneAndroidApp xoneAndroidApp, ScriptableObject obj)
	{
		addCreateObject(xoneAndroidApp,obj,"FileManager");
		addCreateObject(xoneAndroidApp,obj,"WebSocket");
		addCreateObject(xoneAndroidApp,obj,"XOneNFC");
		addCreateObject(xoneAndroidApp,obj,"DebugTools");
		addCreateObject(xoneAndroidApp,obj,"ImageDrawing");
		addCreateObject(xoneAndroidApp,obj,"BluetoothSerialPort");
		addCreateObject(xoneAndroidApp,obj,"SerialPort");
		addCreateObject(xoneAndroidApp,obj,"AndroidIntent");
		addCreateObject(xoneAndroidApp,obj,"Bundle");
		addCreateObject(xoneAndroidApp,obj,"IniParser");
		addCreateObject(xoneAndroidApp,obj,"WifiManager");
		addCreateObject(xoneAndroidApp,obj,"WifiConfiguration");
		addCreateObject(xoneAndroidApp,obj,"Animation");
		addCreateObject(xoneAndroidApp,obj,"SqlManager");
		addCreateObject(xoneAndroidApp,obj,"SerialPort");
		addCreateObject(xoneAndroidApp,obj,"SystemDebug");
		addCreateObject(xoneAndroidApp,obj,"AccountManager");
		addCreateObject(xoneAndroidApp,obj,"GpsTools");
		addCreateObject(xoneAndroidApp,obj,"Worker");
		addCreateObject(xoneAndroidApp,obj,"OAuth2");
		addCreateObject(xoneAndroidApp,obj,"XOnePrinter");
		addCreateObject(xoneAndroidApp,obj,"XOnePDF");
		addCreateObject(xoneAndroidApp,obj,"BarcodeGenerator");
		addCreateObject(xoneAndroidApp,obj,"QRGenerator");
		addCreateObject(xoneAndroidApp,obj,"XOneOCR");
		addCreateObject(xoneAndroidApp,obj,"XOneTwitter");
		addCreateObject(xoneAndroidApp,obj,"XOneSigner");
		addCreateObject(xoneAndroidApp,obj,"KeyStore");
		addCreateObject(xoneAndroidApp,obj,"PinpadPayment");
		addCreateObject(xoneAndroidApp,obj,"Loomis");
		addCreateObject(xoneAndroidApp,obj,"TensorFlow");
	}

	/**
	 * Each name here is resolved through ReservedObjectGetter with the app and the name.
	 */
	private static void addReservedObjects(IXoneAndroidApp xoneAndroidApp, ScriptableObject obj)
	{
		addReservedObject(xoneAndroidApp,obj,"codeScanner");
		addReservedObject(xoneAndroidApp,obj,"replica");
		addReservedObject(xoneAndroidApp,obj,"pushMessage");
		addReservedObject(xoneAndroidApp,obj,"$http");
		addReservedObject(xoneAndroidApp,obj,"systemSettings");
		addReservedObject(xoneAndroidApp,obj,"fingerprintManager");
		addReservedObject(xoneAndroidApp,obj,"biometricsManager");
		addReservedObject(xoneAndroidApp,obj,"clipboard");
		addReservedObject(xoneAndroidApp,obj,"packageManager");
		addReservedObject(xoneAndroidApp,obj,"deviceInfo");
		addReservedObject(xoneAndroidApp,obj,"smsService");
		addReservedObject(xoneAndroidApp,obj,"serial");
		addReservedObject(xoneAndroidApp,obj,"bluetoothSerial");
		addReservedObject(xoneAndroidApp,obj,"bleSerial");
		addReservedObject(xoneAndroidApp,obj,"crypto");
		addReservedObject(xoneAndroidApp,obj,"sensorManager");
		addReservedObject(xoneAndroidApp,obj,"efiDiagItv");
		addReservedObject(xoneAndroidApp,obj,"paymentManager");
		addReservedObject(xoneAndroidApp,obj,"minitsManager");
		addReservedObject(xoneAndroidApp,obj,"appBroadcastManager");
		addReservedObject(xoneAndroidApp,obj,"ml");
	}

	
	/**
	 * Passing false to setGetterOrSetter installs the object as the property's getter, so reading
	 * the name in a script calls the getter instead of reading a stored value.
	 */
	private static void addNativeJavascriptObject(IXoneAndroidApp xoneAndroidApp, ScriptableObject obj, Class<?> objectClass, String sObjectName)
	{
		obj.setGetterOrSetter(sObjectName, 0,new NativeJavascriptObjectGetter(xoneAndroidApp,objectClass), false);
	}

	private static void addCreateObject(IXoneAndroidApp xoneAndroidApp, ScriptableObject obj,String objectName)
	{
		obj.setGetterOrSetter(objectName, 0,new CreateObjectGetter(xoneAndroidApp,objectName), false);
	}

	private static void addReservedObject(IXoneAndroidApp xoneAndroidApp, ScriptableObject obj,String objectName)
	{
		obj.setGetterOrSetter(objectName, 0,new ReservedObjectGetter(xoneAndroidApp,objectName), false);
	}

	
	private static  StringBuilder getScriptExceptionText(RhinoException ex)
	{
		String sourceInfo = ex.sourceName();
		int lineNum = ex.lineNumber();
		int columnNum = ex.columnNumber();
		String exceptionType = null;
		String failDetail = null;

		final boolean isWrappedException = ex instanceof WrappedException;
		
		// For native exceptions the type and message come from the wrapped Throwable; Rhino's own
		// details are used only when that message is empty.
		if( isWrappedException )
		{
			WrappedException wex = (WrappedException) ex;
			Throwable jex = wex.getWrappedException();
			exceptionType = jex.getClass().getSimpleName();
			failDetail = jex.getMessage();
		}
		
		if( TextUtils.isEmpty(failDetail) )
			failDetail = ex.details();
		
		StringBuilder sbExceptionText = new StringBuilder();
		
		if( isWrappedException )
			sbExceptionText.append("Javascript runtime exception in native method.");
		else if( ex instanceof EvaluatorException)
			sbExceptionText.append("Javascript evaluator exception.");
		else if( ex instanceof EcmaError)
			sbExceptionText.append("Javascript runtime exception.");
		else
			sbExceptionText.append("Javascript exception.");
		
		sbExceptionText.append(NEWLINE);
		if( !TextUtils.isEmpty(exceptionType) )
		{
			sbExceptionText.append("Exception type: ");
			sbExceptionText.append(exceptionType);
			sbExceptionText.append(NEWLINE);
		}
		
		// The source name XoneScript is left out of the text.
		if( !TextUtils.isEmpty(sourceInfo) && sourceInfo.compareTo("XoneScript")!=0 )
		{
			sbExceptionText.append("Source: ");
			sbExceptionText.append(sourceInfo);
			sbExceptionText.append(NEWLINE);
		}
			
		if( !TextUtils.isEmpty(failDetail) )
		{
			sbExceptionText.append("Cause: ");
			sbExceptionText.append(failDetail);
			sbExceptionText.append(NEWLINE);
		}
			
		// A zero line or column means the position is unknown. A line break follows the line
		// number only when a column part comes after it.
		if( lineNum != 0 )
		{
			sbExceptionText.append("Line number: ");
			sbExceptionText.append(lineNum);
			if( columnNum != 0 )
				sbExceptionText.append(NEWLINE);
		}
		
		if( columnNum != 0 )
		{
			sbExceptionText.append("Column number: ");
			sbExceptionText.append(columnNum);
		}
		
		return sbExceptionText;
	}

	/**
	 * Appends to the common text the include file's text at the failing line, when there is one,
	 * and the include file's name.
	 */
	public static String getScriptExceptionText(JavascriptIncludeFile jsIncludeFile, RhinoException ex) throws IOException
	{
		StringBuilder sb = getScriptExceptionText(ex);

		String sLine = jsIncludeFile.getLine(ex.lineNumber());
		if (!TextUtils.isEmpty(sLine))
		{
			sb.append(NEWLINE);
			sb.append("Line: ");
			sb.append(sLine);
		}

		sb.append(NEWLINE);
		sb.append("In include file: ");
		sb.append(jsIncludeFile.getName());

		return sb.toString();
	}
	/**
	 * Appends the failing line of the script text, the collection name when present, and either
	 * the onchange field name or the node name.
	 */
	public static String  getScriptExceptionText(ScriptInfo scriptInfo, RhinoException ex) throws IOException
	{
		StringBuilder sbExceptionText = getScriptExceptionText(ex);

		int lineNum = ex.lineNumber();
		CharSequence sCollection = scriptInfo.getCollectionName();
		CharSequence sScriptNode = scriptInfo.getNodeName();

		String sLine = scriptInfo.getLine(lineNum);
		if (!TextUtils.isEmpty(sLine))
		{
			sbExceptionText.append(NEWLINE);
			sbExceptionText.append("Line: ");
			sbExceptionText.append(sLine);
		}

		if (!TextUtils.isEmpty(sCollection))
		{
			sbExceptionText.append(NEWLINE);
			sbExceptionText.append("In collection name: ");
			sbExceptionText.append(sCollection);
		}

		sbExceptionText.append(NEWLINE);
		if (sScriptNode.equals("onchange"))
		{
			sbExceptionText.append("In <onchange> node field: ");
			sbExceptionText.append(scriptInfo.getFieldName());
		}
		else
		{
			sbExceptionText.append("In node: ");
			sbExceptionText.append(sScriptNode);
		}
		
		return sbExceptionText.toString();
	}
	
	
	/**
	 * Only drops the global scope; the class caches, the factory and the debugger stay. The next
	 * Context-taking run rebuilds the scope with standard objects and getters.
	 */
	public static void reset()
	{
		globalRhinoScope = null;
	}

	private static Context enterContext()
	{
		return getContextFactory().enterContext();
	}

	/**
	 * The first time, this installs a new BaseContextFactory as Rhino's global factory. Afterwards
	 * it returns the global factory, which must be a BaseContextFactory or the cast fails.
	 */
	private static  BaseContextFactory getContextFactory()
	{
		if (!ContextFactory.hasExplicitGlobal())
		{
			BaseContextFactory xoneContextFactory = new BaseContextFactory();
			ContextFactory.getGlobalSetter().setContextFactoryGlobal(xoneContextFactory);
			return xoneContextFactory;
		}
		else
		{
			return (BaseContextFactory)ContextFactory.getGlobal();
		}
	}

	/**
	 * A null result means the class must be compiled. The cache directory must already have been
	 * resolved with an app, because the no-argument getter throws otherwise.
	 */
	public static Script getPrecompiledScript(String sClassName,int iMaxDexFiles) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		Script scriptClass = mapScriptClasses.get(sClassName);
		if (scriptClass!=null)
			return scriptClass;

		scriptClass = getPrecompiledScriptFromMergedFile(sClassName,iMaxDexFiles);
		if (scriptClass!=null)
			return scriptClass;

		return getPrecompiledScriptFromSpecificFile(sClassName);
	}

	/**
	 * Holds the class lock, which mergeDexFiles shares, while it may merge files and replace the
	 * shared class loader.
	 */
	private static synchronized Script getPrecompiledScriptFromMergedFile(String sClassName,int iMaxDexFiles) throws IOException, InstantiationException, IllegalAccessException
	{
		File fDirectory = getCompiledClassesCacheDirectory();
		File[] dexFiles = listDexFiles(fDirectory);

		if (dexFiles.length<=0)
			return null;

		// For example, with a limit of 10 and 11 .dex files present (the merged file counts too),
		// all of them are merged into js_merged.dex and the others are deleted. The loader is then
		// dropped so that it reopens the new file.
		if (iMaxDexFiles>0 && dexFiles.length> iMaxDexFiles)
		{
			mergeDexFiles(dexFiles);
			mergedDexClassLoader=null;
		}

		if (mergedDexClassLoader ==null)
		{
			File fMergedDex = new File(fDirectory,MERGED_DEX_FILE_NAME);
			if (!fMergedDex.exists())
				return null;

			mergedDexClassLoader = DexFileLoader.getClassLoader(fMergedDex);
		}

		try
		{
			Class loadedClass = mergedDexClassLoader.loadClass(sClassName);
			Script scriptClass = (Script)loadedClass.newInstance();
			mapScriptClasses.put(sClassName, scriptClass);
			return scriptClass;
		}
		catch (ClassNotFoundException nfe)
		{
			return null;
		}
	}

	/**
	 * Loads <cache>/<class>.dex with its own loader and caches the instance in memory; returns
	 * null when no such file exists.
	 */
	private static Script getPrecompiledScriptFromSpecificFile(String sClassName) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		File fDirectory = getCompiledClassesCacheDirectory();
		File fDex = new File(fDirectory,sClassName+".dex");
		if (!fDex.exists())
			return null;

		Class neededClass = DexFileLoader.loadClass(fDex,sClassName);
		Script compiledClassInstance = (Script)neededClass.newInstance();
		mapScriptClasses.put(sClassName,compiledClassInstance);
		return compiledClassInstance;
	}

	/**
	 * Merges every .dex file in the cache directory and returns how many input files were handed
	 * to deletion.
	 */
	public static int mergeDexFiles() throws IOException
	{
		File fDirectory = getCompiledClassesCacheDirectory();
		File[] dexFiles = listDexFiles(fDirectory);

		return mergeDexFiles(dexFiles);
	}

	private static synchronized int mergeDexFiles(File... dexFiles) throws IOException
	{
		if (dexFiles==null || dexFiles.length==0)
			return 0;

		// A lone js_merged.dex needs no merge, but a lone other file is still merged into it.
		if (dexFiles.length==1)
		{
			if (dexFiles[0]==null)
				return 0;

			String sFileName = dexFiles[0].getName();
			if (sFileName.equals(MERGED_DEX_FILE_NAME))
				return 0; //We assume nothing to do here
		}

		File fDirectory = getCompiledClassesCacheDirectory();
		File fMergedDex = new File(fDirectory, MERGED_DEX_FILE_NAME);

		getDexCompiler().mergeDexFiles(fMergedDex,dexFiles);

		// The merged file may be among the inputs, so it is removed from the deletion list. File
		// equality compares paths, which match because both objects are built from the same
		// directory and name.
		ArrayList<File> deletedFiles = new ArrayList<>(Arrays.asList(dexFiles));
		deletedFiles.remove(fMergedDex);
		Utils.deleteFilesSafely(deletedFiles);

		return deletedFiles.size();
	}

	/**
	 * Lists the names ending in .dex directly inside the directory, js_merged.dex included.
	 */
	private static File[] listDexFiles(final File fDirectory)
	{
		File[] dexFiles = fDirectory.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File file, String s)
			{
				if (!fDirectory.equals(file))
					return false;

				if (TextUtils.isEmpty(s))
					return false;

				return s.endsWith(".dex");
			}
		});

		return dexFiles;
	}

	public static File getCompiledClassesCacheDirectory()
	{
		return getCompiledClassesCacheDirectory(null);
	}

	public static String getCrc32(File f) throws IOException
	{
		FileInputStream fileInputStream = null;
		try
		{
			fileInputStream = new FileInputStream(f);
			return getCrc32(fileInputStream);
		}
		finally
		{
			Utils.closeSafely(fileInputStream);
		}
	}

	/**
	 * Hashes the UTF-8 bytes of the text, so the result, and the class name built from it, is the
	 * same on every API level.
	 */
	public static String getCrc32(String sData) throws IOException
	{
		ByteArrayInputStream byteArrayInputStream = null;
		try
		{
			byte[] baData = null;
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
				baData = sData.getBytes(StandardCharsets.UTF_8); 
			else
				baData = sData.getBytes("UTF-8"); 
			
			byteArrayInputStream = new ByteArrayInputStream(baData);
			return getCrc32(byteArrayInputStream);
		}
		finally
		{
			Utils.closeSafely(byteArrayInputStream);
		}
	}

	/**
	 * Reads the stream to its end through a CheckedInputStream so that every byte feeds the CRC32.
	 * It then returns the unsigned 32-bit value in decimal, from 0 to 4294967295, and closes the
	 * stream.
	 */
	public static String getCrc32(InputStream iInputStream) throws IOException
	{
		CRC32 crc32engine = new CRC32();
		CheckedInputStream checksum = new CheckedInputStream(iInputStream, crc32engine);
		try
		{
			byte[] buf = new byte[128];
			while(checksum.read(buf) >= 0)
			{
			}
			long checksumResult = checksum.getChecksum().getValue();
			return  String.valueOf(checksumResult);
		}
		finally
		{
			Utils.closeSafely(checksum);
		}
	}

	/**
	 * The first call must pass an app. It picks the code cache directory on API 21 and above, or
	 * the plain cache directory before that, adds the classes subfolder and remembers the result.
	 * Later calls ignore the argument and only recreate the folder if it was deleted.
	 */
	public static File getCompiledClassesCacheDirectory(IXoneAndroidApp xoneAndroidApp)
	{
		if (fCache!=null)
		{
			makeDirectoryIfNeeded(fCache);
			return fCache;
		}

		if (xoneAndroidApp==null)
			throw new NullPointerException("Error, IXoneAndroidApp is null");

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			fCache = new File(xoneAndroidApp.getCodeCacheDir(), COMPILED_CLASSES_DIRECTORY);
		else
			fCache = new File(xoneAndroidApp.getCacheDir(), COMPILED_CLASSES_DIRECTORY);

		makeDirectoryIfNeeded(fCache);
		return fCache;
	}

	/**
	 * A null directory is ignored; if the directory is missing and mkdirs fails, a
	 * RuntimeException is raised.
	 */
	private static void makeDirectoryIfNeeded(File fDirectory)
	{
		if (fDirectory==null)
			return;

		if( !fDirectory.exists() )
			if( !fDirectory.mkdirs() )
				throw new RuntimeException("Cannot create compiled scripts cache directory");
	}

	public static  void clearMemoryClassCache()
	{
		mapScriptClasses.clear();
	}

	/**
	 * Deletes the whole cache directory, merged file included, and then recreates it empty;
	 * failures are only logged.
	 */
	public static void clearDiskClassCache(IXoneAndroidApp xoneAndroidApp)
	{
		File f = getCompiledClassesCacheDirectory(xoneAndroidApp);
		boolean bSuccess=true;
		if( f.exists() )
		{
			Utils.deleteFolder(f);
			bSuccess = !f.exists();

			if( !bSuccess)
				DebugLog("clearDiskClassCache(): Directory deletion failed");
		}

		if( !f.exists() )
		{
			bSuccess = f.mkdirs();

			if( !bSuccess )
				DebugLog("clearDiskClassCache(): Cannot recreate cache directory");
		}
	}

	/**
	 * Empties both the in-memory script map and the on-disk directory.
	 */
	public static void clearAllClassCaches(IXoneAndroidApp xoneAndroidApp)
	{
		clearMemoryClassCache();
		clearDiskClassCache(xoneAndroidApp);
	}

	/**
	 * Runs dex2oat on a written dex file only on API 24 through 28. Outside that range, or when
	 * /system/bin/dex2oat is missing or not executable, it logs a message and returns.
	 */
	public static void toNativeCodeCompilation(File fDex,String sClassName,int iOptimizationLevel)
	{
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N)
		{
			DebugLog("Script optimization level is >= 11, but Android version is lower than Nougat. Native code compilation is unavailable");
			return;
		}

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
		{
			DebugLog("Script optimization level is >= 11, but Android version is greater than Oreo. Direct native code compilation is unavailable, compilation will be done in the background");
			return;
		}

		File fDex2Oat = new File("/system/bin/dex2oat");
		if (!fDex2Oat.exists())
		{
			DebugLog("Compiler executable /system/bin/dex2oat does not exist. Skipping compilation of javascript code");
			return;
		}
		if (!fDex2Oat.canExecute())
		{
			DebugLog("Cannot execute compiler /system/bin/dex2oat, insufficient permissions. Skipping compilation of javascript code");
			return;
		}

		try
		{
			String sCpuType=getCpuType();

			File fOut;
			// From API 26 the output goes to oat/<isa>/<class>.odex next to the dex file, for
			// example oat/arm64/js_305419896.odex; before that it goes to optimized/<class>.dex.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
				fOut = new File(fDex.getParentFile(), "oat/"+sCpuType+"/"+sClassName+".odex");
			else
				fOut = new File(fDex.getParentFile(), "optimized/"+sClassName+".dex");

			File fParent = fOut.getParentFile();
			if (fParent!=null && !fParent.exists() && !fParent.mkdirs())
				throw new IOException("Cannot create directory "+fParent.getAbsolutePath());

			StringBuilder sbCommand = new StringBuilder();
			sbCommand.append(fDex2Oat.getAbsolutePath());
			sbCommand.append(" --instruction-set=");
			sbCommand.append(sCpuType);
			sbCommand.append(" --dex-file=");
			sbCommand.append(fDex.getAbsolutePath());
			sbCommand.append(" --oat-file=");
			sbCommand.append(fOut.getAbsolutePath());
			sbCommand.append(" --compiler-filter=everything");

			// Levels 12 and 13 each add one extra dex2oat flag, but only on API 28 and above.
			if (iOptimizationLevel>=12 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
				sbCommand.append(" --deduplicate-code=true");

			if (iOptimizationLevel>=13 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
				sbCommand.append(" --compact-dex-level=none");

			if (Build.VERSION.SDK_INT>Build.VERSION_CODES.O)
				sbCommand.append(" --class-loader-context=&"); //empty context

			Utils.runCommand(sbCommand);
		}
		catch (RuntimeException re)
		{
			throw re;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Maps the JVM's os.arch value to dex2oat's instruction-set name; a missing or unknown value
	 * falls back to arm.
	 */
	private static String getCpuType()
	{
		String sArch = System.getProperty("os.arch");
		if (sArch==null)
			return "arm";

		switch (sArch)
		{
			case "arm":
				return "arm";

			case "aarch64":
				return "arm64";

			case "i686":
			case "x86":
				return "x86";

			case "x86_64":
				return "x86_64";

			default:
				return "arm";
		}
	}

	/**
	 * Writes the bytes to <cache>/<name>.dex, replacing any existing file; a null array is
	 * rejected before the file is opened.
	 */
	public static File writeDexFile(IXoneAndroidApp xoneAndroidApp,byte[] baBytecode, String sFileName) throws IOException
	{
		if (baBytecode==null)
			throw new NullPointerException("Error, empty dex bytecode array");

		File fDirectory = getCompiledClassesCacheDirectory(xoneAndroidApp);

		File fDex = new File(fDirectory, sFileName+".dex");
		FileOutputStream fos=null;
		try
		{
			fos = new FileOutputStream(fDex);
			fos.write(baBytecode);
		}
		finally
		{
			Utils.closeSafely(fos);
		}

		return fDex;
	}

	/**
	 * Loads a compiler implementation by class name on first use and keeps it. On API 26 and above
	 * two class names are tried first, and on every version the last name is tried as a fallback.
	 * If none can be instantiated, a NullPointerException is thrown.
	 */
	public static DexCompiler getDexCompiler()
	{
		if (dexCompilerInstance !=null)
			return dexCompilerInstance;

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			dexCompilerInstance = (DexCompiler) WrapReflection.SafeNewInstance("com.pelvera.android.dexcompiler.r8.R8DexCompiler");
			if (dexCompilerInstance !=null)
				return dexCompilerInstance;

			dexCompilerInstance = (DexCompiler) WrapReflection.SafeNewInstance("com.pelvera.android.dexcompiler.r8.D8DexCompiler");
			if (dexCompilerInstance !=null)
				return dexCompilerInstance;
		}

		dexCompilerInstance = (DexCompiler) WrapReflection.SafeNewInstance("com.pelvera.android.dexcompiler.dx.DxDexCompiler");
		if (dexCompilerInstance ==null)
			throw new NullPointerException("Dex compiler not found");

		return dexCompilerInstance;
	}

	/**
	 * Empty or null messages are dropped.
	 */
	private static void DebugLog(CharSequence sMessage)
	{
		if (TextUtils.isEmpty(sMessage))
			return;

		Utils.DebugLog("XoneJavaScript",sMessage);
	}
}
