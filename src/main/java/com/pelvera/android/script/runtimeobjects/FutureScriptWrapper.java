package com.pelvera.android.script.runtimeobjects;

import com.pelvera.annotations.ScriptAllowed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * What scripts get for work that runs in the background ($http, Worker): they can wait for its
 * result (get), ask whether it ended (isDone) or cancel it.
 */
public class FutureScriptWrapper<T> extends BaseRuntimeObject
{
	private final Future<T> future;

	public FutureScriptWrapper(Future<T> future)
	{
		super(null, "Future");
		this.future = future;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new FutureScriptWrapper<>(future);
	}

	@ScriptAllowed
	public T get() throws ExecutionException, InterruptedException
	{
		return future.get();
	}

	@ScriptAllowed
	public boolean isDone()
	{
		return future.isDone();
	}

	@ScriptAllowed
	public boolean cancel()
	{
		return future.cancel(true);
	}
}
