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
		return di.read() | 0L | di.read() << 8 | di.read() << 16
				| di.read() << 24 | di.read() << 32 | di.read() << 40
				| di.read() << 48 | di.read() << 56;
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
