/*
 * Reads the archive header: a little-endian version, an entry count, then that many
 * XOneArchiveItem records. When a target folder is given, each entry name is resolved under it and
 * rejected with an IOException if its canonical path lands outside.
 */
package com.pelvera.live.compression;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class XOneCompressedArchiveHeader {
	private int nVersion = 0;
	private final Vector<XOneArchiveItem> lstFiles = new Vector<XOneArchiveItem>();

	public void read(DataInputStream stream, File fileRelative)
			throws IOException {
		nVersion = readInt(stream);

		// Clears entries from any earlier read so a reused header holds only this archive's list.
		lstFiles.removeAllElements();

		int nFiles = readInt(stream);
		for (int i = 0; i < nFiles; i++) {
			XOneArchiveItem item = new XOneArchiveItem(stream);
			if (fileRelative != null ) {
				File target = new File(fileRelative, item.getFileName());
				if (!isInsideDirectory(fileRelative, target)) {
					throw new IOException("Archive entry is outside of the target folder: " + item.getFileName());
				}
				item.setFileName(target);
			}

			lstFiles.addElement(item);
		}
	}

	private static boolean isInsideDirectory(File directory, File target) throws IOException {
		String sBase = directory.getCanonicalPath();
		String sTarget = target.getCanonicalPath();
		// The trailing separator keeps /data/app from matching /data/app2/file.
		if (!sBase.endsWith(File.separator)) {
			sBase = sBase + File.separator;
		}
		return sTarget.startsWith(sBase);
	}

	public int readInt(DataInputStream stream) {
		int nInt = 0;
		try {
			// Little-endian, so bytes 2,1,0,0 give 258.
			nInt = nInt | stream.read();
			nInt = nInt | stream.read() << 8;
			nInt = nInt | stream.read() << 16;
			nInt = nInt | stream.read() << 24;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;
	}

	public int getVersion() {
		return nVersion;
	}

	public Vector<XOneArchiveItem> getFiles() {
		return lstFiles;
	}
}
