package com.pelvera.replicator.batch;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes what LittleEndianDataInputStream reads: little-endian integers, length-prefixed byte
 * arrays and UTF-8 strings (null as length -1).
 */
public class LittleEndianDataOutputStream extends ByteArrayOutputStream {

	public void writeInt(int nValue) {
		write(nValue & 0xFF);
		write((nValue >> 8) & 0xFF);
		write((nValue >> 16) & 0xFF);
		write((nValue >> 24) & 0xFF);
	}

	public void writeBytes(byte[] data) {
		if (data == null) {
			writeInt(-1);
			return;
		}
		writeInt(data.length);
		write(data, 0, data.length);
	}

	public void writeString(String sValue) {
		writeBytes(sValue == null ? null : sValue.getBytes(StandardCharsets.UTF_8));
	}
}
