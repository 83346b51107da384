/*
 * Adapts ThreadPoolExecutor so execute posts every task to a Handler on the main looper. Inherited
 * submit wraps work in a future and calls execute, so futures complete on the main thread.
 */
package com.pelvera.android.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainHandlerExecutorService extends ThreadPoolExecutor {
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MainHandlerExecutorService() {
		super(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1));
	}

	@Override
	public void execute(final Runnable command) {
		// A null command is ignored instead of throwing.
		if (command == null)
			return;

		boolean bRequest = handler.post(command);
		// Handler.post returns false when the main looper is quitting.
		if (!bRequest)
			throw new RejectedExecutionException(handler + " is shutting down");
	}
}
