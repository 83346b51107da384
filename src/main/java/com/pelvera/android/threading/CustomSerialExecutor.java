package com.pelvera.android.threading;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one at a time, in the order they were given, on the shared AsyncTask thread
 * pool; each executor is its own queue, so tasks of different executors do not wait for each
 * other.
 */
public class CustomSerialExecutor implements Executor
{
	private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
	private Runnable active;

	@Override
	public synchronized void execute(@NonNull final Runnable runnable)
	{
		tasks.offer(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					runnable.run();
				}
				finally
				{
					scheduleNext();
				}
			}
		});
		if (active == null)
			scheduleNext();
	}

	private synchronized void scheduleNext()
	{
		active = tasks.poll();
		if (active != null)
			AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
	}
}
