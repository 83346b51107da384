/*
 * Gives scripts two background file tasks, each on a path that getScriptFile resolves against the
 * app. downloadFile hands an HTTP GET to the shared AsyncHttpClient, which writes the body into
 * the target file and reports through a DownloadFileCallback built from the script's three
 * functions. watchDirectory starts a FileManagerDirectoryObserver on a folder that already exists.
 * The observers sit in a static map keyed by absolute path, shared by every instance, so a second
 * watch on the same folder takes the place of the first. Both methods return the object itself so
 * script calls can be chained.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.pelvera.android.script.callbacks.DownloadFileCallback;
import com.pelvera.android.script.callbacks.FileManagerDirectoryObserver;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Function;

import xone.utils.StringUtils;

/**
 * Script object FileManager (xoneApp.CreateObject): downloads a file in the background and
 * watches a folder, calling the script back through DownloadFileCallback and
 * FileManagerDirectoryObserver.
 */
public class XOneFileManager extends BaseRuntimeObject
{
	/** The folders watched, by path: an observer nothing holds stops when it is collected. */
	private static final ConcurrentHashMap<String, FileManagerDirectoryObserver> mapObservers = new ConcurrentHashMap<>();

	private final IXoneApp appData;

	public XOneFileManager(Context context, IXoneApp appData)
	{
		super(context, "XOneFileManager");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new XOneFileManager(context, appData);
	}

	/**
	 * downloadFile(url, file, onSuccess(path), onProgress(percent), onError(code, message)[, mimeType[, unzip]])
	 */
	@ScriptAllowed
	public XOneFileManager downloadFile(Object... args)
	{
		Utils.CheckNullParameters("DownloadFile", args);
		Utils.CheckIncorrectParamRange("DownloadFile", args, 5, 7);
		String sUrl = StringUtils.SafeToString(args[0]);
		// The cast requires the context of this object to be an IXoneAndroidApp; any other context
		// fails here with ClassCastException.
		File file = getScriptFile((IXoneAndroidApp) context, StringUtils.SafeToString(args[1]));
		// The sixth and seventh arguments are optional: with five arguments sMimeType stays null
		// and bUnzip false, and only a seventh argument that parses as true turns unzipping on.
		String sMimeType = args.length > 5 ? StringUtils.SafeToString(args[5], null) : null;
		boolean bUnzip = args.length > 6 && StringUtils.ParseBoolValue(StringUtils.SafeToString(args[6]), false);
		File parent = file.getParentFile();
		// The folder is created before the request goes out so the client has somewhere to write;
		// if mkdirs fails, nothing is downloaded.
		if (parent != null && !parent.exists() && !parent.mkdirs())
			throw new IllegalStateException("DownloadFile(): Cannot create folder " + parent.getAbsolutePath());
		// The three callbacks are cast without a check, so an argument that is not a function
		// throws ClassCastException here, before any download starts.
		DownloadFileCallback callback = new DownloadFileCallback(sMimeType, (Function) args[2], (Function) args[3], (Function) args[4], bUnzip);
		// executeFile returns at once and the outcome reaches the script only through the
		// callback, so returning here says nothing about success.
		AsyncHttpClient.getDefaultInstance().executeFile(new AsyncHttpGet(sUrl), file.getAbsolutePath(), callback);
		return this;
	}

	/**
	 * watchDirectory(folder, onEvent(event, name)): the script hears of each change in the folder.
	 */
	@ScriptAllowed
	public XOneFileManager watchDirectory(Object... args) throws FileNotFoundException
	{
		Utils.CheckNullParameters("WatchDirectory", args);
		Utils.CheckIncorrectParamCount("WatchDirectory", args, 2);
		File folder = getScriptFile((IXoneAndroidApp) context, StringUtils.SafeToString(args[0]));
		if (!folder.isDirectory())
			throw new FileNotFoundException("WatchDirectory(): Folder " + folder.getAbsolutePath() + " does not exist");
		FileManagerDirectoryObserver observer = new FileManagerDirectoryObserver((IXoneAndroidApp) context, folder, (Function) args[1]);
		// put hands back the observer that was watching the same absolute path; stopping it keeps
		// one watcher per folder, so the script does not hear each change twice.
		FileManagerDirectoryObserver previous = mapObservers.put(folder.getAbsolutePath(), observer);
		if (previous != null)
			previous.stopWatching();
		observer.startWatching();
		return this;
	}
}
