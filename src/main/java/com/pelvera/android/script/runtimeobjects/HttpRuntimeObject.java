/*
 * Exposes HTTP GET, POST, PUT, DELETE and PATCH to Rhino scripts as an object whose properties
 * call the Java methods. Each verb method reads its variadic script arguments: a URL, an optional
 * request (a string or a script object) and success and error callbacks. It turns them into an
 * HttpCallable and passes that to start. start submits the callable to one static single-thread
 * executor shared by every instance and returns a FutureScriptWrapper around the pending result.
 * The constructor registers the script-visible methods, and calling the object itself from script
 * yields a fresh instance with the same context and app data.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.Uri;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.callables.HttpCallable;
import com.pelvera.android.script.data.HttpMethod;
import com.pelvera.android.script.other.HttpThreadFactory;
import com.pelvera.android.script.ssl.SslTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.JsonUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class HttpRuntimeObject extends BaseFunction implements IRuntimeObject {

	private static final String NAME = "HttpRuntimeObject";
	/**
	 * Collected once per class load by reflection; addJavascriptFunctions turns each entry into a
	 * script property, so adding the annotation to a new public method is enough to expose it.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(HttpRuntimeObject.class, ScriptAllowed.class);
	private final Context context;
	private final IXoneApp appData;
	/**
	 * Shared by all instances and created lazily inside start under the class lock. Because it is
	 * single-threaded, requests from every instance run one after another in submission order.
	 */
	private static ExecutorService executor;
	/**
	 * Used for both the connect and the read timeout whenever the request object does not override
	 * them.
	 */
	private final static int DEFAULT_TIMEOUT = 60000;

	/**
	 * Script calls on the object (as a function or constructor) ignore their arguments and build a
	 * new instance bound to the same application context and app data.
	 */
	@Override
	public Object call(org.mozilla.javascript.Context rhinoContext, Scriptable scope, Scriptable thisObj, Object[] args) {
		return new HttpRuntimeObject(this.context, this.appData);
	}

	public HttpRuntimeObject(Context context, IXoneApp appData) {
		// getApp casts this stored context to IXoneAndroidApp, so it must stay the application
		// context.
		this.context = context.getApplicationContext();
		this.appData = appData;
		// Must run in the constructor so every instance, including those made by call, carries the
		// script-callable properties.
		addJavascriptFunctions();
	}

	/**
	 * Takes 3 or 4 arguments: url, success, error; or url, request, success, error. Null arguments
	 * and counts outside 3..4 are rejected first. The request is either a raw body string or an
	 * object with optional "parameters", "headers" and "data" members.
	 */
	@ScriptAllowed
	public FutureScriptWrapper<String> post(Object...args) throws JSONException, IOException, CertificateException{
		Utils.CheckNullParameters("Post", args);
		Utils.CheckIncorrectParamRange("Post", args, 3, 4);
		
		int connectTimeout = DEFAULT_TIMEOUT;
		int readTimeout = DEFAULT_TIMEOUT;
		String url, data = null;
		ArrayList<Certificate> certificates = new ArrayList<>();
		boolean allowUnsafeCertificates = false;
		Function successCallback;
		Function errorCallback;
		JSONObject headers = null;
		JSONObject jsondata = null;

		url = StringUtils.SafeToString(args[0]);

		// With three arguments there is no body or headers, both timeouts stay at the default, and
		// no extra certificates are loaded.
		if (args.length == 3) {
			successCallback = (Function) args[1];
			errorCallback = (Function) args[2];
		}
		else {

			if (args[1] instanceof CharSequence) {
				data = args[1].toString();
			} else if (args[1] instanceof NativeObject){
				NativeObject request = (NativeObject)args[1];
				// The script object is serialized and parsed back into a JSONObject so its members
				// can be read with JsonUtils. This full serialized text is only a starting value
				// for data, which is reassigned later when the "data" member is not an object.
				data = RhinoUtils.toJson(request, false);

				JSONObject jsonRequest = new JSONObject(data);
				JSONObject parameters = JsonUtils.SafeGetJsonObject(jsonRequest, "parameters", null);
				if (parameters != null) {
					if (parameters.has("timeout")) {
						// "timeout" sets both values, but the more specific keys are checked
						// afterwards and win. For example, {timeout:5000, readTimeout:20000} gives
						// connect 5000 and read 20000.
						readTimeout = connectTimeout = JsonUtils.SafeGetInt(parameters, "timeout", DEFAULT_TIMEOUT);
					}
					if (parameters.has("connectTimeout")) {
						connectTimeout = JsonUtils.SafeGetInt(parameters, "connectTimeout", DEFAULT_TIMEOUT);
					}
					if (parameters.has("readTimeout")) {
						readTimeout = JsonUtils.SafeGetInt(parameters, "readTimeout", DEFAULT_TIMEOUT);
					}
					allowUnsafeCertificates = JsonUtils.SafeGetBoolean(parameters, "allowUnsafeCertificates", false);
					if (parameters.has("certificates")) {
						// The member must be a JSON array of file names, or the cast throws. Each
						// name is resolved against the app's name and execution path, and every
						// certificate found in each file is appended to the list.
						JSONArray jsonCertificates = (JSONArray) parameters.get("certificates");

						int len = jsonCertificates.length();
						IXoneAndroidApp app = getApp();
						for (int n = 0; n < len; n++) {
							String file = jsonCertificates.getString(n);
							File certificate_file = Utils.getFile(app.getAppName(), app.getExecutionPath(), file, false, 5);
							certificates.addAll(SslTools.getCertificates(certificate_file));
						}
					}
				}

				headers = JsonUtils.SafeGetJsonObject(jsonRequest, "headers");
				// An object "data" is passed separately as jsondata. Any other value replaces data
				// with that member read as a string.
				if (JsonUtils.IsInstance(jsonRequest, "data", JSONObject.class))
					jsondata = JsonUtils.SafeGetJsonObject(jsonRequest, "data");
				else
					data = JsonUtils.SafeGetString(jsonRequest, "data");
			}
			else if (args[1] != null) {
				throw new IllegalArgumentException("Post(): Unknown class "+args[1].getClass().getSimpleName()+" type for request parameter");
			} else {
				throw new NullPointerException("Post" + "(): Empty post request parameter");
			}

            // The callbacks are cast without checks, so a non-function argument throws
            // ClassCastException here before any request is queued.
            successCallback = (Function) args[2];
            errorCallback = (Function) args[3];
        }

		// post, put, delete and patch all build the callable the same way with a body, headers and
		// jsondata. Only the HttpMethod constant differs.
		return start(new HttpCallable(context, HttpMethod.POST, url, allowUnsafeCertificates, certificates, connectTimeout, readTimeout, data, headers, jsondata, successCallback, errorCallback));
	}

	/**
	 * Same argument shapes as post, but the request never becomes a body. A string is appended as
	 * a query string, and an object's entries become query parameters. No headers are passed to
	 * HttpCallable for GET.
	 */
	@ScriptAllowed
	public FutureScriptWrapper<String> get(Object...args) throws IOException, CertificateException{
		Utils.CheckNullParameters("Get", args);
		Utils.CheckIncorrectParamRange("Get", args, 3, 4);

		String url;
		int connectTimeout = DEFAULT_TIMEOUT;
		int readTimeout = DEFAULT_TIMEOUT;
		ArrayList<Certificate> certificates = new ArrayList<Certificate>();
		boolean allowUnsafeCertificates = false;
		Function successCallback, errorCallback;

		url = StringUtils.SafeToString(args[0]);

		if (args.length == 3) {
			successCallback = (Function) args[1];
			errorCallback = (Function) args[2];
		}
		else {
			if (args[1] instanceof CharSequence) {
				String queryString = args[1].toString();
				if (!url.contains("?"))
					url += "?";
				else if (!url.endsWith("?") && !url.endsWith("&"))
					url += "&";
				url += queryString;
			} else if (args[1] instanceof NativeObject) {
				// Unlike post, the script object is read directly through RhinoUtils without a
				// JSON round trip.
				NativeObject options = (NativeObject) args[1];
				NativeObject parameters = RhinoUtils.SafeGetNativeObject(options, "parameters", null);
				NativeObject data = RhinoUtils.SafeGetNativeObject(options, "data", null);

				if (parameters != null) {
					// Here "timeout" excludes the specific keys, so {timeout:5000,
					// readTimeout:20000} gives 5000 for both. Without "timeout", each value falls
					// back to the default on its own.
					if (parameters.containsKey("timeout")) {
						readTimeout = connectTimeout = RhinoUtils.SafeGetInt(parameters, "timeout", DEFAULT_TIMEOUT);
					} else {
						connectTimeout = RhinoUtils.SafeGetInt(parameters, "connectTimeout", DEFAULT_TIMEOUT);
						readTimeout = RhinoUtils.SafeGetInt(parameters, "readTimeout", DEFAULT_TIMEOUT);
					}
					allowUnsafeCertificates = RhinoUtils.SafeGetBoolean(parameters, "allowUnsafeCertificates", false);
					if (parameters.containsKey("certificates")) {
						// Must be a script array. Each element's string form is taken as a
						// certificate file name and resolved as in post.
						NativeArray jsonCertificates = (NativeArray) parameters.get("certificates");

						int len = jsonCertificates.size();
						IXoneAndroidApp app = getApp();
						for (int n = 0; n < len; n++) {
							String file = jsonCertificates.get(n).toString();
							File certificate_file = Utils.getFile(app.getAppName(), app.getExecutionPath(), file, false, 5);
							certificates.addAll(SslTools.getCertificates(certificate_file));
						}
					}
				}

				// If "data" is an object, only its entries become query parameters. Otherwise
				// every top-level option except "parameters" and "headers" is appended. For
				// example, {q:"x", parameters:{...}} adds q=x.
				Uri.Builder builder = Uri.parse(url).buildUpon();
				if (data != null)
					buildGetParameters(builder, data);
				else
					buildGetParameters(builder, options, "parameters", "headers");
				url = builder.build().toString();
			} else {
				throw new IllegalArgumentException("Get(): Unknown class "+args[1].getClass().getSimpleName()+"type for request parameter");
			}

			successCallback = (Function) args[2];
			errorCallback = (Function) args[3];
		}

		// GET uses the shorter HttpCallable constructor with no body, headers or jsondata.
		return start(new HttpCallable(context, HttpMethod.GET, url, allowUnsafeCertificates, certificates, connectTimeout, readTimeout, successCallback, errorCallback));
	}


	/**
	 * Parses its arguments exactly as post does, including the timeout override order and
	 * certificate loading, and sends the request as PUT.
	 */
	@ScriptAllowed
	public FutureScriptWrapper<String> put(Object...args) throws JSONException, IOException, CertificateException{
		Utils.CheckNullParameters("Put", args);
		Utils.CheckIncorrectParamRange("Put", args, 3, 4);

		int readTimeout = DEFAULT_TIMEOUT;
		int connectTimeout = DEFAULT_TIMEOUT;
		String url, data = null;
		ArrayList<Certificate> certificates = new ArrayList<Certificate>();
		boolean allowUnsafeCertificates = false;
		Function successCallback;
		Function errorCallback;
		JSONObject headers = null;
		JSONObject jsondata = null;

		url = StringUtils.SafeToString(args[0]);

		if (args.length == 3) {
			successCallback = (Function) args[1];
			errorCallback = (Function) args[2];
		}
		else {
			if (args[1] instanceof CharSequence) {
				data = args[1].toString();
			} else if (args[1] instanceof NativeObject) {
				NativeObject request = (NativeObject) args[1];
				data = RhinoUtils.toJson(request, false);

				JSONObject jsonRequest = new JSONObject(data);
				JSONObject parameters = JsonUtils.SafeGetJsonObject(jsonRequest, "parameters", null);

				if (parameters != null) {
					if (parameters.has("timeout")) {
						// Later "connectTimeout" and "readTimeout" checks override this combined
						// value, as in post.
						readTimeout = connectTimeout = JsonUtils.SafeGetInt(parameters, "timeout", DEFAULT_TIMEOUT);
					}
					if (parameters.has("connectTimeout")) {
						connectTimeout = JsonUtils.SafeGetInt(parameters, "connectTimeout", DEFAULT_TIMEOUT);
					}
					if (parameters.has("readTimeout")) {
						readTimeout = JsonUtils.SafeGetInt(parameters, "readTimeout", DEFAULT_TIMEOUT);
					}
					allowUnsafeCertificates = JsonUtils.SafeGetBoolean(parameters, "allowUnsafeCertificates", false);
					if (parameters.has("certificates")) {
						JSONArray jsonCertificates = (JSONArray) parameters.get("certificates");

						int len = jsonCertificates.length();
						IXoneAndroidApp app = getApp();
						for (int n = 0; n < len; n++) {
							String file = jsonCertificates.getString(n);
							File certificate_file = Utils.getFile(app.getAppName(), app.getExecutionPath(), file, false, 5);
							certificates.addAll(SslTools.getCertificates(certificate_file));
						}
					}
				}

				// Headers are only read from object requests; a string request leaves them null.
				headers = JsonUtils.SafeGetJsonObject(jsonRequest, "headers");
				if (JsonUtils.IsInstance(jsonRequest, "data", JSONObject.class))
					jsondata = JsonUtils.SafeGetJsonObject(jsonRequest, "data");
				else
					data = JsonUtils.SafeGetString(jsonRequest, "data");
			} else if (args[1] != null) {
				throw new IllegalArgumentException("Put(): Unknown class "+args[1].getClass().getSimpleName()+" type for request parameter");
			} else {
				throw new NullPointerException("Put" + "(): Empty post request parameter");
			}

            successCallback = (Function) args[2];
            errorCallback = (Function) args[3];
        }

		return start(new HttpCallable(context, HttpMethod.PUT, url, allowUnsafeCertificates, certificates, connectTimeout, readTimeout, data, headers, jsondata, successCallback, errorCallback));
	}

	/**
	 * Parses its arguments exactly as post does, so a DELETE may carry a body, headers and
	 * jsondata.
	 */
	@ScriptAllowed
	public FutureScriptWrapper<String> delete(Object...args) throws JSONException, IOException, CertificateException{
		Utils.CheckNullParameters("Delete", args);
		Utils.CheckIncorrectParamRange("Delete", args, 3, 4);

		int readTimeout = DEFAULT_TIMEOUT;
		int connectTimeout = DEFAULT_TIMEOUT;
		String url, data = null;
		ArrayList<Certificate> certificates = new ArrayList<Certificate>();
		boolean allowUnsafeCertificates = false;
		Function successCallback;
		Function errorCallback;
		JSONObject headers = null;
		JSONObject jsondata = null;

		url = StringUtils.SafeToString(args[0]);

		if (args.length == 3) {
			successCallback = (Function) args[1];
			errorCallback = (Function) args[2];
		}
		else {
			if (args[1] instanceof CharSequence) {
				data = args[1].toString();
			} else if (args[1] instanceof NativeObject) {
				NativeObject request = (NativeObject) args[1];
				data = RhinoUtils.toJson(request, false);

				JSONObject jsonRequest = new JSONObject(data);
				JSONObject parameters = JsonUtils.SafeGetJsonObject(jsonRequest, "parameters", null);

				if (parameters != null) {
					if (parameters.has("timeout")) {
						// Same override order as post: a specific timeout key replaces the
						// combined "timeout" value.
						readTimeout = connectTimeout = JsonUtils.SafeGetInt(parameters, "timeout", DEFAULT_TIMEOUT);
					}
					if (parameters.has("connectTimeout")) {
						connectTimeout = JsonUtils.SafeGetInt(parameters, "connectTimeout", DEFAULT_TIMEOUT);
					}
					if (parameters.has("readTimeout")) {
						readTimeout = JsonUtils.SafeGetInt(parameters, "readTimeout", DEFAULT_TIMEOUT);
					}
					allowUnsafeCertificates = JsonUtils.SafeGetBoolean(parameters, "allowUnsafeCertificates", false);
					if (parameters.has("certificates")) {
						JSONArray jsonCertificates = (JSONArray) parameters.get("certificates");

						int len = jsonCertificates.length();
						IXoneAndroidApp app = getApp();
						for (int n = 0; n < len; n++) {
							String file = jsonCertificates.getString(n);
							File certificate_file = Utils.getFile(app.getAppName(), app.getExecutionPath(), file, false, 5);
							certificates.addAll(SslTools.getCertificates(certificate_file));
						}
					}
				}

				// As in post, an object "data" goes to jsondata, and anything else becomes the
				// string body.
				headers = JsonUtils.SafeGetJsonObject(jsonRequest, "headers");
				if (JsonUtils.IsInstance(jsonRequest, "data", JSONObject.class))
					jsondata = JsonUtils.SafeGetJsonObject(jsonRequest, "data");
				else
					data = JsonUtils.SafeGetString(jsonRequest, "data");
			} else if (args[1] != null) {
				throw new IllegalArgumentException("Delete(): Unknown class "+args[1].getClass().getSimpleName()+" type for request parameter");
			} else {
				throw new NullPointerException("Delete" + "(): Empty post request parameter");
			}

            successCallback = (Function) args[2];
            errorCallback = (Function) args[3];
        }

		return start(new HttpCallable(context, HttpMethod.DELETE, url, allowUnsafeCertificates, certificates, connectTimeout, readTimeout, data, headers, jsondata, successCallback, errorCallback));
	}


	/**
	 * Parses its arguments exactly as post does and sends the request as PATCH.
	 */
	@ScriptAllowed
	public FutureScriptWrapper<String> patch(Object...args) throws JSONException, IOException, CertificateException{
		Utils.CheckNullParameters("Patch", args);
		Utils.CheckIncorrectParamRange("Patch", args, 3, 4);

		int readTimeout = DEFAULT_TIMEOUT;
		int connectTimeout = DEFAULT_TIMEOUT;
		String url, data = null;
		ArrayList<Certificate> certificates = new ArrayList<Certificate>();
		boolean allowUnsafeCertificates = false;
		Function successCallback;
		Function errorCallback;
		JSONObject headers = null;
		JSONObject jsondata = null;

		url = StringUtils.SafeToString(args[0]);

		if (args.length == 3) {
			successCallback = (Function) args[1];
			errorCallback = (Function) args[2];
		}
		else {
			if (args[1] instanceof CharSequence) {
				data = args[1].toString();
			} else if (args[1] instanceof NativeObject) {
				NativeObject request = (NativeObject) args[1];
				data = RhinoUtils.toJson(request, false);

				JSONObject jsonRequest = new JSONObject(data);
				JSONObject parameters = JsonUtils.SafeGetJsonObject(jsonRequest, "parameters", null);

				if (parameters != null) {
					if (parameters.has("timeout")) {
						// Same override order as post: the specific timeout keys are checked after
						// this line and win.
						readTimeout = connectTimeout = JsonUtils.SafeGetInt(parameters, "timeout", DEFAULT_TIMEOUT);
					}
					if (parameters.has("connectTimeout")) {
						connectTimeout = JsonUtils.SafeGetInt(parameters, "connectTimeout", DEFAULT_TIMEOUT);
					}
					if (parameters.has("readTimeout")) {
						readTimeout = JsonUtils.SafeGetInt(parameters, "readTimeout", DEFAULT_TIMEOUT);
					}
					allowUnsafeCertificates = JsonUtils.SafeGetBoolean(parameters, "allowUnsafeCertificates", false);
					if (parameters.has("certificates")) {
						JSONArray jsonCertificates = (JSONArray) parameters.get("certificates");

						int len = jsonCertificates.length();
						IXoneAndroidApp app = getApp();
						for (int n = 0; n < len; n++) {
							String file = jsonCertificates.getString(n);
							File certificate_file = Utils.getFile(app.getAppName(), app.getExecutionPath(), file, false, 5);
							certificates.addAll(SslTools.getCertificates(certificate_file));
						}
					}
				}

				// As in post, headers come only from the request object's "headers" member.
				headers = JsonUtils.SafeGetJsonObject(jsonRequest, "headers");
				if (JsonUtils.IsInstance(jsonRequest, "data", JSONObject.class))
					jsondata = JsonUtils.SafeGetJsonObject(jsonRequest, "data");
				else
					data = JsonUtils.SafeGetString(jsonRequest, "data");
			} else if (args[1] != null) {
				throw new IllegalArgumentException("Patch(): Unknown class "+args[1].getClass().getSimpleName()+" type for request parameter");
			} else {
				throw new NullPointerException("Patch" + "(): Empty post request parameter");
			}

            successCallback = (Function) args[2];
            errorCallback = (Function) args[3];
        }

		return start(new HttpCallable(context, HttpMethod.PATCH, url, allowUnsafeCertificates, certificates, connectTimeout, readTimeout, data, headers, jsondata, successCallback, errorCallback));
	}

	/**
	 * For each annotated method, stores a function under the Java method name. When called, it
	 * forwards the script arguments to RuntimeObjectTools.invokeJsMethod for this instance, so
	 * script code such as obj.post(...) reaches post.
	 */
	private void addJavascriptFunctions(){
		// With no annotated methods found, the object gets no script properties.
		if (lstScriptAllowedMethods.size() <= 0)
			return;

		for (final Method method : lstScriptAllowedMethods) {
			BaseFunction scriptableMethod = new BaseFunction() {
				@Override
				public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
					// Binds to the enclosing instance rather than the script's thisObj, so the
					// method runs on the object that registered it.
					return RuntimeObjectTools.invokeJsMethod(HttpRuntimeObject.this, method, args);
				}
			};

			ScriptableObject.putProperty(this, method.getName(), scriptableMethod);
		}
	}

	/**
	 * Appends each entry as a query parameter, using the string forms of its key and value and
	 * skipping any key listed in excludedKeys. Values are not flattened, so a nested object is
	 * appended as its string form.
	 */
	private void buildGetParameters(Uri.Builder builder, NativeObject params, String... excludedKeys) {
		for (Map.Entry<Object, Object> entry : params.entrySet()) {
			String key = entry.getKey().toString();
			if (!Arrays.asList(excludedKeys).contains(key))
				builder.appendQueryParameter(key, entry.getValue().toString());
		}
	}

	/**
	 * Rejects a null callable, then submits it to the shared executor. The returned wrapper gives
	 * script code access to the pending result.
	 */
	public FutureScriptWrapper<String> start(HttpCallable callable){
		if (callable == null)
			throw new IllegalArgumentException("Callable cannot be null");

		// Locking on the class lets concurrent first calls from different instances create only
		// one executor.
		synchronized (HttpRuntimeObject.class) {
			if (executor == null)
				executor = Executors.newSingleThreadExecutor(new HttpThreadFactory());
		}

		return new FutureScriptWrapper<>(executor.submit(callable));
	}

	/**
	 * Assumes the application object implements IXoneAndroidApp; any other application class
	 * causes a ClassCastException when certificates are loaded.
	 */
	private IXoneAndroidApp getApp(){
		return (IXoneAndroidApp)this.context.getApplicationContext();
	}

	/**
	 * Of the IRuntimeObject methods, only getName returns a value; the rest return null, so this
	 * object is reached through its script properties rather than through Invoke.
	 */
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String arg0) { return null; }
	@Override
	public Object GetPropertyManager(String arg0, Object[] arg1) throws XoneScriptException { return null; }
	@Override
	public Object Invoke(String arg0, int arg1, Object[] arg2) throws Exception { return null; }
	@Override
	public String getDefaultMethod() { return null; }
	@Override
	public IRuntimeScope getScope() { return null; }
	@Override
	public String getName() { return NAME; }
}
