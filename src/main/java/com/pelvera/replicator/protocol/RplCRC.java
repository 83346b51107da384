package com.pelvera.replicator.protocol;

import java.util.Locale;
import java.util.zip.CRC32;

/**
 * The check sum of a file block: its CRC-32 as eight upper-case hex digits.
 */
public class RplCRC {

	public String getHexCrc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		return String.format(Locale.US, "%08X", crc.getValue());
	}
}
