package com.pelvera.android.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A HandlerThread that hands out one Handler on its looper, and that quits safely (after the
 * messages already due) where the platform can (API 18+), at once elsewhere.
 */
public class HandlerThreadCompat extends HandlerThread
{
	private Handler threadHandler;

	public HandlerThreadCompat(String sName)
	{
		super(sName);
	}

	/**
	 * Null until the thread is started.
	 */
	public synchronized Handler getThreadHandler()
	{
		if (threadHandler == null)
		{
			Looper looper = getLooper();
			if (looper == null)
				return null;
			threadHandler = new Handler(looper);
		}
		return threadHandler;
	}

	public boolean quitSafelyIfPossible()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			return quitSafely();
		return quit();
	}
}
