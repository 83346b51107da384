package com.pelvera.android.framework.hypermedia;

import android.os.Handler;

import com.pelvera.interfaces.IXoneViewDispatcher;

/**
 * Thread of an edit screen that follows which group and which frame the screen is building
 * (setCurrentGroup / setCurrentParentHashCode). Its cycle runs while the screen is visible
 * (StartCycle / StopCycle) and it ends with CancelThread.
 */
public class ViewDispatcher extends Thread implements IXoneViewDispatcher
{
	private final Object lock = new Object();
	private volatile boolean bCancelled;
	private volatile boolean bCycleRunning;
	private volatile String sCurrentGroup;
	private volatile int nCurrentParentHashCode;

	public ViewDispatcher(Handler handler)
	{
		super("ViewDispatcher");
		setDaemon(true);
	}

	@Override
	public void run()
	{
		synchronized (lock)
		{
			while (!bCancelled)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	public void StartCycle()
	{
		bCycleRunning = true;
	}

	public void StopCycle()
	{
		bCycleRunning = false;
	}

	public void CancelThread()
	{
		synchronized (lock)
		{
			bCancelled = true;
			lock.notifyAll();
		}
	}

	public void setCurrentGroup(String sGroup)
	{
		sCurrentGroup = sGroup;
	}

	public void setCurrentParentHashCode(int nHashCode)
	{
		nCurrentParentHashCode = nHashCode;
	}
}
