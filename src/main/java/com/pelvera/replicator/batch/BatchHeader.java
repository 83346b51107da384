package com.pelvera.replicator.batch;

/**
 * The head of a block of operations: block version, compression (0 = none), whether the SQL
 * goes pre-parsed, and the number of operations.
 */
public class BatchHeader {
	private int version;
	private int compression;
	private boolean preparsedSqls;
	private int numOpers;

	public BatchHeader(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getCompression() {
		return compression;
	}

	public void setCompression(int compression) {
		this.compression = compression;
	}

	public boolean isPreparsedSqls() {
		return preparsedSqls;
	}

	public void setPreparsedSqls(boolean preparsedSqls) {
		this.preparsedSqls = preparsedSqls;
	}

	public int getNumOpers() {
		return numOpers;
	}

	void setNumOpers(int numOpers) {
		this.numOpers = numOpers;
	}
}
