/*
 * Hooks a script debugger into a Rhino context factory. Once attached, every context the factory
 * creates runs interpreted with debug information and uses this object as its debugger. When a
 * top-level script finishes compiling, its source text is stored. Each script or function that
 * later runs finds that text through its parent chain and gets a frame that passes every line
 * change to the GUI callback. The script map is shared by compiling and running threads, so each
 * access to it is made under its own lock.
 */
package com.pelvera.android.javascript.debugguer;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.Map;
import java.util.WeakHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * Script debugger core, after Rhino's tools.debugger.Dim: attached to a context factory it makes
 * every new context interpreted with debug information, keeps the text of each compiled script
 * and reports every executed line to its GUI callback.
 */
public class Dim implements ContextFactory.Listener, Debugger
{
	private final IXoneAndroidApp app;
	private DebugCallback guiCallback;
	private ContextFactory attachedFactory;
	/** Top-level scripts and their text; functions are found through their parent chain. */
	private final Map<DebuggableScript, ScriptInfo> mapScripts = new WeakHashMap<>();

	public Dim(IXoneAndroidApp app)
	{
		this.app = app;
	}

	public void setGuiCallback(DebugCallback callback)
	{
		this.guiCallback = callback;
	}

	public DebugCallback getGuiCallback()
	{
		return guiCallback;
	}

	public synchronized void attachTo(ContextFactory factory)
	{
		detach();
		attachedFactory = factory;
		factory.addListener(this);
	}

	public synchronized void detach()
	{
		if (attachedFactory != null)
			attachedFactory.removeListener(this);
		attachedFactory = null;
	}

	public void dispose()
	{
		detach();
		synchronized (mapScripts)
		{
			mapScripts.clear();
		}
	}

	@Override
	public void contextCreated(Context cx)
	{
		cx.setDebugger(this, null);
		cx.setGeneratingDebug(true);
		// Level -1 selects Rhino's interpreter, the mode in which debug frames and line callbacks
		// are delivered.
		cx.setOptimizationLevel(-1);
	}

	@Override
	public void contextReleased(Context cx)
	{
	}

	@Override
	public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source)
	{
		// Nested functions also arrive here. Only the top-level script is stored, because getFrame
		// climbs to it through getParent.
		if (!fnOrScript.isTopLevel())
			return;
		synchronized (mapScripts)
		{
			mapScripts.put(fnOrScript, new ScriptInfo(fnOrScript.getSourceName(), source));
		}
	}

	@Override
	public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript)
	{
		DebuggableScript root = fnOrScript;
		while (root.getParent() != null)
			root = root.getParent();

		ScriptInfo scriptInfo;
		synchronized (mapScripts)
		{
			scriptInfo = mapScripts.get(root);
		}
		// Scripts compiled before attachment or after dispose have no entry. Returning null lets
		// them run without a frame, so none of their lines are reported.
		if (scriptInfo == null)
			return null;
		return new LineFrame(scriptInfo);
	}

	private class LineFrame implements DebugFrame
	{
		private final ScriptInfo scriptInfo;

		LineFrame(ScriptInfo scriptInfo)
		{
			this.scriptInfo = scriptInfo;
		}

		@Override
		public void onLineChange(Context cx, int lineNumber)
		{
			// Read once into a local so that a setGuiCallback(null) between the check and the call
			// cannot end in a NullPointerException.
			DebugCallback callback = guiCallback;
			if (callback != null)
				callback.onLineChange(scriptInfo, lineNumber);
		}

		@Override
		public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args)
		{
		}

		@Override
		public void onExceptionThrown(Context cx, Throwable ex)
		{
		}

		@Override
		public void onExit(Context cx, boolean byThrow, Object resultOrException)
		{
		}

		@Override
		public void onDebuggerStatement(Context cx)
		{
		}
	}
}
