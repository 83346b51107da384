/*
 * Watches one directory through Android's FileObserver and passes each event to a JavaScript
 * function as an event name plus the path that comes with it. Codes that carry the directory bit
 * are matched as combined values, so folder creation and deletion get their own names, while
 * directory moves share the names used for file moves. Exceptions, including the one thrown for an
 * unrecognised code, go to the app's last edit view, or to the stack trace if there is none.
 * setJsCallback swaps the target function for later events.
 */
package com.pelvera.android.script.callbacks;

import android.os.FileObserver;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;

import org.mozilla.javascript.Function;

public class FileManagerDirectoryObserver extends FileObserver
{
	/**
	 * Only these changes are requested; events such as open, access or close are not watched.
	 */
	private static final int nMask = FileObserver.CREATE | FileObserver.MODIFY | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;
	// inotify flags not exposed by FileObserver
	private static final int IN_ISDIR = 0x40000000;
	/**
	 * Delivered when the watch is removed; the switch lets it pass without a callback.
	 */
	private static final int IN_IGNORED = 0x00008000;
	private Function jsCallback;	
	private final IXoneAndroidApp app;
	
	@SuppressWarnings("deprecation")
	public FileManagerDirectoryObserver(IXoneAndroidApp app, File _file, Function callback) 
	{
		// Uses the String path constructor, which is deprecated on newer APIs, hence the
		// suppression.
		super(_file.getAbsolutePath(), nMask);
		this.app = app;
		this.jsCallback = callback;
	}
	
	@Override
	public void onEvent(int event, String path) 
	{
		try
		{
			// Cases compare whole values, so any other bit combination falls through to default.
			switch (event)
			{
				case FileObserver.MODIFY:
					XOneJavascript.run(jsCallback, "modify", path);
					break;
				case FileObserver.MOVED_FROM:
				case IN_ISDIR | FileObserver.MOVED_FROM:
					XOneJavascript.run(jsCallback, "movedFrom", path);
					break;
				case FileObserver.MOVED_TO:
				case IN_ISDIR | FileObserver.MOVED_TO:
					XOneJavascript.run(jsCallback, "movedTo", path);
					break;
				case FileObserver.CREATE:
					XOneJavascript.run(jsCallback, "create", path);
					break;
				case FileObserver.DELETE:
					XOneJavascript.run(jsCallback, "delete", path);
					break;
				case FileObserver.DELETE_SELF:
					XOneJavascript.run(jsCallback, "deleteSelf", path);
					break;
				case FileObserver.MOVE_SELF:
					XOneJavascript.run(jsCallback, "moveSelf", path);
					break;
				case IN_ISDIR | FileObserver.CREATE:
					XOneJavascript.run(jsCallback, "folderCreated", path);
					break;
				case IN_ISDIR | FileObserver.DELETE:	
					XOneJavascript.run(jsCallback, "folderDeleted", path);
					break;
				default :
					// Throwing sends unknown codes into the catch below, where they are reported.
					if (event == IN_IGNORED)
						break;
					else
						throw new IllegalStateException("Unknown file event " + event); 
			}
		}
		catch (Exception e) 
		{
			// The last edit view is cast to IXoneActivity, so it must implement that interface.
			final IXoneActivity activity = (IXoneActivity)app.getLastEditView();
			if (activity != null)
				activity.handleError(e);
			else
				e.printStackTrace();
		}
	}	
	
	public void setJsCallback(Function callback)
	{
		this.jsCallback = callback;
	}
}
