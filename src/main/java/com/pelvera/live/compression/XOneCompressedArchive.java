/*
 * Unpacks an archive file in one pass over a single stream: the header lists every entry first,
 * then each entry's deflate data follows in the same order. The public extract opens the streams,
 * and the private extract reads the header, creates each target file and its folders, and inflates
 * exactly nCompressedSize bytes into it. The output folder is passed to the header so entry names
 * are resolved and checked against it.
 */
package com.pelvera.live.compression;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

public class XOneCompressedArchive {
	private final XOneCompressedArchiveHeader header = new XOneCompressedArchiveHeader();

	private XOneCompressedArchive() {}

	public static void extract(File file, File fileRelative) throws IOException {
		XOneCompressedArchive xOneArchive = new XOneCompressedArchive();

		DataInputStream dis = null;
		FileInputStream fis = null;

		try{
			fis = new FileInputStream(file);
			dis = new DataInputStream(fis);

			xOneArchive.extract(dis, fileRelative);
		} finally {
			Utils.closeSafely(dis, fis);
		}
	}

	private void extract(DataInputStream dis, File fileRelative) throws IOException {
		header.read(dis, fileRelative);

		Vector<XOneArchiveItem> xOneArchiveItems = header.getFiles();
		// An archive that lists no entries is treated as damaged.
		if (xOneArchiveItems.size() == 0) {
			throw new IOException("Zip update file is corrupted or malformed.");
		}

		for (int i = 0; i < xOneArchiveItems.size(); i++) {
			XOneArchiveItem item = xOneArchiveItems.elementAt(i);

			final File archivedFile = new File(item.getFileName());
			createMissingParentDirectories(archivedFile);
			
			if ((!archivedFile.exists()) && (!archivedFile.createNewFile())) {
				throw new IOException("Cannot create new file "
						+ archivedFile.getAbsolutePath());
			}


			FileOutputStream fos = null;
			InflaterInputStream zip = null;
			ByteArrayInputStream bis = null;

			try{
				// Read compressed data
				byte aDeflate[] = new byte[(int) item.nCompressedSize];
				dis.readFully(aDeflate);
				byte[] deCompress = aDeflate;
	
				// Inflater instantiation
				bis = new ByteArrayInputStream(deCompress);
				// InflaterInputStream with its default Inflater expects zlib-wrapped deflate data.
				zip = new InflaterInputStream(bis);

				fos = new FileOutputStream(archivedFile);

				byte[] data = new byte[1024];
				int byteCount;
				while (-1 != (byteCount = zip.read(data))) {
					fos.write(data, 0, byteCount);
				}
			} finally {
				Utils.closeSafely(zip, fos, bis);
			}
		} 
	}
	
	private void createMissingParentDirectories(File anyFile) throws IOException {
		if (anyFile == null) {
			return;
		}

		File parentDirectory = anyFile.getParentFile();
		if (parentDirectory != null) {
			if (!parentDirectory.exists() && !parentDirectory.mkdirs()) { 
				throw new IOException("Cannot create parent folder "
						+ parentDirectory.getAbsolutePath());
			}
		}
	}
}
