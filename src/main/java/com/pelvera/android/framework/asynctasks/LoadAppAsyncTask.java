/*
 * Base class for app-loading tasks. addNewTask sends work to one static pool of three threads,
 * created on first use. blockUntilFinished waits on a Future and rethrows the task's own exception
 * instead of the ExecutionException around it. The remaining helpers reach the app, its data and
 * its localized strings.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;

import com.pelvera.android.framework.exceptions.DatabaseNotFoundException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class LoadAppAsyncTask extends AsyncTask<Void, String, Throwable> {

	private static ExecutorService executor;
	
	protected static Future<?> addNewTask (Callable<?> run) {
		if(executor == null) 
			executor = Executors.newFixedThreadPool(3);
		
        return executor.submit(run);
	}
	
	protected final void blockUntilFinished(Future future) throws Throwable {
		try {
			future.get();
		} catch (ExecutionException e) {
			Throwable eCause = e.getCause();
			if(eCause != null) {
				// The original cause is rethrown, so callers can catch a specific type such as
				// DatabaseNotFoundException.
				throw eCause;
			} else
				throw e;
		}
		
	}
	
	protected static boolean isDatabaseNotFoundException(Throwable e) {
		if (e == null) return false;
		xoneApp app = xoneApp.get();
		// True only for a DatabaseNotFoundException while the app's isXOneLivePresent check
		// passes.
		return (e instanceof DatabaseNotFoundException && app.isXOneLivePresent());
	}
	
	protected final xoneApp getApp() {
		return xoneApp.get();
	}
	
	protected final IXoneApp getAppData() {
		return xoneApp.getAppData();
	}
	
    protected final String getString(int nStringRes, Object... args) {
        return xoneApp.getContext().getString(nStringRes, args);
    }

}
