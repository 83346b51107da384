package com.pelvera.replicator.batch;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the little-endian values of the replica wire format: integers, length-prefixed byte
 * arrays and UTF-8 strings (a length of -1 stands for null).
 */
public class LittleEndianDataInputStream extends FilterInputStream {

	public LittleEndianDataInputStream(InputStream in) {
		super(in);
	}

	public int readInt() throws IOException {
		int b0 = in.read(), b1 = in.read(), b2 = in.read(), b3 = in.read();
		if ((b0 | b1 | b2 | b3) < 0)
			throw new EOFException();
		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}

	public byte[] readBytes() throws IOException {
		int nLength = readInt();
		if (nLength < 0)
			return null;
		byte[] data = new byte[nLength];
		new DataInputStream(in).readFully(data);
		return data;
	}

	public String readString() throws IOException {
		byte[] data = readBytes();
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
}
