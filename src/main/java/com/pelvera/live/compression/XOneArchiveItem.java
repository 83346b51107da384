/*
 * Reads one entry record of a compressed archive: a zero-terminated UTF-8 file name, two 8-byte
 * little-endian sizes (uncompressed, then compressed) and four skipped bytes.
 */
package com.pelvera.live.compression;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public class XOneArchiveItem {
	public long nCompressedSize = 0L;
	private long nSize;
	private String sFileName;

	public XOneArchiveItem(DataInputStream di) throws IOException {
		this.read(di);
	}

	public void read(DataInputStream di) throws IOException {
		byte aNameData[] = new byte[256];
		int pos = 0;
		do {
			byte b = di.readByte();
			aNameData[pos++] = b;
			if (b != 0)
				continue;
			// pos counts the terminator too, so for the bytes a.txt followed by 0, pos is 6 and
			// the five name bytes are copied.
			byte name[] = new byte[pos - 1];
			System.arraycopy(aNameData, 0, name, 0, pos - 1);
			sFileName = new String(name, "UTF-8");
			break;
		} while (true);
		setSize(readLong(di));
		nCompressedSize = readLong(di);
		skipMethod(di);
	}

	public long readLong(DataInputStream di) throws IOException {
		// Little-endian: the first byte read is the lowest, so bytes 16,0,0,0,0,0,0,0 give 16.
		return (long) di.read() | 0L | (long) di.read() << 8 | (long) di.read() << 16
				| (long) di.read() << 24 | (long) di.read() << 32 | (long) di.read() << 40
				| (long) di.read() << 48 | (long) di.read() << 56;
	}

	public void skipMethod(DataInputStream di) throws IOException {
		di.read();
		di.read();
		di.read();
		di.read();
	}

	public void setSize(long nSize) {
		this.nSize = nSize;
	}

	public long getSize() {
		return nSize;
	}

	public String getFileName() {
		return sFileName;
	}
	public void setFileName(File fn) {
		sFileName = fn.getAbsolutePath();
	}
	public void setFileName(String fnn) {
	    sFileName = fnn;
	}

}
