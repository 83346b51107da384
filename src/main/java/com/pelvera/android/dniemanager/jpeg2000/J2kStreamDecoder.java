package com.pelvera.android.dniemanager.jpeg2000;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the images of the card's data groups. The platform's decoder reads the images it
 * knows; a JPEG 2000 codestream, which it does not know, is refused with an IOException (no
 * served library decodes JPEG 2000 on Android).
 */
public final class J2kStreamDecoder {

	private J2kStreamDecoder() {
	}

	public static Bitmap decode(InputStream input) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		if (bitmap == null)
			throw new IOException("Cannot decode the image (JPEG 2000 is not supported)");
		return bitmap;
	}
}
