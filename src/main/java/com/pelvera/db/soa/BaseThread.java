package com.pelvera.db.soa;

/**
 * A worker thread of a data connector: the caller starts it, waits for isFinish and then takes
 * its result with getBuffer and its error with clearLastException.
 */
public abstract class BaseThread extends Thread {

	public BaseThread(String sName) {
		super(sName);
	}

	public abstract Object getBuffer();

	public abstract boolean isFinish();

	/** The error of the last run, or null; it is cleared by this call. */
	public abstract Exception clearLastException();
}
